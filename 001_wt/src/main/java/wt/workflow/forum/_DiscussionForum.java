package wt.workflow.forum;

import java.beans.PropertyChangeEvent;
import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.fc.EvolvableHelper;
import wt.fc.PersistenceHelper;
import wt.introspection.ClassInfo;
import wt.introspection.PropertyDisplayName;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.pds.PDSObjectInput;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTPropertyVetoException;
import wt.util.WTStringUtilities;

/**
 * Persistent base for a discussion forum with a name, a description
 * and a closed flag.
 **/
 public abstract class _DiscussionForum
extends Discussion
 implements Forum,Externalizable
 {
	static final long serialVersionUID=1;

	/**
	 * RESOURCE - This is the name of the resource bundle where this object's properties are stored.
	 **/
	static final String RESOURCE = "wt.workflow.forum.forumResource";

	/**
	 * CLASSNAME - This is the name of this class. Defined to facilitate Introspection.
	 **/
	static final String CLASSNAME = DiscussionForum.class.getName ();

	/**
	 * CLOSED - This is the symbolic constant representing the property 'closed'.
	 * Added by Introspection.
	 **/
	public static final String CLOSED="closed";

	/**
	 *  Closed means not open.
	**/
	boolean closed;

	/**
	 * Get method for indicator of closed
	 */
	public boolean isClosed() {
		return closed;
	}

	/**
	 * Set method for indicator of closed
	**/
	public void setClosed(boolean v) throws WTPropertyVetoException {
		closedValidate(v);
		closed = v;
	}
	void closedValidate(boolean value) throws WTPropertyVetoException {}

	/**
	 * DESCRIPTION - This is the symbolic constant representing the property 'description'.
	 */
	public static final String DESCRIPTION = "description";
	/**
	 * DESCRIPTION_UPPER_LIMIT - This is the maximum length allowed for instances of this class.
	 * DESCRIPTION_UPPER_LIMIT is initialized to -1
	 **/
	static int DESCRIPTION_UPPER_LIMIT = -1;
	String description;

	/**
	 * Get method for String
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * Set method for String
	**/
	public void setDescription(String value) throws WTPropertyVetoException{
		descriptionValidate(value);
		description = value;
	}
	void descriptionValidate(String inValue) throws WTPropertyVetoException{
		// The limit is resolved lazily on first validation and cached in a static shared by all
		// instances. A value of -1 means not yet resolved.
		if (DESCRIPTION_UPPER_LIMIT < 1) {
			try {
				// Reads the UpperLimit value from the introspected property descriptor of
				// description.
				DESCRIPTION_UPPER_LIMIT = ((Integer)WTIntrospector.getClassInfo (CLASSNAME).getPropertyDescriptor (DESCRIPTION).getValue ("UpperLimit")).intValue ();
			}
			catch (WTIntrospectionException wtie) {
				// Falls back to 200 when introspection fails. Because 200 is at least 1, the
				// fallback is then kept and never looked up again.
				DESCRIPTION_UPPER_LIMIT = 200;
			}
		}
		// Null skips the length check, so the description may be cleared.
		if ((inValue != null) && (!PersistenceHelper.checkStoredLength(inValue.toString(),DESCRIPTION_UPPER_LIMIT,true))) {

			throw new WTPropertyVetoException("wt.introspection.introspectionResource",
					"20", 
					new Object[] {new PropertyDisplayName(CLASSNAME,"description"), 
							String.valueOf(Math.min(DESCRIPTION_UPPER_LIMIT,PersistenceHelper.DB_MAX_SQL_STRING_SIZE/PersistenceHelper.DB_MAX_BYTES_PER_CHAR))}, 
							new PropertyChangeEvent(this,"description",description,inValue));
		}
	}

	/**
	 * NAME - This is the symbolic constant representing the property 'name'.
	 * Added by Introspection.
	 **/
	public static final String NAME="name";

	/**
	 * NAME_UPPER_LIMIT - This is the maximum length allowed for instances of this class.
	 * NAME_UPPER_LIMIT is initialized to -1
	 **/
	static int NAME_UPPER_LIMIT = -1;
	String name;

	/**
	 * Get method for String
	 */
	public String getName() {
		return name;
	}

	/**
	 * Set method for String
	**/
	public void setName(String value) throws WTPropertyVetoException{
		nameValidate(value);
		name = value;
	}
	void nameValidate(String inValue) throws WTPropertyVetoException{
		// Same lazy lookup, caching and fallback of 200 as descriptionValidate, applied to name.
		if (NAME_UPPER_LIMIT < 1) {
			try {
				NAME_UPPER_LIMIT = ((Integer)WTIntrospector.getClassInfo (CLASSNAME).getPropertyDescriptor (NAME).getValue ("UpperLimit")).intValue ();
			}
			catch (WTIntrospectionException wtie) {
				NAME_UPPER_LIMIT = 200;
			}
		}
		// Null skips the check, so the name may be cleared.
		if ((inValue != null) && (!PersistenceHelper.checkStoredLength(inValue.toString(),NAME_UPPER_LIMIT,true))) {

			throw new WTPropertyVetoException("wt.introspection.introspectionResource",
					"20", 
					new Object[] {new PropertyDisplayName(CLASSNAME,"name"), 
							String.valueOf(Math.min(NAME_UPPER_LIMIT,PersistenceHelper.DB_MAX_SQL_STRING_SIZE/PersistenceHelper.DB_MAX_BYTES_PER_CHAR))}, 
							new PropertyChangeEvent(this,"name",name,inValue));
		}
	}

	/**
	 * Provides the name of the java class used to instantiate a persistent instance of this class.
	**/
	public String getConceptualClassname() {
		return CLASSNAME; 
	}

	/**
	 * Provides the ClassInfo for this class.
	**/
	public ClassInfo getClassInfo() throws WTIntrospectionException { 
		return WTIntrospector.getClassInfo(getConceptualClassname()); 
	}

	/**
	 * Provides a Localized display string for the class.
	**/
	public String getType() {
		try {
			return getClassInfo().getDisplayName(); 
		} catch (WTIntrospectionException e) { 
			return WTStringUtilities.tail(getConceptualClassname(), '.');
		}
	}
	/**
	 * Written first in every stream of this class and checked by readVersion. A new value is
	 * needed whenever the fields below or their order change.
	 */
	public static final long EXTERNALIZATION_VERSION_UID =2368250364495896718L;

	public void writeExternal(java.io.ObjectOutput output) throws IOException {
		// The UID precedes the Discussion data, which then carries its own UID.
		output.writeLong(EXTERNALIZATION_VERSION_UID);
		super.writeExternal(output);
		// The order closed, description, name must match readVersion2368250364495896718L.
		output.writeBoolean(closed);
		output.writeObject(description);
		output.writeObject(name);
	}

	protected void super_writeExternal_DiscussionForum (ObjectOutput output) throws IOException {
		super.writeExternal (output);
	}


	public void readExternal(java.io.ObjectInput input) throws IOException, ClassNotFoundException {
		long readExternalSerialVersionUID=input.readLong();
		readVersion((DiscussionForum)this, input, readExternalSerialVersionUID, false, false);
	}

	protected void super_readExternal_DiscussionForum(ObjectInput input) throws IOException, ClassNotFoundException {
		super.readExternal(input);
	}

	public void writeExternal(PersistentStoreIfc output)
	throws SQLException, DatastoreException {
		// Discussion columns are written first. Each of these values is keyed by column name.
		super.writeExternal(output);
		output.setBoolean("closed",closed);
		output.setString("description",description);
		output.setString("name",name);
	}

	public void readExternal(PersistentRetrieveIfc input)
	throws SQLException, DatastoreException {
		super.readExternal(input);
		closed = input.getBoolean("closed");
		description = input.getString("description");
		name = input.getString("name");
	}

	boolean readVersion2368250364495896718L(ObjectInput input, long readExternalSerialVersionUID, boolean withRecursion)
			throws IOException, ClassNotFoundException {
		// When false, the Discussion portion is read first, as writeExternal wrote it.
		if (!withRecursion) {
			super.readExternal(input);
		}
		closed = input.readBoolean();
		description = (String)input.readObject();
		name = (String)input.readObject();
		return true;
	}


	protected boolean readVersion(DiscussionForum instance, ObjectInput input, long readExternalSerialVersionUID, boolean withRecursion, boolean local)
			throws IOException, ClassNotFoundException {

		if (readExternalSerialVersionUID == EXTERNALIZATION_VERSION_UID) {
			// The local argument is passed on as withRecursion.
			return readVersion2368250364495896718L(input, readExternalSerialVersionUID, local);
		}
		if (readExternalSerialVersionUID == EXTERNALIZATION_VERSION_UID) {
			return ((DiscussionForum)this).readVersion2368250364495896718L(input, readExternalSerialVersionUID, local);
		}
		
		 // The UID is unrecognised. readOldVersion here always throws InvalidClassException, so
		 // the rewrite request runs only when an override returns normally.
		 boolean result = readOldVersion(input, readExternalSerialVersionUID, withRecursion, local);
		 if(input instanceof PDSObjectInput){
			  // For persistence-layer input, this requests that the blob be rewritten in the
			  // current layout.
			  EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
		}
		 return result;

	}

	protected boolean super_readVersion_DiscussionForum(_DiscussionForum instance, ObjectInput input, long readExternalSerialVersionUID, boolean withRecursion, boolean local)
			throws IOException, ClassNotFoundException {
		return super.readVersion(instance, input, readExternalSerialVersionUID, withRecursion, local);
	}

	boolean readOldVersion(ObjectInput input, long readExternalSerialVersionUID, boolean withRecursion, boolean local)
			throws IOException, ClassNotFoundException {


		throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID=" + readExternalSerialVersionUID + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
	}


 }
