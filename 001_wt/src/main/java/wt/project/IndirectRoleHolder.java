package wt.project;

import java.util.Enumeration;

import wt.util.WTException;

/**
 * A role holder whose roles may also be played by actor roles and by the players of other roles.
 */
public interface IndirectRoleHolder extends ActorRoleHolder {

    /** The other roles whose players play the role. */
    Enumeration getRoleTarget(Role role) throws WTException;

    /** Makes the players of the other role play the role. */
    void addRole(Role role, Role targetRole) throws WTException;
}
