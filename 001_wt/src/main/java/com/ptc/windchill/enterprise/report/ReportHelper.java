package com.ptc.windchill.enterprise.report;

import wt.query.template.ParameterTemplate;
import wt.query.template.ReportMetadata;
import wt.query.template.ReportTemplate;
import wt.query.template.ReportTemplateHelper;
import wt.util.WTException;

/**
 * Answers for report metadata of any kind which report template (query) it runs and what its
 * parameters are. The report templates are the only report metadata of this program: a
 * template runs itself.
 */
public class ReportHelper {

    private ReportHelper() {
    }

    /** The report template that the metadata runs; null when it runs none. */
    public static ReportTemplate getReportTemplateIfUsed(ReportMetadata reportMetadata) {
        // Any metadata that is not a ReportTemplate gives null, so callers must handle null.
        return (reportMetadata instanceof ReportTemplate) ? (ReportTemplate) reportMetadata : null;
    }

    /** The parameters of the metadata's report template; null when it has none. */
    public static ParameterTemplate[] buildParameterTemplates(ReportMetadata reportMetadata) throws WTException {
        ReportTemplate template = getReportTemplateIfUsed(reportMetadata);
        // A missing template gives null, not an empty array, so callers must tell the two apart.
        return (template == null) ? null : ReportTemplateHelper.buildParameterTemplates(template);
    }
}
