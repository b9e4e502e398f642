/*
 * Base layer for process step template link attribute handling. Export and import forward
 * unchanged to AttributeExporterImporterTemplate, so subclasses get the inherited behaviour unless
 * they override a step.
 */
package wt.workflow.definer.handlers.forattributes;

import wt.facade.ixb.IxbElement;
import wt.ixb.publicforapps.Exporter;
import wt.ixb.publicforapps.Importer;
import wt.ixb.publicforhandlers.AttributeExporterImporterTemplate;
import wt.util.WTException;

public abstract class _ExpImpForProcessStepTemplateLinkAttr extends AttributeExporterImporterTemplate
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
