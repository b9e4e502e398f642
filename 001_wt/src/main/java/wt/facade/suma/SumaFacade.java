package wt.facade.suma;

import wt.facade.FacadeLoader;
import wt.fc.ObjectReference;
import wt.fc.Persistable;
import wt.util.WTException;

/**
 * The facade of the supplier management module. This class answers for the module being
 * absent: nothing is a supplier object. The module registers a subclass (see FacadeLoader).
 */
public class SumaFacade {

   private static final SumaFacade INSTANCE = (SumaFacade) FacadeLoader.load(SumaFacade.class);

   public static SumaFacade getInstance() {
      return INSTANCE;
   }

   /** Whether objects of the class are supplier parts. */
   public boolean isSupplierPart(Class theClass) {
      return false;
   }

   /** Whether objects of the class belong to a supplier. */
   public boolean isSupplier(Class theClass) {
      return false;
   }

   public boolean isSupplier(Persistable obj) {
      // Null answers false. Otherwise it defers to the class overload, so a subclass needs to
      // override only that overload.
      return obj != null && isSupplier(obj.getClass());
   }

   /**
    * @return the supplier organization of the supplier object referenced
    * @throws WTException if the object is not a supplier object
    */
   public ObjectReference getSupplierOrganizationRef(ObjectReference supplierObject) throws WTException {
      // Without the module no class is a supplier, so this always throws; a null argument shows as
      // "null" in the message.
      throw new WTException("Not a supplier object: " + supplierObject);
   }
}
