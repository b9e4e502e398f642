package wt.ixb.handlers.forattributes;

import wt.ixb.publicforhandlers.AttributeExporterImporterTemplate;

/**
 * Exports and imports the DomainFolder attribute of an object.
 */
public class ExpImpForDomainFolderAttr extends AttributeExporterImporterTemplate {
}
