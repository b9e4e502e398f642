package wt.pdmlink;

import wt.ixb.publicforhandlers.ClassExporterImporterTemplate;

/**
 * Base of ProdConfigIxHandler; all it does is inherited from ClassExporterImporterTemplate.
 */
public abstract class _ProdConfigIxHandler extends ClassExporterImporterTemplate {
}
