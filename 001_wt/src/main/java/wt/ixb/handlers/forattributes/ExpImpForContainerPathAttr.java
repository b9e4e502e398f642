package wt.ixb.handlers.forattributes;

import wt.ixb.publicforhandlers.AttributeExporterImporterTemplate;

/**
 * Exports and imports the ContainerPath attribute of an object.
 */
public class ExpImpForContainerPathAttr extends AttributeExporterImporterTemplate {
}
