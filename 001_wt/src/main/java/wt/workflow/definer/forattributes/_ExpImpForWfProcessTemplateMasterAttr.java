/*
 * Abstract base for the WfProcessTemplateMaster attribute handler; its export and import forward
 * unchanged to AttributeExporterImporterTemplate.
 */
package wt.workflow.definer.forattributes;

import wt.facade.ixb.IxbElement;
import wt.ixb.publicforapps.Exporter;
import wt.ixb.publicforapps.Importer;
import wt.ixb.publicforhandlers.AttributeExporterImporterTemplate;
import wt.util.WTException;

/**
 * Base class of the WfProcessTemplateMaster attribute handler.
 *
 */

public abstract class _ExpImpForWfProcessTemplateMasterAttr extends AttributeExporterImporterTemplate
{
	/**
	 * Constructor to create a new instance of the class.
	 *
	 */
    public _ExpImpForWfProcessTemplateMasterAttr()
    {
    }

    /**
     * Adds no behaviour, so a subclass calling super here reaches the template implementation
     * directly.
     */
    public void exportAttribute(Object aObj, IxbElement aParentElement, Exporter aExporter) throws WTException
    {
        super.exportAttribute(aObj, aParentElement, aExporter);
    }

    public Object importAttribute(Object currentObj, IxbElement storeElement, Importer importer) throws WTException
    {
        return super.importAttribute(currentObj, storeElement, importer);
    }
}
