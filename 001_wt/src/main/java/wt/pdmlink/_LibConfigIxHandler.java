package wt.pdmlink;

import wt.ixb.publicforhandlers.ClassExporterImporterTemplate;

/**
 * Base of LibConfigIxHandler; all it does is inherited from ClassExporterImporterTemplate.
 */
public abstract class _LibConfigIxHandler extends ClassExporterImporterTemplate {
}
