/*
 * Accessor contract for the client mixin: constants naming clientName and clientId, each with a
 * getter and a setter that can throw WTPropertyVetoException.
 */
package wt.preference.bac.search;

import wt.fc.Persistable;
import wt.util.WTPropertyVetoException;

public interface _SearchableByPreferenceClient extends Persistable {

    public static final String CLIENT_NAME = "clientName";

    public static final String CLIENT_ID = "clientId";


    public String getClientName();
    public void setClientName(String value) throws WTPropertyVetoException;

    public String getClientId();
    public void setClientId(String value) throws WTPropertyVetoException;
}
