package wt.ixb.handlers.forattributes;

import wt.facade.ixb.IxbElement;
import wt.ixb.publicforapps.Exporter;
import wt.ixb.publicforapps.Importer;
import wt.ixb.publicforhandlers.AttributeExporterImporterTemplate;
import wt.ixb.publicforhandlers.IxbHndHelper;
import wt.util.WTException;
import wt.inf.container.WTContained;
import wt.util.WTPropertyVetoException;

/**
 * Exports the path of the container an object is in (objectContainerPath); on import, a new
 * object goes into the container of that path, or into the import's target container.
 */
public class ExpImpForContainerPathAttr extends AttributeExporterImporterTemplate {

   @Override
   public void exportAttribute(Object object, IxbElement element, Exporter exporter) throws WTException {
      if (object instanceof WTContained)
         element.addValue("objectContainerPath", IxbHndHelper.getPathOfContainer(((WTContained) object).getContainerReference()));
   }

   @Override
   public Object importAttribute(Object object, IxbElement element, Importer importer) throws WTException {
      // Only an object with no container yet is given one; an object that already has a container
      // keeps it.
      if (object instanceof WTContained && ((WTContained) object).getContainerReference() == null) {
         try {
            ((WTContained) object).setContainerReference(IxbHndHelper.getContainerRefFromImporter(element, importer));
         }
         catch (WTPropertyVetoException e) {
            // The veto is wrapped because import methods declare only WTException.
            throw new WTException(e);
         }
      }
      return object;
   }
}
