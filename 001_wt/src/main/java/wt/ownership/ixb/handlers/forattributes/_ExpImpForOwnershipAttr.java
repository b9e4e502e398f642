package wt.ownership.ixb.handlers.forattributes;

import wt.ixb.publicforhandlers.AttributeExporterImporterTemplate;

/**
 * Base of ExpImpForOwnershipAttr; all it does is inherited from AttributeExporterImporterTemplate.
 */
public abstract class _ExpImpForOwnershipAttr extends AttributeExporterImporterTemplate {
}
