package wt.representation.ixb.handlers.forclasses;

import wt.ixb.publicforhandlers.ExpImpForLinkObject;

/**
 * Base of ExpImpForPublishedContentLink; all it does is inherited from ExpImpForLinkObject.
 */
public abstract class _ExpImpForPublishedContentLink extends ExpImpForLinkObject {
}
