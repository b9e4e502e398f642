package wt.ixb.handlers.forclasses.attr;

import wt.ixb.publicforhandlers.AttributeExporterImporterTemplate;

/**
 * Exports and imports the attributes of a WTDocMaster.
 */
public class ExpImpForWTDocMasterAttr extends AttributeExporterImporterTemplate {
}
