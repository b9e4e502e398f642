package wt.ixb.handlers.forattributes;

import wt.ixb.publicforhandlers.AttributeExporterImporterTemplate;

/**
 * Exports and imports the Ufid attribute of an object.
 */
public class ExpImpForUfidAttr extends AttributeExporterImporterTemplate {
}
