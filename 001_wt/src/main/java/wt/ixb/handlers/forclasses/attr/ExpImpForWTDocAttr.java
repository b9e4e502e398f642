package wt.ixb.handlers.forclasses.attr;

import wt.ixb.publicforhandlers.AttributeExporterImporterTemplate;

/**
 * Exports and imports the attributes of a WTDoc.
 */
public class ExpImpForWTDocAttr extends AttributeExporterImporterTemplate {
}
