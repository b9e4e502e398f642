/*
 * Defines a resource bundle whose single key formats a name, a value in parentheses and an
 * iteration from arguments 0 to 2.
 */
package wt.workflow.definer.bac;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

@RBUUID("wt.workflow.definer.bac.bacWfTemplateResource")
public class bacWfTemplateResource extends wt.util.resource.WTListResourceBundle
{
	@RBEntry("Name: {0}, ({1}), Iteration: {2}")
	public static final String WF_TEMPLATE_IDENTITY = "WF_TEMPLATE_IDENTITY";
}
