package wt.pdmlink;

import wt.ixb.publicforhandlers.ClassExporterImporterTemplate;

/**
 * Base of LibraryTemplateIXHandler; all it does is inherited from ClassExporterImporterTemplate.
 */
public abstract class _LibraryTemplateIXHandler extends ClassExporterImporterTemplate {
}
