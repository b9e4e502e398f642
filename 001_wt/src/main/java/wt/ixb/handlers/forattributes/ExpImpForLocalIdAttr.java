package wt.ixb.handlers.forattributes;

import wt.ixb.publicforhandlers.AttributeExporterImporterTemplate;

/**
 * Exports and imports the local id (object identifier) of an object.
 */
public class ExpImpForLocalIdAttr extends AttributeExporterImporterTemplate {
}
