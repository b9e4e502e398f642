package wt.ixb.handlers.forattributes;

import wt.ixb.publicforhandlers.AttributeExporterImporterTemplate;

/**
 * Exports and imports the Content attribute of an object.
 */
public class ExpImpForContentAttr extends AttributeExporterImporterTemplate {
}
