package wt.ixb.publicforhandlers;

/**
 * Base of the handlers of link objects: a link is exported with the identities of its two ends.
 */
public abstract class ExpImpForLinkObject extends ClassExporterImporterTemplate {
}
