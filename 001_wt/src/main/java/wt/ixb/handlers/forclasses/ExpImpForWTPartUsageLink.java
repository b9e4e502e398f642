/*
 * Handles the usage link between a part version and a part master in import and export. The write
 * side is left to ProductIXUtils. On import, the element's two ufids are resolved to the existing
 * parent part and child master, which serve both to look up a matching link and to build a new
 * one.
 */
package wt.ixb.handlers.forclasses;

import com.ptc.windchill.annotations.handlerAutomationMetadata.ExportableType;

import wt.facade.ixb.IxbElement;
import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.ixb.publicforapps.Exporter;
import wt.ixb.publicforapps.Importer;
import wt.ixb.publicforhandlers.ClassExporterImporterTemplate;
import wt.ixb.publicforhandlers.IxbHndHelper;
import wt.part.WTPart;
import wt.part.WTPartMaster;
import wt.part.WTPartUsageLink;
import wt.pdmlink.ProductIXUtils;
import wt.util.WTException;

/**
 * Exports a part usage link as ProductIXUtils.exportWTPartUsageLink writes it; on import, its ends
 * are found by their ufids and the link between them is made unless it is there.
 */
@ExportableType(handlerType = "Class", className = WTPartUsageLink.class, rootTag = "WTPartUsageLink")
public class ExpImpForWTPartUsageLink extends ClassExporterImporterTemplate {

   @Override
   protected void exportAttributes(Object object, IxbElement element, Exporter exporter) throws WTException {
      ProductIXUtils.exportWTPartUsageLink((WTPartUsageLink) object, element, exporter);
   }

   /** After the parts. */
   @Override
   public int getImportPriority() throws WTException {
      return 20;
   }

   @Override
   protected Object findAmongExistingObjectsInternal(IxbElement element, Importer importer) throws WTException {
      WTPart usedBy = (WTPart) IxbHndHelper.getObjectOfUfid(element.getValue("usedBy/ObjectReference/ufid"), true);
      WTPartMaster uses = (WTPartMaster) IxbHndHelper.getObjectOfUfid(element.getValue("uses/ObjectReference/ufid"), true);
      // Queries links of this class where usedBy plays the usedBy role and whose other end is
      // uses. The first match is taken, and null means no such link is stored yet.
      QueryResult qr = PersistenceHelper.manager.find(WTPartUsageLink.class, usedBy, "usedBy", uses);
      return qr.hasMoreElements() ? qr.nextElement() : null;
   }

   @Override
   public Object createObject(IxbElement element, Importer importer) throws WTException {
      // Resolves the same two ufid paths again rather than reusing the lookup's results, then
      // builds the link from the part and the master.
      return WTPartUsageLink.newWTPartUsageLink((WTPart) IxbHndHelper.getObjectOfUfid(element.getValue("usedBy/ObjectReference/ufid"), true),
            (WTPartMaster) IxbHndHelper.getObjectOfUfid(element.getValue("uses/ObjectReference/ufid"), true));
   }
}
