package wt.preference.ixb.handlers.forclasses;

/**
 * Abstract Exporter/Importer Handler to be extended for Exporting and Importing XML
 * for Objects of class wt.preference.PreferenceClientDefinition
 *
 */
public abstract class _ExpImpForPreferenceClientDefinition extends wt.ixb.publicforhandlers.ExpImpForLinkObject {
}
