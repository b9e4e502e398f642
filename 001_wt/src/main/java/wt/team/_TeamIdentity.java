/*
 * Holds a team name for an identification object and serializes it through Externalizable behind a
 * version id. writeExternal writes the externalization id, then the superclass data, then name.
 * readExternal reads the id first and hands it to readVersion, which uses the matching reader when
 * the id matches and otherwise calls readOldVersion, which throws InvalidClassException. The
 * super_ helpers let subclasses reach the superclass read, write and readVersion directly.
 */
package wt.team;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import wt.fc.EvolvableHelper;
import wt.fc.IdentificationObject;
import wt.introspection.ClassInfo;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.pds.PDSObjectInput;

/** 
 * This class defines the instance variables, accessor methods
 * and validator methods for TeamIdentity.
**/

public abstract class _TeamIdentity
extends IdentificationObject
implements Externalizable
{
	static final long serialVersionUID = 1;

	static final String RESOURCE = "wt.team.teamResource";
	static final String CLASSNAME = TeamIdentity.class.getName();

	public static final String NAME = "name";
	static int NAME_UPPER_LIMIT = -1;

	/**
	 * The name of the team.
	**/
	String name;

	public String getName() 
	{
		return name;
	}
	public void setName( String name ) 
	{
		this.name = name;
	}

	public String getConceptualClassname()
	{
		return CLASSNAME;
	}

	public ClassInfo getClassInfo()
		throws WTIntrospectionException
	{
		return WTIntrospector.getClassInfo(getConceptualClassname());
	}



	/**
	 * Serializes objects of this class for storage as a BLOB.
	 * @param output ObjectOutput stream to write to.
	**/
	public void writeExternal(ObjectOutput output) throws IOException {

		// The version id goes first so readExternal can read it before any field and choose the
		// matching reader.
		output.writeLong(EXTERNALIZATION_VERSION_UID);
		super.writeExternal(output);
		// name follows the superclass data, and readVersion2438185513296908203L reads it in the
		// same position, so the two must change together.
		output.writeObject(name);
	}

	/**
	 * Lets a subclass that overrides writeExternal still call IdentificationObject's writer
	 * without the version id and name written here.
	 */
	protected void super_writeExternal_TeamIdentity(ObjectOutput output) throws IOException 
	{
		super.writeExternal(output);
	}


	/**
	 * Restores objects of this class from the BLOB.
	 * @param input ObjectInput stream to read attributes from.
	**/
	public void readExternal(ObjectInput input) 
		throws IOException,ClassNotFoundException 
	{
		long version = input.readLong();
		// Both flags are false, so the full object is read, superclass data included.
		readVersion((TeamIdentity)this,input,version,false,false);
	}

	protected void super_readExternal_TeamIdentity(ObjectInput input) 
		throws IOException,ClassNotFoundException 
	{
		super.readExternal(input);
	}


	boolean readVersion2438185513296908203L(ObjectInput input, long serialVersionUID, boolean superOnly)
		throws IOException,ClassNotFoundException 
	{
		// readVersion passes its declaredOnly argument here; when it is true the superclass
		// portion is skipped and only name is read.
		if( !superOnly )
			super.readExternal(input);
		name = (String)input.readObject();
		return true;
	}

	/**
	 * Must equal the id that writeExternal puts at the head of the stream; a stream with any other
	 * id goes to readOldVersion.
	 */
	public static final long EXTERNALIZATION_VERSION_UID = 2438185513296908203L;

	protected boolean readVersion(TeamIdentity thisObject, ObjectInput input, long uid, boolean superOnly, boolean declaredOnly)
		throws IOException, ClassNotFoundException {

		boolean readSuperOnly = superOnly;
		if( uid == EXTERNALIZATION_VERSION_UID )
			return readVersion2438185513296908203L(input,uid,declaredOnly);
		if( uid == EXTERNALIZATION_VERSION_UID )
			return ((TeamIdentity)this).readVersion2438185513296908203L(input,uid,declaredOnly);
		// Every unrecognized id reaches readOldVersion, which throws InvalidClassException naming
		// both the stream id and the local id.
		readSuperOnly = readOldVersion(input,uid,superOnly,declaredOnly);
		if (input instanceof PDSObjectInput) wt.fc.EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
		return readSuperOnly;
	}

	protected boolean super_readVersion_TeamIdentity(_TeamIdentity thisObject, ObjectInput input, long uid, boolean superOnly, boolean declaredOnly)
		throws IOException, ClassNotFoundException {
		return super.readVersion(thisObject,input,uid,superOnly,declaredOnly);
	}


	// readOldVersion(ObjectInput,...) - local version not compatible with stored version
	boolean readOldVersion(ObjectInput input, long uid, boolean superOnly, boolean declaredOnly)
		throws IOException, ClassNotFoundException {
		throw new InvalidClassException(CLASSNAME,"Local class not compatible: stream classdesc externalizationVersionUID="+uid+" local class externalizationVersionUID="+EXTERNALIZATION_VERSION_UID);
	}

}
