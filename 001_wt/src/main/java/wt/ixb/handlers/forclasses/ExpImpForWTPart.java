/*
 * Class handler for parts. Export writes the part's attributes through ProductIXUtils, together
 * with the master's ufid. Import first looks for an existing part through its master, found by the
 * element's number, and otherwise creates a part from number and name. Before storing, only the
 * folder attribute is imported. After storing, the part's birth ufid is recorded, and the exported
 * master ufid is assigned if no object has it yet.
 */
package wt.ixb.handlers.forclasses;

import com.ptc.windchill.annotations.handlerAutomationMetadata.ExportableType;

import wt.facade.ixb.IxbElement;
import wt.facade.ixb.IxbHndCommonHelper;
import wt.ixb.handlers.forattributes.ExpImpForDomainFolderAttr;
import wt.ixb.publicforapps.Exporter;
import wt.ixb.publicforapps.Importer;
import wt.ixb.publicforhandlers.ClassExporterImporterTemplate;
import wt.ixb.publicforhandlers.IxbHndHelper;
import wt.part.WTPart;
import wt.part.WTPartMaster;
import wt.pdmlink.ProductIXUtils;
import wt.ufid.FederatableServerHelper;
import wt.ufid.Ufid;
import wt.util.WTException;

/**
 * Exports a part with the attributes of ProductIXUtils.exportWTPart and its master's ufid; on
 * import, the part is the latest iteration of the master of its number, else a new part.
 */
@ExportableType(handlerType = "Class", className = WTPart.class, rootTag = "WTPart")
public class ExpImpForWTPart extends ClassExporterImporterTemplate {

   @Override
   protected void exportAttributes(Object object, IxbElement element, Exporter exporter) throws WTException {
      WTPart part = (WTPart) object;
      ProductIXUtils.exportWTPart(part, element, exporter);
      IxbHndHelper.addMasterUfidInfoToExport(part.getMaster(), element, exporter);
   }

   @Override
   public int getImportPriority() throws WTException {
      // A fixed import priority of 10 for every part element.
      return 10;
   }

   @Override
   protected Object findAmongExistingObjectsInternal(IxbElement element, Importer importer) throws WTException {
      // The master is found by the exported number alone.
      WTPartMaster master = (WTPartMaster) IxbHndHelper.getWTObject(WTPartMaster.class, WTPartMaster.NUMBER, element.getValue("number"));
      return IxbHndHelper.getMatchingVersionedObject(master, null, importer);
   }

   @Override
   public Object createObject(IxbElement element, Importer importer) throws WTException {
      // Number and name are taken straight from the element, so a missing value is passed on as
      // null.
      return WTPart.newWTPart(element.getValue("number"), element.getValue("name"));
   }

   @Override
   public Object importObjectAttributes(Object object, IxbElement element, Importer importer) throws WTException {
      return IxbHndHelper.importAttribute(ExpImpForDomainFolderAttr.class, object, element, importer);
   }

   /** The part and its master keep the ufids they were born with. */
   @Override
   public Object importObjectAttributesAfterStore(Object object, IxbElement element, Importer importer) throws WTException {
      storeObjectsBirthUfid(object, element, importer);
      String image = element.getValue("masterUfid");
      Ufid ufid = image == null ? null : IxbHndCommonHelper.getUfidOfUfidXmlImage(image);
      // The master gets the exported ufid only when no object already holds it, so a repeated
      // import does not assign it again. A missing masterUfid value skips this step.
      if (ufid != null && !FederatableServerHelper.service.hasCorrespondingObject(ufid))
         FederatableServerHelper.service.assignAndStoreUfid(((WTPart) object).getMaster(), ufid);
      return object;
   }
}
