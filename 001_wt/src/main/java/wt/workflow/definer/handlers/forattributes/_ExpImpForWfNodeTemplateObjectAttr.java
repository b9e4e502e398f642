/*
 * Abstract base on the library class AttributeExporterImporterTemplate. Both overrides forward to
 * the template with the same arguments, so export and import run exactly as the template defines
 * them.
 */
package wt.workflow.definer.handlers.forattributes;

import wt.facade.ixb.IxbElement;
import wt.ixb.publicforapps.Exporter;
import wt.ixb.publicforapps.Importer;
import wt.ixb.publicforhandlers.AttributeExporterImporterTemplate;
import wt.util.WTException;

/**
 * Because it is abstract, it takes effect only through a subclass, which inherits these forwarding
 * methods.
 */
public abstract class _ExpImpForWfNodeTemplateObjectAttr extends AttributeExporterImporterTemplate
{
	@Override
	public void exportAttribute( Object aObjectToExport, IxbElement aContainingElement, Exporter aBuilder ) throws WTException
	{
		super.exportAttribute(aObjectToExport, aContainingElement, aBuilder);
	}

	@Override
	public Object importAttribute( Object aTarget, IxbElement aContainingElement, Importer aReconstitutor ) throws WTException
	{
		return super.importAttribute(aTarget, aContainingElement, aReconstitutor);
	}
}
