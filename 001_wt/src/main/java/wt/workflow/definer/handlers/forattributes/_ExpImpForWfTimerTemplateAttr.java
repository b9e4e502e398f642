/*
 * Abstract attribute handler extending ExpImpForWfTemplateObjectAttr. Both exportAttribute and
 * importAttribute simply forward to the superclass.
 */
package wt.workflow.definer.handlers.forattributes;

import wt.facade.ixb.IxbElement;
import wt.ixb.publicforapps.Exporter;
import wt.ixb.publicforapps.Importer;
import wt.util.WTException;

public abstract class _ExpImpForWfTimerTemplateAttr extends ExpImpForWfTemplateObjectAttr
{	
	@Override
	public void exportAttribute( Object aObjectToExport, IxbElement aContainingElement, Exporter aBuilder ) throws WTException
	{
		super.exportAttribute(aObjectToExport, aContainingElement, aBuilder);
	}

	@Override
	public Object importAttribute( Object aTarget, IxbElement aContainingElement, Importer aReconstitutor ) throws WTException
	{
		// The value comes back exactly as the superclass produced it, and its exceptions propagate
		// uncaught.
		return super.importAttribute(aTarget, aContainingElement, aReconstitutor);
	}
}
