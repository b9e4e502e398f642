package wt.ixb.handlers.forattributes;

import wt.facade.ixb.IxbElement;
import wt.ixb.publicforapps.Exporter;
import wt.ixb.publicforapps.Importer;
import wt.ixb.publicforhandlers.AttributeExporterImporterTemplate;
import wt.ixb.publicforhandlers.IxbHndHelper;
import wt.util.WTException;
import wt.ufid.Federatable;
import wt.ufid.FederatableServerHelper;
import wt.facade.ixb.IxbHndCommonHelper;

/**
 * Exports the federation identifier of an object (ObjectID/ufid); on import, a new object takes
 * that identifier, so that it is found again by later imports.
 */
public class ExpImpForUfidAttr extends AttributeExporterImporterTemplate {

   @Override
   public void exportAttribute(Object object, IxbElement element, Exporter exporter) throws WTException {
      String ufid = IxbHndHelper.getUfidOfObject(object);
      // Objects without a ufid add no ObjectID/ufid value.
      if (ufid != null)
         element.addValue("ObjectID/ufid", ufid);
   }

   @Override
   public Object importAttribute(Object object, IxbElement element, Importer importer) throws WTException {
      String image = element.getValue("ObjectID/ufid");
      // No persistence check is made, so a stored object is given the exported ufid as well as a
      // new one.
      if (image != null && object instanceof Federatable)
         FederatableServerHelper.service.setUfid((Federatable) object, IxbHndCommonHelper.getUfidOfUfidXmlImage(image));
      return object;
   }
}
