package wt.project;

import wt.fc.WTObject;

/**
 * The persistent base of the objects that map roles to principals.
 */
public abstract class WTRoleHolder extends WTObject implements RoleHolder {

    /**
     * Stream compatibility id; change it only when the serialized form changes incompatibly.
     */
    static final long serialVersionUID = 1L;
}
