package com.ptc.windchill.bac.search;

import wt.fc.Persistable;
import wt.util.WTPropertyVetoException;

/**
 * Delete record searchable by whether the deleted object was enabled ("true"/"false").
 */
public interface SearchableByISEnabled extends Persistable {

    public static final String IS_ENABLED = "isEnabled";

    /**
     * A string, not a boolean, so comparisons are on the text "true" or "false".
     */
    public String getIsEnabled();

    public void setIsEnabled(String value) throws WTPropertyVetoException;
}
