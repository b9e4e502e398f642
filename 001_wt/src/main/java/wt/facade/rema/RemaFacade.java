package wt.facade.rema;

import wt.facade.FacadeLoader;

/**
 * The facade of the requirements management module. This class answers for the module being
 * absent: nothing is a requirements object. The module registers a subclass (see FacadeLoader).
 */
public class RemaFacade {

   private static final RemaFacade INSTANCE = (RemaFacade) FacadeLoader.load(RemaFacade.class);

   public static RemaFacade getInstance() {
      return INSTANCE;
   }

   public boolean isRemaObject(Class theClass) {
      return false;
   }

   public boolean isRemaObject(Object obj) {
      // Null answers false. Otherwise it defers to the class overload, so a subclass needs to
      // override only that overload.
      return obj != null && isRemaObject(obj.getClass());
   }
}
