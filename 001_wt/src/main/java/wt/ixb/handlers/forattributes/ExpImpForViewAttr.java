package wt.ixb.handlers.forattributes;

import wt.ixb.publicforhandlers.AttributeExporterImporterTemplate;

/**
 * Exports and imports the View attribute of an object.
 */
public class ExpImpForViewAttr extends AttributeExporterImporterTemplate {
}
