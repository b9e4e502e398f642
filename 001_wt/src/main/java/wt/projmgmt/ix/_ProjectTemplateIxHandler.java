package wt.projmgmt.ix;

import wt.ixb.publicforhandlers.ClassExporterImporterTemplate;

/**
 * Base of ProjectTemplateIxHandler; all it does is inherited from ClassExporterImporterTemplate.
 */
public abstract class _ProjectTemplateIxHandler extends ClassExporterImporterTemplate {
}
