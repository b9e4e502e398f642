package wt.ixb.publicforapps.contextData;

import java.io.Serializable;

/**
 * How faithfully an export reproduces its objects: at LOW fidelity, ownership and history are left out.
 */
public final class IXFidelity implements Serializable {

   public static final IXFidelity LOW = new IXFidelity("LOW");
   public static final IXFidelity HIGH = new IXFidelity("HIGH");

   private final String name;

   private IXFidelity(String name) {
      this.name = name;
   }

   public String getName() {
      return name;
   }

   /**
    * Instances are compared by name because deserialization makes instances other than LOW and
    * HIGH; compare with equals, not ==.
    */
   public boolean equals(Object o) {
      return o instanceof IXFidelity && ((IXFidelity) o).name.equals(name);
   }

   public int hashCode() {
      return name.hashCode();
   }

   public String toString() {
      return name;
   }
}
