package wt.ixb.handlers.forattributes;

import wt.ixb.publicforhandlers.AttributeExporterImporterTemplate;

/**
 * Exports and imports the Team attribute of an object.
 */
public class ExpImpForTeamAttr extends AttributeExporterImporterTemplate {
}
