package wt.team;

import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.fc.EvolvableHelper;
import wt.fc.ObjectReference;
import wt.introspection.ClassInfo;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.pds.PDSObjectInput;
import wt.pds.PDSObjectOutput;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.Evolvable;

/** 
 * This class defines the instance variables, accessor methods
 * and validator methods for TeamReference.
**/

public abstract class _TeamReference
extends ObjectReference
implements Evolvable
{
	static final long serialVersionUID = 1;

	static final String RESOURCE = "wt.team.teamResource";
	static final String CLASSNAME = TeamReference.class.getName();

	public static final String NAME = "name";
	static int NAME_UPPER_LIMIT = -1;

	/**
	 * The team name.
	**/
	String name;

	public String getName() 
	{
		return name;
	}
	public static final String IDENTITY = "identity";
	static int IDENTITY_UPPER_LIMIT = -1;

	String identity;

	public String getIdentity() 
	{
		return identity;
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
	 * The identity and name are only written to non-PDS streams.
	 * @param output ObjectOutput stream to write to.
	**/
	public void writeExternal(ObjectOutput output) throws IOException {

		// Layout is the uid, then superclass state, then identity and name. Identity and name are
		// written only to non-PDS streams. The reader skips the same two fields for PDS input, so
		// both sides must test the stream type the same way or the fields shift.
		output.writeLong(EXTERNALIZATION_VERSION_UID);
		super.writeExternal(output);
		if ( output instanceof PDSObjectOutput )
			;
		else
		{
			output.writeObject(identity);
			output.writeObject(name);
		}
	}

	protected void super_writeExternal_TeamReference(ObjectOutput output) throws IOException 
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
		// Reads the uid that writeExternal wrote first. An unrecognised uid ends in
		// InvalidClassException.
		long version = input.readLong();
		readVersion((TeamReference)this,input,version,false,false);
	}

	protected void super_readExternal_TeamReference(ObjectInput input) 
		throws IOException,ClassNotFoundException 
	{
		super.readExternal(input);
	}


	/**
	 * Writes the persistent attributes through the superclass implementation.
	 *
	 * @param		persist PersistentStoreIfc
	 * @exception	SQLException
	 * @exception	DatastoreException
	**/
	public void writeExternal(PersistentStoreIfc persist) 
		throws SQLException, DatastoreException 
	{
		// This class adds no columns of its own to the persistent store. Identity and name do not
		// get written here.
		super.writeExternal(persist);
	}


	/**
	 * Reads the persistent attributes through the superclass implementation.
	 *
	 * @param		persist PersistentRetrieveIfc
	 * @exception	SQLException
	 * @exception	DatastoreException
	**/
	public void readExternal(PersistentRetrieveIfc persist) 
		throws SQLException, DatastoreException 
	{
		super.readExternal(persist);
	}


	/**
	 * readVersion passes declaredOnly in as superOnly, and true skips the superclass state. On PDS
	 * input, identity and name are not read and keep the values they already held.
	 */
	boolean readVersion6273535935738757412L(ObjectInput input, long serialVersionUID, boolean superOnly)
		throws IOException,ClassNotFoundException 
	{
		if( !superOnly )
			super.readExternal(input);
		if ( input instanceof PDSObjectInput )
			;
		else
		{
			identity = (String)input.readObject();
			name = (String)input.readObject();
		}
		return true;
	}

	public static final long EXTERNALIZATION_VERSION_UID = 6273535935738757412L;

	protected boolean readVersion(TeamReference thisObject, ObjectInput input, long uid, boolean superOnly, boolean declaredOnly)
		throws IOException, ClassNotFoundException {

		boolean readSuperOnly = superOnly;
		if( uid == EXTERNALIZATION_VERSION_UID )
			return readVersion6273535935738757412L(input,uid,declaredOnly);
		if( uid == EXTERNALIZATION_VERSION_UID )
			return ((TeamReference)this).readVersion6273535935738757412L(input,uid,declaredOnly);
		// No uid matched. readOldVersion throws InvalidClassException, so the PDS rewrite request
		// below is reached only if it returns.
		readSuperOnly = readOldVersion(input,uid,superOnly,declaredOnly);
		if (input instanceof PDSObjectInput) wt.fc.EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
		return readSuperOnly;
	}

	protected boolean super_readVersion_TeamReference(_TeamReference thisObject, ObjectInput input, long uid, boolean superOnly, boolean declaredOnly)
		throws IOException, ClassNotFoundException {
		return super.readVersion(thisObject,input,uid,superOnly,declaredOnly);
	}


	// readOldVersion(ObjectInput,...) - local version not compatible with stored version
	boolean readOldVersion(ObjectInput input, long uid, boolean superOnly, boolean declaredOnly)
		throws IOException, ClassNotFoundException {
		throw new InvalidClassException(CLASSNAME,"Local class not compatible: stream classdesc externalizationVersionUID="+uid+" local class externalizationVersionUID="+EXTERNALIZATION_VERSION_UID);
	}

}
