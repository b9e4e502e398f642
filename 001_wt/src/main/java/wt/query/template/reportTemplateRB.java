package wt.query.template;

import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

/**
 * The default bundle of the labels of report parameters: a report template's own resource
 * bundle (or a localized form of this one) holds the labels of its parameters, by parameter
 * name; a parameter with no label shows its name.
 */
@RBUUID("wt.query.template.reportTemplateRB")
public class reportTemplateRB extends WTListResourceBundle {
}
