package wt.projmgmt.ix;

import wt.ixb.publicforhandlers.ClassExporterImporterTemplate;

/**
 * Base of ProjectConfigIxHandler; all it does is inherited from ClassExporterImporterTemplate.
 */
public abstract class _ProjectConfigIxHandler extends ClassExporterImporterTemplate {
}
