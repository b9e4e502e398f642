package wt.visitor;

import java.util.Vector;

import wt.fc.Persistable;
import wt.util.WTException;

/**
 * Tells a visitor how to expand a node: with which expander, and along which roles.
 */
public interface NodeExpandInfo {

    /**
     * The expander to use for this particular node.
     */
    public Expander getExpander(Persistable persistable) throws WTException;

    /** The RoleExpandInfos of the roles to expand the node along. */
    public Vector getRoleExpandInfos(Persistable persistable) throws WTException;
}
