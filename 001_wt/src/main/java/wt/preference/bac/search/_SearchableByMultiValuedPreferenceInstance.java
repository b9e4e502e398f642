/*
 * Extends the instance accessors with a valueKey getter and setter, named by the VALUE_KEY
 * constant.
 */
package wt.preference.bac.search;

import wt.util.WTPropertyVetoException;

public interface _SearchableByMultiValuedPreferenceInstance extends SearchableByPreferenceInstance {

    public static final String VALUE_KEY = "valueKey";

    public String getValueKey();

    public void setValueKey(String value) throws WTPropertyVetoException;
}
