/*
 * Writes a document's name and number as two values directly on the given element, with no nested
 * element; any object other than a WTDocument fails the cast with a ClassCastException.
 */
package wt.ixb.handlers.forclasses.attr;

import wt.facade.ixb.IxbElement;
import wt.doc.WTDocument;
import wt.ixb.publicforapps.Exporter;
import wt.ixb.publicforhandlers.AttributeExporterImporterTemplate;
import wt.util.WTException;

/**
 * Exports the name and number of a document.
 */
public class ExpImpForWTDocAttr extends AttributeExporterImporterTemplate {

   @Override
   public void exportAttribute(Object object, IxbElement element, Exporter exporter) throws WTException {
      WTDocument d = (WTDocument) object;
      element.addValue("name", d.getName());
      element.addValue("number", d.getNumber());
   }
}
