/*
 * Adds a role to the principal state inherited from WTPrincipal and carries it through both
 * storage paths. Externalization writes a version long, then everything the superclass writes,
 * then the role as its string value. readExternal reads the version and then reads the superclass
 * data and the role in that same order. Classic persistence adds a role column after the
 * superclass's columns and resolves stored text back into a Role.
 */
package wt.org;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;

import wt.fc.EnumeratedTypeUtil;
import wt.fc.EvolvableHelper;
import wt.introspection.ClassInfo;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.pds.PDSObjectInput;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.project.Role;
import wt.util.WTInvalidParameterException;
import wt.util.WTPropertyVetoException;
import wt.util.WTStringUtilities;

/**
 * Class WTRolePrincipal defines the role principal.
 */

public abstract class _WTRolePrincipal extends WTPrincipal  implements Externalizable  {
	static final long serialVersionUID = 1;
	static final String RESOURCE = "wt.org.orgResource";

	static final String CLASSNAME = WTRolePrincipal.class.getName();

/***
 *** Properties.
 ***/

	/** Property field, Role */
	public static final String ROLE = "role";
	/**
	 * May be null. Both storage paths turn a null role into a null string.
	 */
	Role                        role;
	
/***
 *** End of Properties.
 ***/

	public static final long EXTERNALIZATION_VERSION_UID = 1629090115665869918L;


	/** Methods used to get/set the values of the properties.
	 */
	public Role getRole() {
		return role;
	}

	public void setRole(Role role) throws WTPropertyVetoException {
		roleValidate(role);
		this.role = role;
	}

	/**
	 * Accepts every role, including null, but setRole calls it before assigning, so a check added
	 * here would run first.
	 */
	void roleValidate( Role role ) throws WTPropertyVetoException {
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

    /**
     * @return the display name of the class, or the short class name
     * if introspection fails
     */
    public String getType() {

        try {
            return getClassInfo().getDisplayName();
        }
        catch ( WTIntrospectionException x ) { }

        return WTStringUtilities.tail(getConceptualClassname(), '.');

    }


/***
 *** Persistence-related methods
 ***/


    /**
     * Externalization
     */
	public void writeExternal(final java.io.ObjectOutput output) throws java.io.IOException {

		// The version is written ahead of the superclass data, and readExternal relies on this
		// order.
		output.writeLong(EXTERNALIZATION_VERSION_UID);

/***
 *** Bootstrap
 ***/
		
		
		super.writeExternal(output);

/***
 *** Non-Primitive properties
 ***/
		
		output.writeObject(role == null ? null : role.getStringValue());

	}

	protected void super_writeExternal_WTRolePrincipal(final java.io.ObjectOutput output) throws java.io.IOException {
		super.writeExternal(output);
	}

	public void readExternal(final java.io.ObjectInput input) throws java.io.IOException, java.lang.ClassNotFoundException {
		long version = input.readLong();
		// Passes superRead false, so the reader calls the superclass's readExternal before reading
		// the role.
		readVersion( (WTRolePrincipal) this, input, version, false, false );
	}

	protected void super_readExternal_WTRolePrincipal(final java.io.ObjectInput input) throws java.io.IOException, java.lang.ClassNotFoundException {
		super.readExternal(input);
	}

    /**
     * Classic persistence
     */
	public void writeExternal(PersistentStoreIfc output) throws java.sql.SQLException, wt.pom.DatastoreException {
		super.writeExternal(output);

		// The column uses role.toString, while the stream uses getStringValue.
		output.setString("role",role == null ? (String)null : role.toString());
		
	}

    /**
     * Classic persistence
     */
	public void readExternal(PersistentRetrieveIfc input) throws java.sql.SQLException, wt.pom.DatastoreException {
		super.readExternal(input);
    
		String storedLC = (String)input.getString("role");
		if (storedLC != null) {
			// Stored text is first resolved against the constrained values for this class's role
			// property, and Role.toRole is used only when that gives null. A null column leaves
			// role unchanged.
			role = (wt.project.Role)ClassInfo.getConstrainedEnum(getClass(),"role",storedLC);
			if ( role == null ) {
				role = Role.toRole(storedLC);
			}
		}
		
	}


    boolean readVersion1629090115665869918L(ObjectInput input, long dataVersion, boolean superRead) throws java.io.IOException , java.lang.ClassNotFoundException {
        if (!superRead) {
            // Reads WTPrincipal's data first, because writeExternal places the role after it.
            super.readExternal(input);
        }

/***
 *** Non-Primitive properties
 ***/

                String storedLC = null;
                
		storedLC = (String)input.readObject();
		try {
			// If the text is not a recognised enumerated type, Role.toRole converts it instead.
			role = (Role)EnumeratedTypeUtil.toEnumeratedType(storedLC);
		} catch (WTInvalidParameterException e) {
			role = Role.toRole(storedLC);
		}

		return true;
	}





	protected boolean readVersion( WTRolePrincipal readPersistableObject, final java.io.ObjectInput readStream, final long dataVersion, boolean superRead, boolean inPlace ) throws java.io.IOException, java.lang.ClassNotFoundException {
	
		/*
		 * Some persistable is the direct instance of this class.
		 */
		if ( dataVersion == EXTERNALIZATION_VERSION_UID ) {
			// Only the current format is accepted.
			return readVersion1629090115665869918L(readStream, dataVersion, inPlace);
		}
	
		// Any other version reaches readOldVersion, which throws InvalidClassException naming both
		// versions. The rewrite request after it runs only when an override returns.
		boolean persistableReadInPlace = 
		readOldVersion(readStream, dataVersion, superRead, inPlace);
		if (readStream instanceof PDSObjectInput) {
			EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
		}
		return persistableReadInPlace;
	}

	protected boolean super_readVersion_WTRolePrincipal(_WTRolePrincipal readPersistableObject, final java.io.ObjectInput readStream, final long dataVersion, boolean superRead, boolean inPlace) throws java.io.IOException, java.lang.ClassNotFoundException {
		return super.readVersion(readPersistableObject, readStream, dataVersion, superRead, inPlace);
	}

	boolean readOldVersion(ObjectInput input, long dataVersion, boolean superRead, boolean inPlace) throws IOException, ClassNotFoundException {
		throw new java.io.InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID=" + dataVersion + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID );
	}

}
