/*
 * Base layer for block template attributes. Export and import forward unchanged to
 * ExpImpForWfContainerTemplateAttr, so they take on the container template handling without
 * changes.
 */
package wt.workflow.definer.handlers.forattributes;

import wt.facade.ixb.IxbElement;
import wt.ixb.publicforapps.Exporter;
import wt.ixb.publicforapps.Importer;
import wt.util.WTException;

public abstract class _ExpImpForWfBlockTemplateAttr extends ExpImpForWfContainerTemplateAttr
{
  public void exportAttribute(Object object, IxbElement topElement, Exporter exporter)
    throws WTException
  {
    super.exportAttribute(object, topElement, exporter);
  }

  public Object importAttribute(Object object, IxbElement topElement, Importer importer)
    throws WTException
  {
    return super.importAttribute(object, topElement, importer);
  }
}
