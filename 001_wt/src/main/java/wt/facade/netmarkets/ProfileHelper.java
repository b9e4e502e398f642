package wt.facade.netmarkets;

import wt.facade.FacadeLoader;
import wt.fc.PersistenceHelper;
import wt.fc.collections.WTCollection;
import wt.util.WTException;

/**
 * The facade of the profiles of the collaboration module (profiles are groups that say which
 * actions the members of a role see). This class answers for the module being absent; the module
 * registers a subclass (see FacadeLoader).
 */
public class ProfileHelper {

   /**
    * Loaded once at class initialization; FacadeLoader may supply the module's subclass in place
    * of this class.
    */
   private static final ProfileHelper FACADE = (ProfileHelper) FacadeLoader.load(ProfileHelper.class);

   public static ProfileHelper getFacade() {
      return FACADE;
   }

   /** Deletes the profile groups that the references (or objects) of the collection name. */
   public void deleteProfiles(WTCollection profiles) throws WTException {
      // A null or empty collection deletes nothing; otherwise the whole collection goes to one
      // delete call.
      if (profiles != null && !profiles.isEmpty())
         PersistenceHelper.manager.delete(profiles);
   }

   /**
    * Resets the cache of which actions each role may reach. Without the collaboration module no
    * such cache is kept, so there is nothing to reset.
    */
   public void resetRoleAccessCache() throws WTException {
   }
}
