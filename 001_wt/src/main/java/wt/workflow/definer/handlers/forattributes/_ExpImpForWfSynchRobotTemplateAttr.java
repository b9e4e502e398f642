/*
 * Abstract attribute handler extending ExpImpForWfTemplateObjectAttr. Its export and import
 * overrides only delegate to the superclass with unchanged arguments.
 */
package wt.workflow.definer.handlers.forattributes;

import wt.facade.ixb.IxbElement;
import wt.ixb.publicforapps.Exporter;
import wt.ixb.publicforapps.Importer;
import wt.util.WTException;

public abstract class _ExpImpForWfSynchRobotTemplateAttr  extends ExpImpForWfTemplateObjectAttr
{
	@Override
	public void exportAttribute( Object aObjectToExport, IxbElement aContainingElement, Exporter aBuilder ) throws WTException
	{
		super.exportAttribute(aObjectToExport, aContainingElement, aBuilder);
	}

	/**
	 * The superclass builds the result; this override neither inspects it nor replaces it, even
	 * when it is null.
	 */
	@Override
	public Object importAttribute( Object aTarget, IxbElement aContainingElement, Importer aReconstitutor ) throws WTException
	{
		return super.importAttribute(aTarget, aContainingElement, aReconstitutor);
	}
}
