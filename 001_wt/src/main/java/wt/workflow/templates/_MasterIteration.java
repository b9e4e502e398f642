package wt.workflow.templates;

import wt.fc.EvolvableHelper;
import wt.pds.PDSObjectInput;

/** Link class for MasterIteration.
*
*/
@SuppressWarnings("deprecation")

public abstract class _MasterIteration extends wt.fc.ForeignKeyLink implements java.io.Externalizable {

	static final long serialVersionUID = 1;

	//Public literals
	public static final String MASTER_ROLE = "master";
	/**
	 * The master is stored as role A and the iteration as role B of the link.
	 */
	public static final String ITERATION_ROLE = "iteration";

	public TaskFormTemplateMaster getMaster() {
		return (TaskFormTemplateMaster) getRoleAObject();
	}

	public void setMaster(TaskFormTemplateMaster value) throws wt.util.WTPropertyVetoException {
		setRoleAObject(value);
	}

	/**
	 * Only the master setter is public; the iteration role is set from subclasses or this package.
	 */
	protected void setIteration(TaskFormTemplate value) throws wt.util.WTPropertyVetoException {
		setRoleBObject(value);
	}

	static final String RESOURCE = "wt.workflow.templates.templatesResource";
	static final String CLASSNAME = MasterIteration.class.getName();

	public String getConceptualClassname() {
		return CLASSNAME;
	}

	public wt.introspection.ClassInfo getClassInfo() throws wt.introspection.WTIntrospectionException {
		return wt.introspection.WTIntrospector.getClassInfo(getConceptualClassname());
	}

	/**
	 * Falls back to the tail of the class name when introspection fails, so a failed lookup still
	 * yields a type name.
	 */
	public String getType() {
		String thisType;
		try {
			thisType = getClassInfo().getDisplayName();
		} catch (wt.introspection.WTIntrospectionException introEx) {
			thisType = wt.util.WTStringUtilities.tail(getConceptualClassname(), '.');
		}
		return thisType;
	}
	/**
	 * Written first in every externalized stream and checked on read. Changing it makes older
	 * streams fail in readOldVersion.
	 */
	public static final long EXTERNALIZATION_VERSION_UID = 2454203546147727912L;
	public void writeExternal(java.io.ObjectOutput output) throws java.io.IOException {
		// The marker must come before the superclass state, because readExternal reads this long
		// before anything else.
		output.writeLong(EXTERNALIZATION_VERSION_UID);
		super.writeExternal(output);
	}
	protected void super_writeExternal_MasterIteration(java.io.ObjectOutput output) throws java.io.IOException {
		super.writeExternal(output);
	}
	public void readExternal(java.io.ObjectInput input) throws java.io.IOException, ClassNotFoundException {
		long readSerial = input.readLong();
		// Both flags are false, so reading the current version also reads the superclass state.
		readVersion((MasterIteration)this,input, readSerial, false,false);
	}
	protected void super_readExternal_MasterIteration(java.io.ObjectInput input) throws java.io.IOException, ClassNotFoundException {
		super.readExternal(input);
	}
	public void writeExternal(wt.pds.PersistentStoreIfc output) throws java.sql.SQLException, wt.pom.DatastoreException {
		super.writeExternal(output);
	}
	public void readExternal(wt.pds.PersistentRetrieveIfc input) throws java.sql.SQLException, wt.pom.DatastoreException {
		super.readExternal(input);
	}
	boolean readVersion2454203546147727912L(java.io.ObjectInput input, long readSerial, boolean call_super) 
		throws java.io.IOException, ClassNotFoundException {
		// When call_super is true, the superclass state is left unread.
		if( !call_super ) {
			super.readExternal(input);
		}
		return true;
	} 

    /**
     * Reads the value for the given version marker; a marker different from the current version is handed to
     * readOldVersion, and an object read that way from a PDS stream is flagged for rewrite.
     * @param input The input stream to read from
     * @param incomingVer this version marker read from the stream
     * @param okToReadSuper passed on to readOldVersion
     * @param skipSuper when true, the superclass state is not read for the current version
     * @return boolean value which indicates if the actual value was read
     */
	protected boolean readVersion(MasterIteration thisClass,java.io.ObjectInput input, long incomingVer, boolean okToReadSuper, boolean skipSuper) 
		throws java.io.IOException, ClassNotFoundException {
		final long classVer = EXTERNALIZATION_VERSION_UID;
		if( incomingVer == classVer){
			return readVersion2454203546147727912L(input, incomingVer, skipSuper);
		}
		boolean oldVersionRead = readOldVersion(input, incomingVer, okToReadSuper, skipSuper);
		// This is only reached if readOldVersion returns. As defined here, readOldVersion always
		// throws, so this rewrite request depends on an override.
		if(input instanceof  PDSObjectInput) { EvolvableHelper.requestRewriteOfEvolvedBlobbedObject(); };
			return oldVersionRead;
    } 

    /**
     * Defers to the superclass to read the value for the given version marker.
     */
	protected boolean super_readVersion_MasterIteration(_MasterIteration thisClass, java.io.ObjectInput input, long incomingVer, boolean okToReadSuper, boolean skipSuper) 
		throws java.io.IOException, ClassNotFoundException {
		return super.readVersion(thisClass,input, incomingVer, okToReadSuper, skipSuper);
	}
	boolean readOldVersion(java.io.ObjectInput input, long incomingVer, boolean okToReadSuper, boolean skipSuper) 
		throws java.io.IOException, ClassNotFoundException {
		// Any marker other than the current one ends reading with an InvalidClassException that
		// names both markers.
		throw new java.io.InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID=" + incomingVer + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
	}
}
