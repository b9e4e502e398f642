/*
 * Adds a WTDocumentMaster child element to the given one and writes the name and number there,
 * both read from the WTDocument passed in; the given element itself gets no values.
 */
package wt.ixb.handlers.forclasses.attr;

import wt.facade.ixb.IxbElement;
import wt.doc.WTDocument;
import wt.ixb.publicforapps.Exporter;
import wt.ixb.publicforhandlers.AttributeExporterImporterTemplate;
import wt.util.WTException;

/**
 * Exports the master identity (name, number) of a document.
 */
public class ExpImpForWTDocMasterAttr extends AttributeExporterImporterTemplate {

   @Override
   public void exportAttribute(Object object, IxbElement element, Exporter exporter) throws WTException {
      WTDocument d = (WTDocument) object;
      IxbElement m = element.addElement("WTDocumentMaster");
      m.addValue("name", d.getName());
      m.addValue("number", d.getNumber());
   }
}
