/*
 * Adds a versionInfo element for every object, writing versionId for versioned objects and
 * iterationId for iterated ones.
 */
package wt.ixb.handlers.forattributes;

import wt.facade.ixb.IxbElement;
import wt.ixb.publicforapps.Exporter;
import wt.ixb.publicforapps.Importer;
import wt.ixb.publicforhandlers.AttributeExporterImporterTemplate;
import wt.ixb.publicforhandlers.IxbHndHelper;
import wt.util.WTException;
import wt.vc.Iterated;
import wt.vc.VersionControlHelper;
import wt.vc.Versioned;

/**
 * Exports the version and iteration of an object (versionInfo/versionId, versionInfo/iterationId),
 * by which IxbHndHelper.getMatchingVersionedObject finds it again.
 */
public class ExpImpForVersionAttr extends AttributeExporterImporterTemplate {

   @Override
   public void exportAttribute(Object object, IxbElement element, Exporter exporter) throws WTException {
      // The element is added even when the object is neither versioned nor iterated, so
      // versionInfo can be present but empty. An object that is both gets both values.
      IxbElement info = element.addElement("versionInfo");
      if (object instanceof Versioned)
         info.addValue("versionId", VersionControlHelper.getVersionIdentifier((Versioned) object).getValue());
      if (object instanceof Iterated)
         info.addValue("iterationId", VersionControlHelper.getIterationIdentifier((Iterated) object).getValue());
   }
}
