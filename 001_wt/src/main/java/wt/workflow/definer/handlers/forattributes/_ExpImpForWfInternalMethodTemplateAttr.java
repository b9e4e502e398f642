/*
 * Abstract attribute handler on ExpImpForWfTemplateObjectAttr. exportAttribute and importAttribute
 * forward every argument to the superclass, so export and import work exactly as inherited.
 */
package wt.workflow.definer.handlers.forattributes;

import wt.facade.ixb.IxbElement;
import wt.ixb.publicforapps.Exporter;
import wt.ixb.publicforapps.Importer;
import wt.util.WTException;

public abstract class _ExpImpForWfInternalMethodTemplateAttr extends ExpImpForWfTemplateObjectAttr
{
	@Override
	public void exportAttribute( Object aObjectToExport, IxbElement aContainingElement, Exporter aBuilder ) throws WTException
	{
		super.exportAttribute(aObjectToExport, aContainingElement, aBuilder);
	}

	@Override
	public Object importAttribute( Object aTarget, IxbElement aContainingElement, Importer aReconstitutor ) throws WTException
	{
		// No null check or conversion happens here; aTarget and the result pass through as given.
		return super.importAttribute(aTarget, aContainingElement, aReconstitutor);
	}
}
