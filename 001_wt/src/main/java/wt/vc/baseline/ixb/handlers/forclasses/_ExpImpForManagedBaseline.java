package wt.vc.baseline.ixb.handlers.forclasses;

import wt.ixb.publicforhandlers.ClassExporterImporterTemplate;

/**
 * Base of ExpImpForManagedBaseline; all it does is inherited from ClassExporterImporterTemplate.
 */
public abstract class _ExpImpForManagedBaseline extends ClassExporterImporterTemplate {
}
