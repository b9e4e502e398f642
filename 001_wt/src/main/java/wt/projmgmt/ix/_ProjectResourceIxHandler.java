package wt.projmgmt.ix;

import wt.ixb.publicforhandlers.ClassExporterImporterTemplate;

/**
 * Base of ProjectResourceIxHandler; all it does is inherited from ClassExporterImporterTemplate.
 */
public abstract class _ProjectResourceIxHandler extends ClassExporterImporterTemplate {
}
