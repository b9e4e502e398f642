package wt.org.ixb.handlers.forattributes;

import wt.ixb.publicforhandlers.AttributeExporterImporterTemplate;

/**
 * Base of ExpImpForWTPrincipalReferenceAttr; all it does is inherited from AttributeExporterImporterTemplate.
 */
public abstract class _ExpImpForWTPrincipalReferenceAttr extends AttributeExporterImporterTemplate {
}
