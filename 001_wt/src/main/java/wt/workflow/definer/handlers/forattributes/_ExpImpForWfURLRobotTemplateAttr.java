/*
 * Abstract attribute handler on ExpImpForWfTemplateObjectAttr. The export and import overrides
 * only hand their arguments to the superclass.
 */
package wt.workflow.definer.handlers.forattributes;

import wt.facade.ixb.IxbElement;
import wt.ixb.publicforapps.Exporter;
import wt.ixb.publicforapps.Importer;
import wt.util.WTException;

public abstract class _ExpImpForWfURLRobotTemplateAttr extends ExpImpForWfTemplateObjectAttr
{
	@Override
	public void exportAttribute( Object aObjectToExport, IxbElement aContainingElement, Exporter aBuilder ) throws WTException
	{
		super.exportAttribute(aObjectToExport, aContainingElement, aBuilder);
	}

	/**
	 * No import step of its own exists here; aReconstitutor is used only by the superclass.
	 */
	@Override
	public Object importAttribute( Object aTarget, IxbElement aContainingElement, Importer aReconstitutor ) throws WTException
	{
		return super.importAttribute(aTarget, aContainingElement, aReconstitutor);
	}
}
