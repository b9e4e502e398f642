/*
 * Adds a WTPartMaster child element to the given one and writes the name and number there, both
 * read from the WTPart passed in; the given element itself gets no values.
 */
package wt.ixb.handlers.forclasses.attr;

import wt.facade.ixb.IxbElement;
import wt.part.WTPart;
import wt.ixb.publicforapps.Exporter;
import wt.ixb.publicforhandlers.AttributeExporterImporterTemplate;
import wt.util.WTException;

/**
 * Exports the master identity (name, number) of a part.
 */
public class ExpImpForWTPartMasterAttr extends AttributeExporterImporterTemplate {

   @Override
   public void exportAttribute(Object object, IxbElement element, Exporter exporter) throws WTException {
      WTPart p = (WTPart) object;
      IxbElement m = element.addElement("WTPartMaster");
      m.addValue("name", p.getName());
      m.addValue("number", p.getNumber());
   }
}
