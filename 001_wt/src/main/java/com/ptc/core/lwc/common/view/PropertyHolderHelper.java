package com.ptc.core.lwc.common.view;

import java.util.Locale;

import wt.type.TypedUtility;
import wt.util.WTException;

/**
 * Helpers on the views of type definitions.
 */
public class PropertyHolderHelper {

    /** The display name of the type of the view in the locale. */
    public static String getDisplayName(TypeDefinitionReadView view, Locale locale) throws WTException {
        // Only the view's type identifier is used, so views of the same type share one display
        // name.
        return TypedUtility.getLocalizedTypeName(view.getTypeIdentifier(), locale);
    }
}
