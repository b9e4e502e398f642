package wt.ixb.handlers.forclasses.attr;

import wt.ixb.publicforhandlers.AttributeExporterImporterTemplate;

/**
 * Exports and imports the attributes of a WTPartMaster.
 */
public class ExpImpForWTPartMasterAttr extends AttributeExporterImporterTemplate {
}
