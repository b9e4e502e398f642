/*
 * Empty abstract base that ties this handler to the attribute export/import template.
 */
package wt.supersede.ixb.handlers.forclasses.attr;

import wt.ixb.publicforhandlers.AttributeExporterImporterTemplate;

public abstract class _ExpImpForSupersedeGroupAttr extends AttributeExporterImporterTemplate {
}
