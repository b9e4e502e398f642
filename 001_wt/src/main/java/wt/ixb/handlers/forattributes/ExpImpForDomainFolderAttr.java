/*
 * Writes a cabinet-based object's folder path on export. On import, it assigns a not-yet-stored
 * folder entry to the parent of that path, in the container resolved from the element and
 * importer.
 */
package wt.ixb.handlers.forattributes;

import wt.facade.ixb.IxbElement;
import wt.ixb.publicforapps.Exporter;
import wt.ixb.publicforapps.Importer;
import wt.ixb.publicforhandlers.AttributeExporterImporterTemplate;
import wt.ixb.publicforhandlers.IxbHndHelper;
import wt.util.WTException;
import wt.folder.CabinetBased;
import wt.folder.FolderEntry;
import wt.folder.FolderHelper;
import wt.fc.PersistenceHelper;

/**
 * Exports the folder an object is in (folderPath); on import, a new object is put in the folder
 * of that path in its container.
 */
public class ExpImpForDomainFolderAttr extends AttributeExporterImporterTemplate {

   @Override
   public void exportAttribute(Object object, IxbElement element, Exporter exporter) throws WTException {
      if (object instanceof CabinetBased)
         element.addValue("folderPath", ((CabinetBased) object).getFolderPath());
   }

   @Override
   public Object importAttribute(Object object, IxbElement element, Importer importer) throws WTException {
      String path = element.getValue("folderPath");
      // Stored objects keep their folder. The last path segment is dropped, keeping at least one
      // character: "/Default/Design/x" gives "/Default/Design", and "/x" gives "/".
      if (path != null && object instanceof FolderEntry && !PersistenceHelper.isPersistent(object))
         FolderHelper.assignLocation((FolderEntry) object, path.substring(0, Math.max(path.lastIndexOf('/'), 1)),
               IxbHndHelper.getContainerRefFromImporter(element, importer));
      return object;
   }
}
