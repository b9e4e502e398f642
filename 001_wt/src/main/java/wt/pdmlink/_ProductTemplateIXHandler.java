package wt.pdmlink;

import wt.ixb.publicforhandlers.ClassExporterImporterTemplate;

/**
 * Base of ProductTemplateIXHandler; all it does is inherited from ClassExporterImporterTemplate.
 */
public abstract class _ProductTemplateIXHandler extends ClassExporterImporterTemplate {
}
