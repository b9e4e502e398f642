package wt.identity;

import wt.util.LocalizableMessage;
import wt.vc.VersionControlHelper;
import wt.vc.Versioned;

/**
 * The display identity of a versioned object: its standard identifier followed by its
 * version and iteration (e.g. "Bolt, A.1").
 */
public class StandardVersionedDisplayIdentity extends StandardDisplayIdentity implements VersionedDisplayIdentity {

   static final long serialVersionUID = 1;

   public LocalizableMessage getDisplayIdentifier() {
      LocalizableMessage base = super.getDisplayIdentifier();
      // Objects that are not Versioned keep the plain standard identifier.
      if (!(object instanceof Versioned))
         return base;
      // Name "Bolt" and label "A.1" give "Bolt, A.1". A null label leaves "Bolt" alone.
      return new JoinedMessage(new LocalizableMessage[] { base, getIterationDisplayIdentifier() }, new String[] { ", " });
   }

   /** The version and iteration label, e.g. "A.1". */
   public LocalizableMessage getIterationDisplayIdentifier() {
      try {
         return object instanceof Versioned ? VersionControlHelper.getIterationDisplayIdentifier((Versioned) object) : null;
      }
      catch (wt.vc.VersionControlException e) {
         // Rethrown unchecked, since the identifier getters declare no checked exception.
         throw new wt.util.WTRuntimeException(e);
      }
   }

   /** The display identity of the object without its version and iteration label. */
   public DisplayIdentity getConceptDisplayIdentity() {
      // Anonymous inner classes hold a reference to this identity and serialize it along with
      // them.
      DisplayIdentity concept = new DisplayIdentity() {
         static final long serialVersionUID = 1;

         public LocalizableMessage getDisplayType() {
            // The outer identity's type, so a type given to its constructor carries over.
            return StandardVersionedDisplayIdentity.this.getDisplayType();
         }

         public LocalizableMessage getDisplayIdentifier() {
            // StandardDisplayIdentity's identifier for the outer instance. The version label is
            // left out even when a subclass overrides getDisplayIdentifier.
            return StandardVersionedDisplayIdentity.super.getDisplayIdentifier();
         }
      };
      concept.setObject(object);
      return concept;
   }

   /** The display identity of the version and iteration label alone. */
   public DisplayIdentity getIterationDisplayIdentity() {
      DisplayIdentity iteration = new DisplayIdentity() {
         static final long serialVersionUID = 1;

         public LocalizableMessage getDisplayType() {
            return StandardVersionedDisplayIdentity.this.getDisplayType();
         }

         public LocalizableMessage getDisplayIdentifier() {
            // Resolves to the outer instance's method.
            return getIterationDisplayIdentifier();
         }
      };
      iteration.setObject(object);
      return iteration;
   }
}
