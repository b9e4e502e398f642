package wt.ixb.publicforhandlers;

import wt.facade.ixb.IxbElement;
import wt.ixb.publicforapps.Importer;
import wt.util.WTException;

/**
 * A handler that imports objects from elements; attribute handlers call back to it while they
 * check conflicts, to name the object concerned.
 */
public interface ElementImporter {

   /**
    * The result becomes the conflict set's current object id, which names the object in the
    * conflicts recorded.
    */
   public String getObjectDisplayID(IxbElement element, Importer importer) throws WTException;
}
