package wt.fc.collections;

import java.io.Serializable;

/**
 * The key of a member that has no query key yet (an object not stored): the object itself,
 * compared by identity.
 */
final class IdentityKey implements Serializable {

   static final long serialVersionUID = 1;

   private final Object object;

   IdentityKey(Object object) {
      this.object = object;
   }

   public boolean equals(Object obj) {
      // Compared with ==, so distinct objects stay apart even when they are equal; hashCode agrees
      // because it uses identityHashCode.
      return obj instanceof IdentityKey && ((IdentityKey) obj).object == object;
   }

   public int hashCode() {
      return System.identityHashCode(object);
   }
}
