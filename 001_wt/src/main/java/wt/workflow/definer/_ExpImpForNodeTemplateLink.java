/*
 * Declares an abstract subtype of ExpImpForLinkObject that adds no members.
 */
package wt.workflow.definer;

import wt.ixb.publicforhandlers.ExpImpForLinkObject;

public abstract class _ExpImpForNodeTemplateLink extends ExpImpForLinkObject {
}
