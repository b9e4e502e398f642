package wt.workflow.notebook;

import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Links a notebook instance to its NotebookTemplate definition.
 * 
 * @see wt.workflow.notebook.NotebookTemplate
 */
public abstract class _NotebookDefInstanceLink extends wt.fc.ForeignKeyLink implements java.io.Externalizable {
    /**
     * Stream compatibility is checked against EXTERNALIZATION_VERSION_UID, not this value.
     */
    static final long serialVersionUID = 1;
    static final String RESOURCE = "wt.workflow.notebook.notebookResource";
    static final String CLASSNAME = wt.workflow.notebook.NotebookDefInstanceLink.class.getName ();
    /**
	 * The role name for the notebook instance (role A).
	 * @see wt.fc.ForeignKeyLink#getRoleAObject
	 */
    public static final String INST_ROLE = "inst";
    /**
	 * The role name for the template definition (role B).
	 * @see wt.fc.ForeignKeyLink#getRoleBObject
	 */
    public static final String DEFINITION_ROLE = "definition";
    
    /**
     * Role A is cast to NotebookIfc. A role A object of another type raises ClassCastException.
     */
    public wt.workflow.notebook.NotebookIfc getInst() {
        return (wt.workflow.notebook.NotebookIfc ) getRoleAObject();
    }
    
    /** Sets the notebook instance as the RoleA object of this link.
	 * 
	 * @param aInst the notebook instance.
	 */
    public void setInst(wt.workflow.notebook.NotebookIfc aInst) throws wt.util.WTPropertyVetoException {
        // No check is made here beyond what setRoleAObject performs.
        setRoleAObject(aInst);
    }
    /**
     * Role B is cast to NotebookTemplate, so any other type raises ClassCastException.
     */
    public wt.workflow.notebook.NotebookTemplate getDefinition() {
        return (wt.workflow.notebook.NotebookTemplate ) getRoleBObject();
    }
    
    /** Sets the template definition as the RoleB object of this link.
	 * 
	 * @param value the template definition.
	 */
    public void setDefinition(wt.workflow.notebook.NotebookTemplate value) throws wt.util.WTPropertyVetoException {
        setRoleBObject(value);
    }
    
    /** Returns the conceptual class name of this object.
	 */
    public java.lang.String getConceptualClassname() {
        return CLASSNAME;
    }
    /** Returns the introspection info for the conceptual class.
	 */
    public wt.introspection.ClassInfo getClassInfo() throws wt.introspection.WTIntrospectionException {
        return wt.introspection.WTIntrospector.getClassInfo(getConceptualClassname());
    }
    /** Returns the display name of the class, or the unqualified class name
	 *  if introspection fails.
	 */
    public java.lang.String getType() {
        try {
            return getClassInfo().getDisplayName();
        } catch (wt.introspection.WTIntrospectionException e) {
            return wt.util.WTStringUtilities.tail(getConceptualClassname(), '.');
        }
    }
    
    /**
     * The link adds no fields, so its stream is this UID followed only by the ForeignKeyLink
     * state.
     */
    public static final long EXTERNALIZATION_VERSION_UID= 2454203546147727912L;
    public void writeExternal(ObjectOutput output) throws IOException {
        // The UID must come first because readExternal reads it before any superclass state.
        output.writeLong(EXTERNALIZATION_VERSION_UID);
        super.writeExternal(output );
    }
    /** Coordinates with writeExternal to write <code>this</code> externally.
	 * @param output Supplies the java.io.ObjectOutput to use.
	 * @exception java.io.IOException Thrown by java.io.ObjectOutput.
	 */
    protected void super_writeExternal_NotebookDefInstanceLink( ObjectOutput output ) throws IOException {
        super.writeExternal(output);
    }
    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        long version= input.readLong();
        // With omitVersion false the superclass state is read after the UID.
        readVersion((NotebookDefInstanceLink)this, input, version, false, false);
    }
    /** Reads the superclass state from the stream.
	 * @param input Supplies the java.io.ObjectInput to use.
	 * @exception java.io.IOException Thrown by java.io.ObjectInput.
	 */
    protected void super_readExternal_NotebookDefInstanceLink( ObjectInput input) throws IOException, ClassNotFoundException {
        super.readExternal(input);
    }
    /**
     * There are no columns of its own, so persistence is left entirely to ForeignKeyLink.
     */
    public void writeExternal(wt.pds.PersistentStoreIfc input) throws java.sql.SQLException, wt.pom.DatastoreException {
        super.writeExternal(input);
    }
    public void readExternal(wt.pds.PersistentRetrieveIfc input) throws java.sql.SQLException, wt.pom.DatastoreException {
        super.readExternal(input);
    }
    /**
     * With omitVersion true nothing is read, because this class has no fields of its own.
     */
    boolean readVersion2454203546147727912L(ObjectInput input, long externalizationVersionUID, boolean omitVersion) throws IOException, ClassNotFoundException {
        if ( ! omitVersion ) {
            super.readExternal((ObjectInput)input );
        }
        return true;
    }
    
    protected boolean readVersion( NotebookDefInstanceLink instance, ObjectInput input, long externalizationVersionUID, boolean maximal, boolean omitVersion ) throws IOException ,ClassNotFoundException {
        // Only the current UID is accepted. Every other UID is handed to readOldVersion.
        if (externalizationVersionUID == EXTERNALIZATION_VERSION_UID) {
            return readVersion2454203546147727912L( input, externalizationVersionUID, omitVersion);
        }
        boolean instanceWasUpdated= readOldVersion( input, externalizationVersionUID, maximal, omitVersion );
        if (input instanceof wt.pds.PDSObjectInput) {
            wt.fc.EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
        }
        return instanceWasUpdated;
    }
    /** Delegates to the superclass readVersion.
	 * @param input Supplies the java.io.ObjectInput to use.
	 * @return boolean Returns true if change(s) to one or more fields were done to comply with a new newer externalization format.
	 * @exception java.io.IOException Thrown by java.io.ObjectInput.
	 */
    protected boolean super_readVersion_NotebookDefInstanceLink( _NotebookDefInstanceLink instance, ObjectInput input, long externalizationVersionUID, boolean maximal, boolean omitVersion ) throws IOException ,ClassNotFoundException {
        return super.readVersion(instance, input, externalizationVersionUID, maximal, omitVersion);
    }
    boolean readOldVersion( ObjectInput input, long externalizationVersionUID, boolean maximal, boolean omitVersion ) throws IOException, ClassNotFoundException {
        // This path always throws, naming both the stream UID and the local UID.
        throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID=" + externalizationVersionUID + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
    }
}
