/*
 * Abstract base of ExpImpForWfVariableAttr; its export and import only forward to
 * AttributeExporterImporterTemplate.
 */
package wt.workflow.definer.forattributes;

import wt.facade.ixb.IxbElement;
import wt.ixb.publicforapps.Exporter;
import wt.ixb.publicforapps.Importer;
import wt.ixb.publicforhandlers.AttributeExporterImporterTemplate;
import wt.util.WTException;

public abstract class _ExpImpForWfVariableAttr extends AttributeExporterImporterTemplate
{
	public void exportAttribute(Object aObj, IxbElement aParentElement, Exporter aExporter) throws WTException
	{
		super.exportAttribute(aObj, aParentElement, aExporter);
	}

	/**
	 * ExpImpForWfVariableAttr replaces both methods with its own tag-based logic.
	 */
	public Object importAttribute(Object currentObj, IxbElement storeElement, Importer importer) throws WTException
	{
		return super.importAttribute(currentObj, storeElement, importer);
	}
}
