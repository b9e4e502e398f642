package wt.preference.ixb.handlers.forclasses;

/**
 * Base of the export-only ExpImpForPreferenceInstance: the preferences handler that its annotation names as super class.
 */
public abstract class _ExpImpForPreferenceInstance extends ExpImpForWTPreferences {
}
