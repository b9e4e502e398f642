/*
 * A type-safe enumeration of resolution choices. The private constructor limits instances to the
 * two constants, and equals and hashCode compare by name, so a deserialized copy still equals its
 * constant.
 */
package wt.ixb.conflictFramework.conflictResolution;

import java.io.Serializable;

/**
 * The ways an import conflict can be resolved.
 */
public final class IXBConflictResolution implements Serializable {

   public static final IXBConflictResolution CREATE_REPLICATED_USER = new IXBConflictResolution("CREATE_REPLICATED_USER");
   public static final IXBConflictResolution SET_CURRENT_USER = new IXBConflictResolution("SET_CURRENT_USER");

   private final String name;

   private IXBConflictResolution(String name) {
      this.name = name;
   }

   public String getName() {
      return name;
   }

   public boolean equals(Object o) {
      return o instanceof IXBConflictResolution && ((IXBConflictResolution) o).name.equals(name);
   }

   public int hashCode() {
      return name.hashCode();
   }

   public String toString() {
      return name;
   }
}
