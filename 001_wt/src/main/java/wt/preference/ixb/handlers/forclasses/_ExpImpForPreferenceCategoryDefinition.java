package wt.preference.ixb.handlers.forclasses;

/**
 * Abstract Exporter/Importer Handler to be extended for Exporting and Importing XML
 * for Objects of class wt.preference.PreferenceCategoryDefinition
 *
 */
public abstract class _ExpImpForPreferenceCategoryDefinition extends wt.ixb.publicforhandlers.ExpImpForLinkObject {
}
