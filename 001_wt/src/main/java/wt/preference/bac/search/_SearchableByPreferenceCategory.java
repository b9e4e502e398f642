/*
 * Accessor contract for the category mixin, pairing the categoryName and categoryId constants with
 * a getter and a veto-capable setter each.
 */
package wt.preference.bac.search;

import wt.fc.Persistable;
import wt.util.WTPropertyVetoException;

public interface _SearchableByPreferenceCategory extends Persistable {

    public static final String CATEGORY_NAME = "categoryName";

    public static final String CATEGORY_ID = "categoryId";

    public String getCategoryName();
    public void setCategoryName(String value) throws WTPropertyVetoException;

    public String getCategoryId();
    public void setCategoryId(String value) throws WTPropertyVetoException;
}
