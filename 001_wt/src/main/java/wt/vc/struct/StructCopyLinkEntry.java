/*
 * Tracks one pair of iterated objects joined by IteratedDescribeLink: the checked-out role A and
 * role B objects, a working-copy reference for each, and up to four describe links between those
 * combinations. newStructCopyLinkEntry records the checked-out roles from a first link and hands
 * it to setLink. setLink first tries to fill working-copy references through
 * setWorkingCopyRoleObject, which matches by iteration predecessor, and then files the link into
 * the slot whose role identifiers it matches. allRolesSet and isComplete report how far the entry
 * is filled, and isRelated and the contains methods decide whether another link or object belongs
 * to this pair.
 */
package wt.vc.struct;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;

import wt.fc.ObjectIdentifier;
import wt.fc.ObjectReference;
import wt.fc.PersistenceHelper;
import wt.util.WTException;
import wt.util.WTRuntimeException;
import wt.vc.Iterated;

public final class StructCopyLinkEntry implements Serializable {
    private IteratedDescribeLink bothWorkingCopiesLink = null;
    private IteratedDescribeLink bothCheckedOutLink = null;
    private IteratedDescribeLink AWorkingBCheckedOutLink = null;
    private IteratedDescribeLink ACheckedOutBWorkingLink = null;
    private Iterated roleACheckedOut = null;
    private Iterated roleBCheckedOut = null;
    private ObjectReference roleAWorkingCopy = null;
    private ObjectReference roleBWorkingCopy = null;
    private Class type = null;
    private static final String HEADER = "@@@";
    private static final String SEP = " : ";

    public ObjectIdentifier getRoleACheckedOutOid() {
        return PersistenceHelper.getObjectIdentifier(roleACheckedOut);
    }

    public ObjectIdentifier getRoleBCheckedOutOid() {
        return PersistenceHelper.getObjectIdentifier(roleBCheckedOut);
    }

    public ObjectIdentifier getRoleAWorkingCopyOid() {
        return roleAWorkingCopy != null ? (ObjectIdentifier) roleAWorkingCopy.getKey() : null;
    }

    public ObjectIdentifier getRoleBWorkingCopyOid() {
        return roleBWorkingCopy != null ? (ObjectIdentifier) roleBWorkingCopy.getKey() : null;
    }

    public IteratedDescribeLink getAWorkingBCheckedOutLink() {
        return AWorkingBCheckedOutLink;
    }

    public IteratedDescribeLink getACheckedOutBWorkingLink() {
        return ACheckedOutBWorkingLink;
    }

    public IteratedDescribeLink getBothWorkingCopiesLink() {
        return bothWorkingCopiesLink;
    }

    public IteratedDescribeLink getBothCheckedOutLink() {
        return bothCheckedOutLink;
    }

    public Class getType() {
        return type;
    }

    private void setType(Class linkClass) {
        type = linkClass;
    }

    /**
     * When allowUnchecked is true, the checkout test is skipped for both roles. Otherwise a role A
     * that is not checked out is reported before role B, as an unchecked WTRuntimeException.
     */
    public static StructCopyLinkEntry newStructCopyLinkEntry(IteratedDescribeLink link, boolean allowUnchecked)
            throws WTException {
        StructCopyLinkEntry entry = new StructCopyLinkEntry();
        Iterated roleA, roleB;
        roleA = (Iterated) link.getRoleAObject();
        roleB = (Iterated) link.getRoleBObject();
        boolean isCheckedOutThisLink = false;
        boolean isCheckedOutThatLink = false;
        isCheckedOutThisLink = StructCopyLinkUtility.isCheckedOut(roleA) || allowUnchecked;
        isCheckedOutThatLink = StructCopyLinkUtility.isCheckedOut(roleB) || allowUnchecked;
        if (!isCheckedOutThisLink) {
            throw new WTRuntimeException(roleA + " not checked out.");
        } else if (!isCheckedOutThatLink) {
            throw new WTRuntimeException(roleB + " not checked out.");
        }
        // The checked-out roles must be stored before setLink runs, because setLink and
        // setWorkingCopyRoleObject compare the link's identifiers against these fields.
        entry.roleACheckedOut = roleA;
        entry.roleBCheckedOut = roleB;
        entry.setLink(link);
        entry.setType(link.getClass());
        return entry;
    }

    public void setRoleAWorkingCopy(ObjectReference roleAWorkingCopy) {
        this.roleAWorkingCopy = roleAWorkingCopy;
    }

    public void setRoleBWorkingCopy(ObjectReference roleBWorkingCopy) {
        this.roleBWorkingCopy = roleBWorkingCopy;
    }

    /**
     * A null oid gives false without consulting either role.
     */
    public boolean containsRoleObject(ObjectIdentifier oid) {
        return oid != null && (containsRoleAObject(oid) || containsRoleBObject(oid));
    }

    public boolean containsRoleAObject(ObjectIdentifier oid) {
        return oid != null && (oid.equals(PersistenceHelper.getObjectIdentifier(roleACheckedOut))
                || oid.equals(getRoleAWorkingCopyOid()));
    }

    public boolean containsRoleBObject(ObjectIdentifier oid) {
        return oid != null && (oid.equals(PersistenceHelper.getObjectIdentifier(roleBCheckedOut))
                || oid.equals(getRoleBWorkingCopyOid()));
    }

    /**
     * Acts only while some role reference is still missing, and fills each working-copy slot at
     * most once. A slot is filled when wc's predecessor key equals that role's checked-out oid.
     * With origObject true, the stored reference is wc's predecessor rather than wc itself.
     */
    public void setWorkingCopyRoleObject(Iterated wc, boolean origObject) throws WTException {
        if (!allRolesSet()) {
            ObjectReference pred = wc.getIterationInfo().getPredecessor();
            if (getRoleAWorkingCopyOid() == null) {
                if (isPredecessorOf(getRoleACheckedOutOid(), wc))
                    roleAWorkingCopy = origObject ? pred : ObjectReference.newObjectReference(wc);
            }
            if (getRoleBWorkingCopyOid() == null) {
                if (isPredecessorOf(getRoleBCheckedOutOid(), wc))
                    roleBWorkingCopy = origObject ? pred : ObjectReference.newObjectReference(wc);
            }
        }
    }

    /**
     * Only three slots are candidates. bothCheckedOutLink is never returned, hence the capacity of
     * three.
     */
    protected Collection getNonPersistentLinks() {
        Collection c = new ArrayList(3);
        if (getAWorkingBCheckedOutLink() != null && !PersistenceHelper.isPersistent(getAWorkingBCheckedOutLink()))
            c.add(getAWorkingBCheckedOutLink());
        if (getACheckedOutBWorkingLink() != null && !PersistenceHelper.isPersistent(getACheckedOutBWorkingLink()))
            c.add(getACheckedOutBWorkingLink());
        if (getBothWorkingCopiesLink() != null && !PersistenceHelper.isPersistent(getBothWorkingCopiesLink()))
            c.add(getBothWorkingCopiesLink());
        return c;
    }

    /**
     * The branches are tested in order, so a link matching more than one pattern lands only in the
     * first matching slot. A link matching none is silently dropped. The first two branches need a
     * non-null working-copy oid on one side. Example: with both working-copy oids still null, a
     * link between the two checked-out objects reaches the third branch and becomes
     * bothCheckedOutLink.
     */
    public void setLink(IteratedDescribeLink link) throws WTException {
        setWorkingCopyRoleObject((Iterated) link.getRoleAObject(), true);
        setWorkingCopyRoleObject((Iterated) link.getRoleBObject(), true);
        ObjectIdentifier roleAObjectID = (ObjectIdentifier) link.getRoleAObjectRef().getKey();
        ObjectIdentifier roleBObjectID = (ObjectIdentifier) link.getRoleBObjectRef().getKey();
        if (getRoleAWorkingCopyOid() != null && roleAObjectID.equals(getRoleAWorkingCopyOid())
                && roleBObjectID.equals(getRoleBCheckedOutOid())) {
            AWorkingBCheckedOutLink = link;
        } else if (getRoleBWorkingCopyOid() != null && roleAObjectID.equals(getRoleACheckedOutOid())
                && roleBObjectID.equals(getRoleBWorkingCopyOid())) {
            ACheckedOutBWorkingLink = link;
        } else if (roleAObjectID.equals(getRoleACheckedOutOid()) && roleBObjectID.equals(getRoleBCheckedOutOid())) {
            bothCheckedOutLink = link;
        } else if (getRoleAWorkingCopyOid() != null && getRoleBWorkingCopyOid() != null
                && roleAObjectID.equals(getRoleAWorkingCopyOid()) && roleBObjectID.equals(getRoleBWorkingCopyOid())) {
            bothWorkingCopiesLink = link;
        }
    }

    /**
     * Returns false when the predecessor reference or its key is null, so an iteration without a
     * predecessor never matches.
     */
    private boolean isPredecessorOf(ObjectIdentifier oid, Iterated wc) {
        if (wc.getIterationInfo().getPredecessor() != null && wc.getIterationInfo().getPredecessor().getKey() != null
                && wc.getIterationInfo().getPredecessor().getKey().equals(oid)) {
            return true;
        }
        return false;
    }

    /**
     * Says all four role references are known. It does not mean all links have been found;
     * isComplete checks that.
     */
    public boolean allRolesSet() {
        return roleACheckedOut != null && roleBCheckedOut != null && roleAWorkingCopy != null
                && roleBWorkingCopy != null;
    }

    /**
     * True only once every one of the four link slots has been filled through setLink.
     */
    public boolean isComplete() {
        return ACheckedOutBWorkingLink != null && AWorkingBCheckedOutLink != null && bothWorkingCopiesLink != null
                && bothCheckedOutLink != null;
    }

    /**
     * Both ends must belong to this entry, each end matching either the checked-out object or the
     * working copy for its own role. A link with A and B swapped is not related.
     */
    public boolean isRelated(IteratedDescribeLink link) {
        ObjectIdentifier roleAOid = (ObjectIdentifier) link.getRoleAObjectRef().getKey();
        ObjectIdentifier roleBOid = (ObjectIdentifier) link.getRoleBObjectRef().getKey();
        return containsRoleAObject(roleAOid) && containsRoleBObject(roleBOid);
    }

    /**
     * Overload resolution picks the link-printing append for the four link getters, whose static
     * type is IteratedDescribeLink, and the Object append for the four identifiers.
     */
    @Override
    public String toString() {
        StringBuffer buf = new StringBuffer();
        append(getAWorkingBCheckedOutLink(), "AWorkingBCheckedOutLink", buf);
        append(getACheckedOutBWorkingLink(), "ACheckedOutBWorkingLink", buf);
        append(getBothWorkingCopiesLink(), "bothWorkingCopiesLink", buf);
        append(getBothCheckedOutLink(), "bothCheckedOutLink", buf);
        append(getRoleACheckedOutOid(), "roleACheckedOutOid", buf);
        append(getRoleBCheckedOutOid(), "roleBCheckedOutOid", buf);
        append(getRoleAWorkingCopyOid(), "roleAWorkingCopyOid", buf);
        append(getRoleBWorkingCopyOid(), "roleBWorkingCopyOid", buf);
        return buf.toString();
    }

    /**
     * Concatenating a null o yields the text null. For example, a missing role A working copy
     * prints "@@@ : roleAWorkingCopyOid = null".
     */
    private void append(Object o, String label, StringBuffer buf) {
        String value = o != null ? o.toString() : "null";
        buf.append(HEADER + SEP + label + " = " + o + "\n");
    }

    /**
     * Besides the link itself, prints both of its role objects on the same line, separated by SEP.
     */
    private void append(IteratedDescribeLink o, String label, StringBuffer buf) {
        if (o != null)
            buf.append(new StringBuilder().append(HEADER).append(SEP).append(label).append(" = ").append(o).append(SEP)
                    .append("roleA = ").append(o.getRoleAObject()).append(SEP).append("roleB = ")
                    .append(o.getRoleBObject()).append("\n").toString());
        else
            buf.append(HEADER + SEP + label + " = null\n");
    }
}
