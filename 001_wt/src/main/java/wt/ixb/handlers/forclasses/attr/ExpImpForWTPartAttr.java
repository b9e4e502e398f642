/*
 * Writes a part's name and number as two values directly on the given element, with no nested
 * element; any object other than a WTPart fails the cast with a ClassCastException.
 */
package wt.ixb.handlers.forclasses.attr;

import wt.facade.ixb.IxbElement;
import wt.part.WTPart;
import wt.ixb.publicforapps.Exporter;
import wt.ixb.publicforhandlers.AttributeExporterImporterTemplate;
import wt.util.WTException;

/**
 * Exports the name and number of a part.
 */
public class ExpImpForWTPartAttr extends AttributeExporterImporterTemplate {

   @Override
   public void exportAttribute(Object object, IxbElement element, Exporter exporter) throws WTException {
      WTPart p = (WTPart) object;
      element.addValue("name", p.getName());
      element.addValue("number", p.getNumber());
   }
}
