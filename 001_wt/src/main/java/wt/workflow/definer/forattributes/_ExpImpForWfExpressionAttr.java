/*
 * Abstract base for the workflow expression attribute handler; both methods only forward to
 * AttributeExporterImporterTemplate, leaving subclasses a layer to override.
 */
package wt.workflow.definer.forattributes;

import wt.facade.ixb.IxbElement;
import wt.ixb.publicforapps.Exporter;
import wt.ixb.publicforapps.Importer;
import wt.ixb.publicforhandlers.AttributeExporterImporterTemplate;
import wt.util.WTException;

public abstract class _ExpImpForWfExpressionAttr extends AttributeExporterImporterTemplate
{
    public void exportAttribute(Object aObj, IxbElement aParentElement, Exporter aExporter) throws WTException
    {
        super.exportAttribute(aObj, aParentElement, aExporter);
    }
    
    /**
     * Returns whatever the template's importAttribute returns.
     */
    public Object importAttribute(Object currentObj, IxbElement storeElement, Importer importer) throws WTException
    {
        return super.importAttribute(currentObj, storeElement, importer);
    }

}
