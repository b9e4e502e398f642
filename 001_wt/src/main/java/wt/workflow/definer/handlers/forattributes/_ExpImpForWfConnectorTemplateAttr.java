/*
 * Abstract handler for one exported and imported attribute, built on
 * ExpImpForWfNodeTemplateObjectAttr. Its two overrides do nothing but call the superclass with the
 * same arguments, so all of its behavior is inherited.
 */
package wt.workflow.definer.handlers.forattributes;

import wt.facade.ixb.IxbElement;
import wt.ixb.publicforapps.Exporter;
import wt.ixb.publicforapps.Importer;
import wt.util.WTException;

public abstract class _ExpImpForWfConnectorTemplateAttr extends ExpImpForWfNodeTemplateObjectAttr
{
	@Override
	public void exportAttribute( Object aObjectToExport, IxbElement aContainingElement, Exporter aBuilder ) throws WTException
	{
		super.exportAttribute(aObjectToExport, aContainingElement, aBuilder);
	}

	@Override
	public Object importAttribute( Object aTarget, IxbElement aContainingElement, Importer aReconstitutor ) throws WTException
	{
		// The imported value is whatever the superclass returns, handed back untouched.
		return super.importAttribute(aTarget, aContainingElement, aReconstitutor);
	}
}
