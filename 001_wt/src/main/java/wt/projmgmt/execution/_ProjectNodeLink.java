/*
 * Models a foreign-key link between a project plan, held as role A, and a project node, held as
 * role B, with typed accessors that cast the generic role objects. The link adds no fields, so
 * Java externalization writes a version number and then only the superclass state, and the
 * persistence-layer read and write delegate entirely to ForeignKeyLink. On read the version number
 * selects the reader, and any number but the current one goes to readOldVersion, which rejects it.
 */
package wt.projmgmt.execution;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.fc.EvolvableHelper;
import wt.fc.ForeignKeyLink;
import wt.introspection.ClassInfo;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.pds.PDSObjectInput;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTPropertyVetoException;
import wt.util.WTStringUtilities;

public abstract class _ProjectNodeLink extends ForeignKeyLink implements Externalizable {
    static final long serialVersionUID = 1L;
    static final String RESOURCE = "wt.projmgmt.execution.executionResource";
    static final String CLASSNAME = ProjectNodeLink.class.getName();
    public static final String PLAN_ROLE = "plan";
    public static final String NODE_ROLE = "node";
    public static final long EXTERNALIZATION_VERSION_UID = 2454203546147727912L;

    /**
     * Casts the role A object; a role object that is not a ProjectPlan throws ClassCastException.
     */
    public ProjectPlan getPlan() {
        return (ProjectPlan)this.getRoleAObject();
    }

    public void setPlan(ProjectPlan projectPlan) throws WTPropertyVetoException {
        this.setRoleAObject(projectPlan);
    }

    /**
     * Casts the role B object; a role object that is not a ProjectNode throws ClassCastException.
     */
    public ProjectNode getNode() {
        return (ProjectNode)this.getRoleBObject();
    }

    public void setNode(ProjectNode projectNode) throws WTPropertyVetoException {
        this.setRoleBObject(projectNode);
    }

    /**
     * Reports the concrete ProjectNodeLink class rather than this abstract base, so introspection
     * looks up that class.
     */
    public String getConceptualClassname() {
        return CLASSNAME;
    }

    public ClassInfo getClassInfo() throws WTIntrospectionException {
        return WTIntrospector.getClassInfo(this.getConceptualClassname());
    }

    /**
     * Uses the introspected display name; if introspection fails, falls back to the tail of the
     * conceptual class name split at '.'.
     */
    public String getType() {
        try {
            return this.getClassInfo().getDisplayName();
        } catch (WTIntrospectionException e) {
            return WTStringUtilities.tail(this.getConceptualClassname(), '.');
        }
    }

    /**
     * The version number must come before the superclass state, because readExternal reads it
     * first to choose a reader.
     */
    public void writeExternal(ObjectOutput output) throws IOException {
        output.writeLong(EXTERNALIZATION_VERSION_UID);
        super.writeExternal(output);
    }

    protected void super_writeExternal_ProjectNodeLink(ObjectOutput output) throws IOException {
        super.writeExternal(output);
    }

    /**
     * Starts the dispatch with superDone false, so the chosen reader also reads the superclass
     * state.
     */
    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        long versionUid = input.readLong();
        this.readVersion((ProjectNodeLink)this, input, versionUid, false, false);
    }

    protected void super_readExternal_ProjectNodeLink(ObjectInput input) throws IOException, ClassNotFoundException {
        super.readExternal(input);
    }

    public void writeExternal(PersistentStoreIfc ifc) throws SQLException, DatastoreException {
        super.writeExternal(ifc);
    }

    public void readExternal(PersistentRetrieveIfc ifc) throws SQLException, DatastoreException {
        super.readExternal(ifc);
    }

    /**
     * Current-layout reader: only superclass state exists, and it is read unless superDone says
     * the caller already did.
     */
    boolean readVersion2454203546147727912L(ObjectInput input, long versionUid, boolean superDone) throws IOException, ClassNotFoundException {
        if (!superDone) {
            super.readExternal(input);
        }

        return true;
    }

    /**
     * The current version number uses the current reader; any other goes to readOldVersion, and if
     * that returns while the input is a PDSObjectInput, a rewrite of the stored blob is requested.
     */
    protected boolean readVersion(ProjectNodeLink link, ObjectInput input, long versionUid, boolean passThrough, boolean superDone) throws IOException, ClassNotFoundException {
        boolean result = true;
        if (versionUid == EXTERNALIZATION_VERSION_UID) {
            result = this.readVersion2454203546147727912L(input, versionUid, superDone);
        } else {
            result = this.readOldVersion(input, versionUid, passThrough, superDone);
            if (input instanceof PDSObjectInput) {
                EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
            }
        }

        return result;
    }

    protected boolean super_readVersion_ProjectNodeLink(_ProjectNodeLink link, ObjectInput input, long versionUid, boolean passThrough, boolean superDone) throws IOException, ClassNotFoundException {
        return super.readVersion(link, input, versionUid, passThrough, superDone);
    }

    /**
     * Any version number other than the current one fails with InvalidClassException naming both
     * the stream's number and the local one.
     */
    boolean readOldVersion(ObjectInput input, long versionUid, boolean passThrough, boolean superDone) throws IOException, ClassNotFoundException {
        throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID=" + versionUid + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
    }
}
