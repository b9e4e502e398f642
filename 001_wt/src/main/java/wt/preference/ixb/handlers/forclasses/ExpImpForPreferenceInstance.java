package wt.preference.ixb.handlers.forclasses;

import com.ptc.windchill.annotations.handlerAutomationMetadata.ExportableType;

import wt.preference.PreferenceInstance;

/**
 * Export-only handler for PreferenceInstance objects.
 * 
 */
@Deprecated
@ExportableType(handlerType = "Class", className = PreferenceInstance.class, targetTagForExport = "preferenceExportApplication", generateCode = false, superClass = ExpImpForWTPreferences.class, isOnlyExport = true)
public class ExpImpForPreferenceInstance extends _ExpImpForPreferenceInstance {

}
