package wt.ixb.publicforhandlers;

import wt.facade.ixb.IxbElement;
import wt.ixb.publicforapps.Exporter;
import wt.util.WTException;

/**
 * A class handler whose objects are exported as references inside the elements of others.
 */
public interface ExpImpOfObjectRefIfc {

   /** Writes, under the element, the reference to the object. */
   public void exportObjectRef(Object object, IxbElement element, Exporter exporter) throws WTException;
}
