/*
 * Accessor contract for the instance mixin, holding five property names as constants with a
 * matching getter and setter for each.
 */
package wt.preference.bac.search;

import wt.fc.Persistable;
import wt.util.WTPropertyVetoException;

public interface _SearchableByPreferenceInstance extends Persistable {

    /**
     * Each constant's value equals a property name declared on SearchableByPreferenceInstance, so
     * the two must change together.
     */
    public static final String INSTANCE_TYPE = "instanceType";

    public static final String USER_NAME = "userName";

    public static final String USER_EMAIL = "userEmail";

    public static final String USER_UFID = "userUfid";

    public static final String CONTAINER_PATH = "containerPath";

    /**
     * Only the instance type is required; the other four properties are optional, so callers
     * should expect them unset.
     */
    public String getInstanceType();
    public void setInstanceType(String value) throws WTPropertyVetoException;

    public String getUserName();
    public void setUserName(String value) throws WTPropertyVetoException;

    public String getUserEmail();
    public void setUserEmail(String value) throws WTPropertyVetoException;

    public String getUserUfid();
    public void setUserUfid(String value) throws WTPropertyVetoException;

    public String getContainerPath();
    public void setContainerPath(String value) throws WTPropertyVetoException;
}
