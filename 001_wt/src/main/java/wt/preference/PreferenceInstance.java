/*
 * Holds one preference value as a persistent object: four scalar fields (the value text, the lock
 * flag, the comments and the level code) and four object references tying it to its definition,
 * client, container and user. Callers fill it through the setters, and the reference getters
 * resolve the referenced object when asked. It is serialized two ways: to a Java object stream,
 * prefixed by a version number that reading checks, and to the datastore, one column per field
 * named by the string constants. Each reader must take the fields in exactly the order its writer
 * puts them.
 */
package wt.preference;

import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.fc.ObjectReference;
import wt.fc.WTObject;
import wt.inf.container.WTContainer;
import wt.org.WTUser;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;

/**
 * One value of a preference definition for one client, set at one level. The instance type
 * tells the level: 2 site, 4 organization, 8 other container, 16 user. A locked value set at a
 * broader level cannot be overridden at a narrower one.
 */
public class PreferenceInstance extends WTObject {
	static final long serialVersionUID = 1;
	static final String CLASSNAME = PreferenceInstance.class.getName();
	/**
	 * Written first by writeExternal(ObjectOutput) and compared first by
	 * readExternal(ObjectInput); a stream carrying any other number is refused, so it has to
	 * change whenever the stream field list changes.
	 */
	public static final long EXTERNALIZATION_VERSION_UID = -2870512646208157411L;

	/**
	 * Column names used by both datastore methods; a field round-trips only because the same
	 * constant is used for writing and reading it.
	 */
	public static final String VALUE = "value";
	public static final String LOCKED = "locked";
	public static final String COMMENTS = "comments";
	public static final String INSTANCE_TYPE = "instanceType";
	public static final String THE_PREFERENCE_DEFINITION_REFERENCE = "thePreferenceDefinitionReference";
	public static final String CLIENT_REFERENCE = "clientReference";
	public static final String THE_WTCONTAINER_REFERENCE = "theWTContainerReference";
	public static final String THE_WTUSER_REFERENCE = "theWTUserReference";

	String value;
	/**
	 * Boxed, so it may be null as well as true or false, and it is written and read back as is.
	 */
	Boolean locked;
	String comments;
	/**
	 * Level code of the instance; boxed, so it may be null.
	 */
	Integer instanceType;
	ObjectReference preferenceDefinitionReference;
	ObjectReference clientReference;
	ObjectReference theWTContainerReference;
	ObjectReference theWTUserReference;

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public Boolean getLocked() {
		return locked;
	}

	public void setLocked(Boolean locked) {
		this.locked = locked;
	}

	public String getComments() {
		return comments;
	}

	public void setComments(String comments) {
		this.comments = comments;
	}

	public Integer getInstanceType() {
		return instanceType;
	}

	public void setInstanceType(Integer instanceType) {
		this.instanceType = instanceType;
	}

	/**
	 * Returns null when no definition reference is set; otherwise the referenced object is cast,
	 * so a reference to another kind of object fails with ClassCastException. The client,
	 * container and user getters below follow the same pattern.
	 */
	public PreferenceDefinition getPreferenceDefinition() {
		return (preferenceDefinitionReference == null) ? null : (PreferenceDefinition) preferenceDefinitionReference.getObject();
	}

	public ObjectReference getPreferenceDefinitionReference() {
		return preferenceDefinitionReference;
	}

	public void setPreferenceDefinitionReference(ObjectReference reference) {
		this.preferenceDefinitionReference = reference;
	}

	public PreferenceClient getClient() {
		return (clientReference == null) ? null : (PreferenceClient) clientReference.getObject();
	}

	public ObjectReference getClientReference() {
		return clientReference;
	}

	public void setClientReference(ObjectReference reference) {
		this.clientReference = reference;
	}

	public WTContainer getWTContainer() {
		return (theWTContainerReference == null) ? null : (WTContainer) theWTContainerReference.getObject();
	}

	public ObjectReference getWTContainerReference() {
		return theWTContainerReference;
	}

	public void setWTContainerReference(ObjectReference reference) {
		this.theWTContainerReference = reference;
	}

	public WTUser getWTUser() {
		return (theWTUserReference == null) ? null : (WTUser) theWTUserReference.getObject();
	}

	public ObjectReference getWTUserReference() {
		return theWTUserReference;
	}

	public void setWTUserReference(ObjectReference reference) {
		this.theWTUserReference = reference;
	}

	@Override
	public String getConceptualClassname() {
		return CLASSNAME;
	}

	@Override
	public void writeExternal(ObjectOutput output) throws IOException {
		// The version goes first so readExternal can reject an incompatible stream before it reads
		// any field; the superclass state follows, then the eight fields in the order readExternal
		// expects.
		output.writeLong(EXTERNALIZATION_VERSION_UID);
		super.writeExternal(output);
		output.writeObject(value);
		output.writeObject(locked);
		output.writeObject(comments);
		output.writeObject(instanceType);
		output.writeObject(preferenceDefinitionReference);
		output.writeObject(clientReference);
		output.writeObject(theWTContainerReference);
		output.writeObject(theWTUserReference);
	}

	@Override
	public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
		long version = input.readLong();
		// On a mismatch this throws InvalidClassException before any field is read, instead of
		// reading fields that are laid out differently.
		if (version != EXTERNALIZATION_VERSION_UID) {
			throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID=" + version
					+ " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
		}
		super.readExternal(input);
		value = (String) input.readObject();
		locked = (Boolean) input.readObject();
		comments = (String) input.readObject();
		instanceType = (Integer) input.readObject();
		preferenceDefinitionReference = (ObjectReference) input.readObject();
		clientReference = (ObjectReference) input.readObject();
		theWTContainerReference = (ObjectReference) input.readObject();
		theWTUserReference = (ObjectReference) input.readObject();
	}

	@Override
	public void writeExternal(PersistentStoreIfc store) throws SQLException, DatastoreException {
		// Superclass columns come first, then one column per field; the Boolean and Integer
		// setters take the boxed values as they are.
		super.writeExternal(store);
		store.setString(VALUE, value);
		store.setBooleanObject(LOCKED, locked);
		store.setString(COMMENTS, comments);
		store.setIntObject(INSTANCE_TYPE, instanceType);
		store.writeObject(THE_PREFERENCE_DEFINITION_REFERENCE, preferenceDefinitionReference, ObjectReference.class, true);
		store.writeObject(CLIENT_REFERENCE, clientReference, ObjectReference.class, true);
		store.writeObject(THE_WTCONTAINER_REFERENCE, theWTContainerReference, ObjectReference.class, true);
		store.writeObject(THE_WTUSER_REFERENCE, theWTUserReference, ObjectReference.class, true);
	}

	@Override
	public void readExternal(PersistentRetrieveIfc retrieve) throws SQLException, DatastoreException {
		super.readExternal(retrieve);
		value = retrieve.getString(VALUE);
		locked = retrieve.getBooleanObject(LOCKED);
		comments = retrieve.getString(COMMENTS);
		instanceType = retrieve.getIntObject(INSTANCE_TYPE);
		preferenceDefinitionReference = (ObjectReference) retrieve.readObject(THE_PREFERENCE_DEFINITION_REFERENCE, preferenceDefinitionReference, ObjectReference.class, true);
		clientReference = (ObjectReference) retrieve.readObject(CLIENT_REFERENCE, clientReference, ObjectReference.class, true);
		theWTContainerReference = (ObjectReference) retrieve.readObject(THE_WTCONTAINER_REFERENCE, theWTContainerReference, ObjectReference.class, true);
		theWTUserReference = (ObjectReference) retrieve.readObject(THE_WTUSER_REFERENCE, theWTUserReference, ObjectReference.class, true);
	}
}
