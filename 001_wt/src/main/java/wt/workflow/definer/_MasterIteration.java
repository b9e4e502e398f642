/*
 * Defines the persistent link between a process template master (role A) and one of its process
 * template iterations (role B), with typed role accessors and introspection-based naming. Java
 * stream externalization writes a long version marker before the superclass state. Reading
 * dispatches on that marker: the current marker reads the superclass state, and any other goes to
 * readOldVersion, which throws InvalidClassException. The datastore read and write add no columns
 * of their own.
 */
package wt.workflow.definer;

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

public abstract class _MasterIteration extends ForeignKeyLink implements Externalizable {
    static final long serialVersionUID = 1L;
    static final String RESOURCE = "wt.workflow.definer.definerResource";
    static final String CLASSNAME = MasterIteration.class.getName();
    public static final String MASTER_ROLE = "master";
    public static final String ITERATION_ROLE = "iteration";
    public static final long EXTERNALIZATION_VERSION_UID = 2454203546147727912L;

    public WfProcessTemplateMaster getMaster() {
        return (WfProcessTemplateMaster) getRoleAObject();
    }

    public void setMaster(WfProcessTemplateMaster master) throws WTPropertyVetoException {
        setRoleAObject(master);
    }

    /**
     * Protected, unlike setMaster, so the iteration role can be set only from this class, its
     * subclasses or its package.
     */
    protected void setIteration(WfProcessTemplate iteration) throws WTPropertyVetoException {
        setRoleBObject(iteration);
    }

    public String getConceptualClassname() {
        return CLASSNAME;
    }

    public ClassInfo getClassInfo() throws WTIntrospectionException {
        return WTIntrospector.getClassInfo(getConceptualClassname());
    }

    /**
     * Uses the introspected display name. If introspection fails, it falls back to
     * WTStringUtilities.tail of the conceptual class name with '.' as the separator.
     */
    public String getType() {
        try {
            return getClassInfo().getDisplayName();
        } catch (WTIntrospectionException e) {
            String classname = getConceptualClassname();
            return WTStringUtilities.tail(classname, '.');
        }
    }

    /**
     * The marker must come before super.writeExternal, because readExternal reads it first to
     * choose how to decode the rest.
     */
    public void writeExternal(ObjectOutput output) throws IOException {
        output.writeLong(2454203546147727912L);
        super.writeExternal(output);
    }

    protected void super_writeExternal_MasterIteration(ObjectOutput output) throws IOException {
        super.writeExternal(output);
    }

    /**
     * Passes false for both flags, so the current-version path reads the superclass state itself.
     */
    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        long ___version = input.readLong();
        readVersion((MasterIteration) this, input, ___version, false, false);
    }

    protected void super_readExternal_MasterIteration(ObjectInput input) throws IOException, ClassNotFoundException {
        super.readExternal(input);
    }

    public void writeExternal(PersistentStoreIfc input) throws SQLException, DatastoreException {
        super.writeExternal(input);
    }

    public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
        super.readExternal(input);
    }

    /**
     * Reads nothing beyond the superclass state, and skips even that when ___skipSuper is true.
     */
    boolean readVersion2454203546147727912L(ObjectInput input, long ___externalizationVersion, boolean ___skipSuper) throws IOException, ClassNotFoundException {
        if (!___skipSuper)
            super.readExternal(input);
        return true;
    }

    /**
     * A stream with any other marker goes to readOldVersion. Only if that call returns instead of
     * throwing, and the input is a PDSObjectInput, is a rewrite of the stored blob requested.
     */
    protected boolean readVersion(MasterIteration ___myThis, ObjectInput input, long ___externalizationVersion, boolean ___superAlreadyRetrieved, boolean ___passedZeroVersion) throws IOException, ClassNotFoundException {
        int internalVersionCount = 1;
        if (___externalizationVersion == 2454203546147727912L)
            return readVersion2454203546147727912L(input, ___externalizationVersion, ___passedZeroVersion);
        boolean result = readOldVersion(input, ___externalizationVersion, ___superAlreadyRetrieved, ___passedZeroVersion);
        if (input instanceof PDSObjectInput) {
            EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
        }
        return result;
    }

    protected boolean super_readVersion_MasterIteration(_MasterIteration ___myThis, ObjectInput input, long ___externalizationVersion, boolean ___superAlreadyRetrieved, boolean ___passedZeroVersion) throws IOException, ClassNotFoundException {
        return super.readVersion(___myThis, input, ___externalizationVersion, ___superAlreadyRetrieved, ___passedZeroVersion);
    }

    /**
     * The message reports both the stream's marker and this class's marker.
     */
    boolean readOldVersion(ObjectInput input, long ___externalizationVersion, boolean ___superAlreadyRetrieved, boolean ___passedZeroVersion) throws IOException, ClassNotFoundException {
        throw new InvalidClassException(CLASSNAME, (new StringBuilder()).append("Local class not compatible: stream classdesc externalizationVersionUID=").append(___externalizationVersion).append(" local class externalizationVersionUID=").append(2454203546147727912L).toString());
    }
}
