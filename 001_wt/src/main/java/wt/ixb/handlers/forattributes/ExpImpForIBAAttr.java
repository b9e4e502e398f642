package wt.ixb.handlers.forattributes;

import wt.ixb.publicforhandlers.AttributeExporterImporterTemplate;

/**
 * Exports and imports the IBA attribute of an object.
 */
public class ExpImpForIBAAttr extends AttributeExporterImporterTemplate {
}
