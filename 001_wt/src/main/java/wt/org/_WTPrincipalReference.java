/*
 * Keeps cached details of a referenced principal (e-mail, name, full name, disabled flag,
 * directory name, repository) alongside the object reference held by the superclass, with
 * read-only access. Externalization writes a version long, then the superclass data, then these
 * fields, but only for non-PDS streams. readExternal reads the version and has readVersion accept
 * only the current format and reject any other. Classic persistence passes through to the
 * superclass, so none of these fields is stored as a column here.
 */
package wt.org;

import java.io.IOException;
import java.io.ObjectInput;

import wt.fc.EvolvableHelper;
import wt.fc.ObjectReference;
import wt.introspection.ClassInfo;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.pds.PDSObjectInput;
import wt.pds.PDSObjectOutput;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.util.Evolvable;

/**
 * This class is used as a reference to a principal.
 * 
 * @see wt.org.WTPrincipal
 * @see wt.org.WTRolePrincipal
 *
 */

public abstract class _WTPrincipalReference extends ObjectReference  implements Evolvable  
{
	static final long serialVersionUID = 1;
	static final String RESOURCE = "wt.org.orgResource";

	static final String CLASSNAME = WTPrincipalReference.class.getName();

/***
 *** Properties.
 ***/

	/** Property field, String */
	public static final String EMAIL = "EMail";
	static int EMAIL_UPPER_LIMIT = -1;
	/**
	 * The field name starts with capitals, and getEMail and the stream code use it as spelled.
	 */
	String EMail;
	
	/** Property field, String */
	public static final String NAME = "name";
	static int NAME_UPPER_LIMIT = -1;
	String                        name;
	
	/** Property field, String */
	public static final String FULL_NAME = "fullName";
	static int                        FULL_NAME_UPPER_LIMIT = -1;
	String                        fullName;
	
	/** Property field, primitive boolean */
	public static final String DISABLED = "disabled";
	boolean                                disabled = false;
	
	/** Property field, String */
	public static final String DN = "dn";
	static int                        DN_UPPER_LIMIT = -1;
	String                        dn;
	
	/** Property field, String */
	public static final String REPOSITORY = "repository";
	static int                        REPOSITORY_UPPER_LIMIT = -1;
	String                        repository;
	
/***
 *** End of Properties.
 ***/

	public static final long EXTERNALIZATION_VERSION_UID = 6273535935738757412L;


	/** Methods used to get the values of the properties.
	 */
	public String getEMail() {
		return EMail;
	}

	public String getName() {
		return name;
	}

	public String getFullName() {
		return fullName;
	}

	public boolean isDisabled() {
		return disabled;
	}

	public String getDn() {
		return dn;
	}

	public String getRepository() {
		return repository;
	}

    /**
     * @return the conceptual class name
     */

    public String getConceptualClassname() {
        return CLASSNAME;
    }


    /**
     * @return the classinfo
     * @throws WTIntrospectionException if lookup attempt failed.
     * @see wt.introspection.WTIntrospector#getClassInfo(String)
     */
    public ClassInfo getClassInfo() throws WTIntrospectionException {
        return WTIntrospector.getClassInfo(getConceptualClassname());
    }


/***
 *** Persistence-related methods
 ***/


    /**
     * Externalization
     */
	public void writeExternal(final java.io.ObjectOutput output) throws java.io.IOException {

		// The version comes first, so readExternal can check the format before reading anything
		// else.
		output.writeLong(EXTERNALIZATION_VERSION_UID);

/***
 *** Bootstrap
 ***/
		
		
		super.writeExternal(output);

		// Do not write these fields to PDS object output streams.
		if (!(output instanceof PDSObjectOutput)) {
		// These six values travel only on non-PDS streams. On a PDS stream the reference is
		// written by the superclass alone.
		output.writeObject(EMail);
		output.writeBoolean(disabled);
		output.writeObject(dn);
		output.writeObject(fullName);
		output.writeObject(name);
		output.writeObject(repository);
		}

	}

	protected void super_writeExternal_WTPrincipalReference(final java.io.ObjectOutput output) throws java.io.IOException {
		super.writeExternal(output);
	}

	public void readExternal(final java.io.ObjectInput input) throws java.io.IOException, java.lang.ClassNotFoundException {
		long version = input.readLong();
		// Both flags start false, so the reader also reads the superclass's part of the stream.
		readVersion( (WTPrincipalReference) this, input, version, false, false );
	}

	protected void super_readExternal_WTPrincipalReference(final java.io.ObjectInput input) throws java.io.IOException, java.lang.ClassNotFoundException {
		super.readExternal(input);
	}

    /**
     * Classic persistence
     */
	public void writeExternal(PersistentStoreIfc output) throws java.sql.SQLException, wt.pom.DatastoreException {
		// Only the superclass's columns are written. The cached principal details are not stored
		// by this path.
		super.writeExternal(output);
	}

    /**
     * Classic persistence
     */
	public void readExternal(PersistentRetrieveIfc input) throws java.sql.SQLException, wt.pom.DatastoreException {
		super.readExternal(input);
	}


    boolean readVersion6273535935738757412L(ObjectInput input, long dataVersion, boolean superRead) throws java.io.IOException , java.lang.ClassNotFoundException {
        if (!superRead) {
            // The superclass data is read first, mirroring writeExternal.
            super.readExternal(input);
        }
        
        // Uses the same PDS test as writeExternal. The reads must stay in the same order as the
        // writes, from EMail through repository.
        if (!(input instanceof PDSObjectInput)) { 

        EMail = (String)input.readObject();
	disabled = input.readBoolean();
	dn = (String)input.readObject();
	fullName = (String)input.readObject();
	name = (String)input.readObject();
	repository = (String)input.readObject();

        } // check for PDS object input stream

		return true;
	}





	protected boolean readVersion( WTPrincipalReference readPersistableObject, final java.io.ObjectInput readStream, final long dataVersion, boolean superRead, boolean inPlace ) throws java.io.IOException, java.lang.ClassNotFoundException {
	
		/*
		 * Some persistable is the direct instance of this class.
		 */
		if ( dataVersion == EXTERNALIZATION_VERSION_UID ) {
			// Only the current format is read directly.
			return readVersion6273535935738757412L(readStream, dataVersion, inPlace);
		}
	
		if ( dataVersion == 6273535935738757412L ) {
			return readVersion6273535935738757412L(readStream, dataVersion, inPlace);
		}

		// Every other version reaches readOldVersion, which throws InvalidClassException here. The
		// rewrite request below runs only when an override returns normally.
		boolean persistableReadInPlace = 
		readOldVersion(readStream, dataVersion, superRead, inPlace);
		if (readStream instanceof PDSObjectInput) {
			EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
		}
		return persistableReadInPlace;
	}

	protected boolean super_readVersion_WTPrincipalReference(_WTPrincipalReference readPersistableObject, final java.io.ObjectInput readStream, final long dataVersion, boolean superRead, boolean inPlace) throws java.io.IOException, java.lang.ClassNotFoundException {
		return super.readVersion(readPersistableObject, readStream, dataVersion, superRead, inPlace);
	}

	boolean readOldVersion(ObjectInput input, long dataVersion, boolean superRead, boolean inPlace) throws IOException, ClassNotFoundException {
		throw new java.io.InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID=" + dataVersion + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID );
	}

}
