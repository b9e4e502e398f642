/*
 * Accessor contract for the definition mixin: each property has a name constant matching its
 * annotation name, a getter, and a setter that may reject a value by throwing
 * WTPropertyVetoException.
 */
package wt.preference.bac.search;

import wt.fc.Persistable;
import wt.util.WTPropertyVetoException;

public interface _SearchableByPreference extends Persistable {

    public static final String VISIBILITY = "visibility";

    public static final String DEFINITION_NAME = "definitionName";

    public static final String DEFINITION_ID = "definitionId";

    public String getVisibility();
    public void setVisibility(String value) throws WTPropertyVetoException;

    public String getDefinitionName();
    public void setDefinitionName(String value) throws WTPropertyVetoException;

    public String getDefinitionId();
    public void setDefinitionId(String value) throws WTPropertyVetoException;
}
