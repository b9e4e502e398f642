/*
 * Holds one access policy rule and moves it through both Java object streams and the datastore's
 * named columns. The factory fills the five identifying fields (domain, type, state, principal,
 * allExceptPrincipal) and leaves the three permission sets null; the setters fill them afterwards.
 * Both storage paths keep each permission set as its comma-separated text from
 * AccessPermissionSet.toString and rebuild it with AccessPermissionSet.parse. So a null set stays
 * null, and names that parse cannot match are dropped on reading.
 */
package wt.access;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.admin.AdminDomainRef;
import wt.org.WTPrincipalReference;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;

/**
 * A stored access policy rule: in a domain, for objects of a type (and a life cycle state, or any
 * state when none), the permissions granted, denied and absolutely denied to a principal (or,
 * with allExceptPrincipal, to everyone but the principal).
 */
public class AccessControlRule extends wt.fc.WTObject {

    static final long serialVersionUID = 1L;

    private AdminDomainRef domainRef;
    private String typeId;
    private String stateName;
    private WTPrincipalReference principalReference;
    private boolean allExceptPrincipal;
    private AccessPermissionSet grantPermissions;
    private AccessPermissionSet denyPermissions;
    private AccessPermissionSet absoluteDenyPermissions;

    public static AccessControlRule newAccessControlRule(AdminDomainRef domainRef, String typeId, wt.lifecycle.State state,
            WTPrincipalReference principalReference, boolean allExceptPrincipal) throws wt.util.WTException {
        AccessControlRule rule = new AccessControlRule();
        rule.initialize();
        rule.domainRef = domainRef;
        rule.typeId = typeId;
        // Only the state's toString form is kept, and a null state gives a null stateName.
        // StandardAccessControlManager.getAccessControlRule looks up such rules with a null test
        // on that column.
        rule.stateName = (state == null) ? null : state.toString();
        rule.principalReference = principalReference;
        rule.allExceptPrincipal = allExceptPrincipal;
        return rule;
    }

    public AdminDomainRef getDomainRef() {
        return domainRef;
    }

    /** The class name of the objects the rule is for. */
    public String getTypeId() {
        return typeId;
    }

    /** The life cycle state the rule is for (its internal value), null for every state. */
    public String getStateName() {
        return stateName;
    }

    public WTPrincipalReference getPrincipalReference() {
        return principalReference;
    }

    public boolean isAllExceptPrincipal() {
        return allExceptPrincipal;
    }

    public AccessPermissionSet getGrantPermissions() {
        return grantPermissions;
    }

    public void setGrantPermissions(AccessPermissionSet grantPermissions) {
        this.grantPermissions = grantPermissions;
    }

    public AccessPermissionSet getDenyPermissions() {
        return denyPermissions;
    }

    public void setDenyPermissions(AccessPermissionSet denyPermissions) {
        this.denyPermissions = denyPermissions;
    }

    public AccessPermissionSet getAbsoluteDenyPermissions() {
        return absoluteDenyPermissions;
    }

    public void setAbsoluteDenyPermissions(AccessPermissionSet absoluteDenyPermissions) {
        this.absoluteDenyPermissions = absoluteDenyPermissions;
    }

    /**
     * Null stays null, so an unset permission set round-trips as null. An empty set gives the
     * empty string, which parse reads back as an empty set, because no permission has an empty
     * name.
     */
    private static String text(AccessPermissionSet set) {
        return set == null ? null : set.toString();
    }

    /**
     * The write order here must match the read order in readExternal(ObjectInput) exactly. The
     * stream carries no field names, so swapping two writes would load one field's value into
     * another.
     */
    public void writeExternal(ObjectOutput output) throws IOException {
        super.writeExternal(output);
        output.writeObject(domainRef);
        output.writeObject(typeId);
        output.writeObject(stateName);
        output.writeObject(principalReference);
        output.writeBoolean(allExceptPrincipal);
        // Example: a grant set of READ and MODIFY is written as "READ,MODIFY" or "MODIFY,READ",
        // since the HashSet's order is not fixed. parse gives back the same set either way.
        output.writeObject(text(grantPermissions));
        output.writeObject(text(denyPermissions));
        output.writeObject(text(absoluteDenyPermissions));
    }

    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        super.readExternal(input);
        domainRef = (AdminDomainRef) input.readObject();
        typeId = (String) input.readObject();
        stateName = (String) input.readObject();
        principalReference = (WTPrincipalReference) input.readObject();
        allExceptPrincipal = input.readBoolean();
        // parse returns null for a null string, so a rule saved with no grant set reads back with
        // none.
        grantPermissions = AccessPermissionSet.parse((String) input.readObject());
        denyPermissions = AccessPermissionSet.parse((String) input.readObject());
        absoluteDenyPermissions = AccessPermissionSet.parse((String) input.readObject());
    }

    /**
     * The column names given here must be the same as those read in
     * readExternal(PersistentRetrieveIfc). The two references go through writeObject with their
     * class, while the other fields are plain string or boolean columns.
     */
    public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
        super.writeExternal(output);
        output.writeObject("domainRef", domainRef, AdminDomainRef.class, true);
        output.setString("typeId", typeId);
        output.setString("stateName", stateName);
        output.writeObject("principalReference", principalReference, WTPrincipalReference.class, true);
        output.setBoolean("allExceptPrincipal", allExceptPrincipal);
        output.setString("grantPermissions", text(grantPermissions));
        output.setString("denyPermissions", text(denyPermissions));
        output.setString("absoluteDenyPermissions", text(absoluteDenyPermissions));
    }

    public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
        super.readExternal(input);
        domainRef = (AdminDomainRef) input.readObject("domainRef", domainRef, AdminDomainRef.class, true);
        typeId = input.getString("typeId");
        stateName = input.getString("stateName");
        principalReference = (WTPrincipalReference) input.readObject("principalReference", principalReference, WTPrincipalReference.class, true);
        allExceptPrincipal = input.getBoolean("allExceptPrincipal");
        grantPermissions = AccessPermissionSet.parse(input.getString("grantPermissions"));
        denyPermissions = AccessPermissionSet.parse(input.getString("denyPermissions"));
        absoluteDenyPermissions = AccessPermissionSet.parse(input.getString("absoluteDenyPermissions"));
    }
}
