package wt.supersede.ixb.handlers.forclasses;

import wt.ixb.publicforhandlers.ClassExporterImporterTemplate;

/**
 * Base of ExpImpForSupersedeGroup; all it does is inherited from ClassExporterImporterTemplate.
 */
public abstract class _ExpImpForSupersedeGroup extends ClassExporterImporterTemplate {
}
