package wt.ixb.handlers.forattributes;

import wt.ixb.publicforhandlers.AttributeExporterImporterTemplate;

/**
 * Exports and imports the TypeDefinition attribute of an object.
 */
public class ExpImpForTypeDefinitionAttr extends AttributeExporterImporterTemplate {
}
