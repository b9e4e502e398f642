/*
 * Abstract attribute handler built on ExpImpForWfTemplateObjectAttr. exportAttribute and
 * importAttribute each call the superclass directly, so a subclass that calls super here reaches
 * only inherited logic.
 */
package wt.workflow.definer.handlers.forattributes;

import wt.facade.ixb.IxbElement;
import wt.ixb.publicforapps.Exporter;
import wt.ixb.publicforapps.Importer;
import wt.util.WTException;

public abstract class _ExpImpForWfContainerTemplateAttr extends ExpImpForWfTemplateObjectAttr
{

	@Override
	public void exportAttribute( Object aObjectToExport, IxbElement aContainingElement, Exporter aBuilder ) throws WTException
	{
		// Nothing is written into aContainingElement here except what the superclass writes.
		super.exportAttribute(aObjectToExport, aContainingElement, aBuilder);
	}

	@Override
	public Object importAttribute( Object aTarget, IxbElement aContainingElement, Importer aReconstitutor ) throws WTException
	{
		return super.importAttribute(aTarget, aContainingElement, aReconstitutor);
	}
}
