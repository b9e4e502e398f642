/*
 * Empty abstract base for report template import and export handlers.
 */
package wt.query.template;

import wt.ixb.publicforhandlers.ClassExporterImporterTemplate;

public abstract class _ReportTemplateIXHandler extends ClassExporterImporterTemplate {
    public _ReportTemplateIXHandler() {
    }
}
