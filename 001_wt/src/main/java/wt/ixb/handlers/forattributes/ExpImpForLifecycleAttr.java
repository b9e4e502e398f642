package wt.ixb.handlers.forattributes;

import wt.ixb.publicforhandlers.AttributeExporterImporterTemplate;

/**
 * Exports and imports the Lifecycle attribute of an object.
 */
public class ExpImpForLifecycleAttr extends AttributeExporterImporterTemplate {
}
