package wt.lifecycle;

import java.io.Serializable;

import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTSet;
import wt.services.StandardManager;
import wt.util.WTException;

/**
 * The standard light-weight life cycle workflow service. The light-weight workflow process classes
 * are not in the build, so no object has such a process.
 */
public class StandardLifeCycleLWService extends StandardManager implements LifeCycleLWService, Serializable {

   private static final long serialVersionUID = 1L;
   private static final String CLASSNAME = StandardLifeCycleLWService.class.getName();

   public String getConceptualClassname() {
      return CLASSNAME;
   }

   public static StandardLifeCycleLWService newStandardLifeCycleLWService() throws WTException {
      StandardLifeCycleLWService instance = new StandardLifeCycleLWService();
      instance.initialize();
      return instance;
   }

   /** @return an empty set: there are no light-weight processes in this build */
   public WTSet getLWWfPRocesses(WTCollection objects) throws WTException {
      return new WTHashSet();
   }
}
