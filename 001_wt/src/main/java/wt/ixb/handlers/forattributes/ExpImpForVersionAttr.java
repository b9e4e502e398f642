package wt.ixb.handlers.forattributes;

import wt.ixb.publicforhandlers.AttributeExporterImporterTemplate;

/**
 * Exports and imports the Version attribute of an object.
 */
public class ExpImpForVersionAttr extends AttributeExporterImporterTemplate {
}
