package wt.preference.ixb.handlers.forclasses;

import wt.ixb.publicforhandlers.ClassExporterImporterTemplate;

/**
 * Base of ExpImpForWTPreferences; all it does is inherited from ClassExporterImporterTemplate.
 */
public abstract class _ExpImpForWTPreferences extends ClassExporterImporterTemplate {
}
