/*
 * Persistent object holding one key, its string value, a locked flag and a reference to the
 * PreferenceInstance it belongs to. The fields are written and read in two ways: as a Java
 * externalized stream led by a version number that reading checks, and as named columns through
 * the persistence layer's store and retrieve interfaces. Both paths put the superclass's part
 * first, and each write method must list the fields in the same order as its matching read method.
 */
package wt.preference;

import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.fc.ObjectReference;
import wt.fc.WTObject;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

/**
 * One key and value of a multi-valued preference: the preference instance (whose value tells
 * that the preference is multi-valued) holds one of these per key of its map.
 */
public class MultiValuedPreferenceInstance extends WTObject {
	static final long serialVersionUID = 1;
	/**
	 * Returned by getConceptualClassname and named in the InvalidClassException raised by
	 * readExternal.
	 */
	static final String CLASSNAME = MultiValuedPreferenceInstance.class.getName();
	public static final long EXTERNALIZATION_VERSION_UID = 6204977346811207715L;

	/**
	 * Column names under which the persistent path stores and retrieves each field.
	 */
	public static final String VALUE_KEY = "valueKey";
	public static final String VALUE_VALUE = "valueValue";
	public static final String LOCKED = "locked";
	public static final String THE_PREFERENCE_INSTANCE_REFERENCE = "thePreferenceInstanceReference";

	String valueKey;
	String valueValue;
	Boolean locked;
	ObjectReference thePreferenceInstanceReference;

	/**
	 * Runs initialize() on the new object before returning it; the constructor alone skips that
	 * step.
	 */
	public static MultiValuedPreferenceInstance newMultiValuedPreferenceInstance() throws WTException {
		MultiValuedPreferenceInstance instance = new MultiValuedPreferenceInstance();
		instance.initialize();
		return instance;
	}

	public String getValueKey() {
		return valueKey;
	}

	public void setValueKey(String valueKey) throws WTPropertyVetoException {
		this.valueKey = valueKey;
	}

	public String getValueValue() {
		return valueValue;
	}

	public void setValueValue(String valueValue) throws WTPropertyVetoException {
		this.valueValue = valueValue;
	}

	public Boolean getLocked() {
		return locked;
	}

	public void setLocked(Boolean locked) throws WTPropertyVetoException {
		this.locked = locked;
	}

	public PreferenceInstance getPreferenceInstance() {
		// Resolves the reference through getObject() and casts the result; returns null when no
		// reference is set.
		return (thePreferenceInstanceReference == null) ? null : (PreferenceInstance) thePreferenceInstanceReference.getObject();
	}

	public ObjectReference getPreferenceInstanceReference() {
		return thePreferenceInstanceReference;
	}

	public void setPreferenceInstance(PreferenceInstance instance) throws WTException {
		// Wraps the instance in a new ObjectReference; passing null clears the link.
		thePreferenceInstanceReference = (instance == null) ? null : ObjectReference.newObjectReference(instance);
	}

	public void setPreferenceInstanceReference(ObjectReference reference) {
		thePreferenceInstanceReference = reference;
	}

	public String getConceptualClassname() {
		return CLASSNAME;
	}

	public String toString() {
		// Plain string concatenation: key "color" and value "red" give "color=red", and unset
		// fields print as "null".
		return valueKey + "=" + valueValue;
	}

	@Override
	public void writeExternal(ObjectOutput output) throws IOException {
		// The version is written before the superclass data, so readExternal can reject a stream
		// of another layout before reading anything else from it.
		output.writeLong(EXTERNALIZATION_VERSION_UID);
		super.writeExternal(output);
		output.writeObject(valueKey);
		output.writeObject(valueValue);
		output.writeObject(locked);
		output.writeObject(thePreferenceInstanceReference);
	}

	@Override
	public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
		long version = input.readLong();
		if (version != EXTERNALIZATION_VERSION_UID) {
			throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID=" + version
					+ " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
		}
		super.readExternal(input);
		// Reads back in the order writeExternal wrote: key, value, locked, reference. Changing the
		// order in one method requires the same change in the other.
		valueKey = (String) input.readObject();
		valueValue = (String) input.readObject();
		locked = (Boolean) input.readObject();
		thePreferenceInstanceReference = (ObjectReference) input.readObject();
	}

	@Override
	public void writeExternal(PersistentStoreIfc store) throws SQLException, DatastoreException {
		super.writeExternal(store);
		store.setString(VALUE_KEY, valueKey);
		store.setString(VALUE_VALUE, valueValue);
		store.setBooleanObject(LOCKED, locked);
		store.writeObject(THE_PREFERENCE_INSTANCE_REFERENCE, thePreferenceInstanceReference, ObjectReference.class, true);
	}

	@Override
	public void readExternal(PersistentRetrieveIfc retrieve) throws SQLException, DatastoreException {
		super.readExternal(retrieve);
		valueKey = retrieve.getString(VALUE_KEY);
		valueValue = retrieve.getString(VALUE_VALUE);
		locked = retrieve.getBooleanObject(LOCKED);
		thePreferenceInstanceReference = (ObjectReference) retrieve.readObject(THE_PREFERENCE_INSTANCE_REFERENCE, thePreferenceInstanceReference, ObjectReference.class, true);
	}
}
