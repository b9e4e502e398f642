package wt.pdmlink;

import wt.ixb.publicforhandlers.ClassExporterImporterTemplate;

/**
 * Base of PDMLinkProductIXHandler; all it does is inherited from ClassExporterImporterTemplate.
 */
public abstract class _PDMLinkProductIXHandler extends ClassExporterImporterTemplate {
}
