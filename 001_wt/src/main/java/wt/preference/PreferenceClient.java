/*
 * Persistent preference client whose own field is a reference to its parent client, so clients
 * form a tree in which top-level clients have no parent. That reference is appended to the
 * superclass's data on both serialization paths: after a checked version number on a Java stream,
 * and under its own column through the persistence layer.
 */
package wt.preference;

import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.fc.ObjectReference;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTException;

/**
 * An application (client) that preferences are defined for. Clients form a tree: a client without a value of its own takes that of its parent.
 */
public class PreferenceClient extends AbstractPreference {
	static final long serialVersionUID = 1;
	static final String CLASSNAME = PreferenceClient.class.getName();

	public static final String PARENT_PREFERENCE_CLIENT_REFERENCE = "parentPreferenceClientReference";
	public static final long EXTERNALIZATION_VERSION_UID = 3185262409734418711L;

	public String getConceptualClassname() {
		return CLASSNAME;
	}

	/**
	 * Package-visible, so other code in wt.preference can reach it directly instead of through the
	 * accessors.
	 */
	ObjectReference parentPreferenceClientReference;

	/**
	 * Null for a top-level client.
	 */
	public PreferenceClient getParentPreferenceClient() {
		// Loads the parent through the reference's getObject() and casts it to PreferenceClient.
		return (parentPreferenceClientReference == null) ? null : (PreferenceClient) parentPreferenceClientReference.getObject();
	}

	public ObjectReference getParentPreferenceClientReference() {
		return parentPreferenceClientReference;
	}

	public void setParentPreferenceClient(PreferenceClient parent) throws WTException {
		// Passing null removes the parent link; otherwise the parent is wrapped in a fresh
		// ObjectReference.
		parentPreferenceClientReference = (parent == null) ? null : ObjectReference.newObjectReference(parent);
	}

	public void setParentPreferenceClientReference(ObjectReference reference) {
		parentPreferenceClientReference = reference;
	}

	@Override
	public void writeExternal(ObjectOutput output) throws IOException {
		// The version leads, ahead of the superclass's data and the parent reference, so that
		// readExternal can check it first.
		output.writeLong(EXTERNALIZATION_VERSION_UID);
		super.writeExternal(output);
		output.writeObject(parentPreferenceClientReference);
	}

	@Override
	public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
		long version = input.readLong();
		if (version != EXTERNALIZATION_VERSION_UID) {
			// Refuses a stream whose externalization version differs from this class's, before
			// reading the superclass part or the reference.
			throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID=" + version
					+ " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
		}
		super.readExternal(input);
		parentPreferenceClientReference = (ObjectReference) input.readObject();
	}

	@Override
	public void writeExternal(PersistentStoreIfc store) throws SQLException, DatastoreException {
		super.writeExternal(store);
		store.writeObject(PARENT_PREFERENCE_CLIENT_REFERENCE, parentPreferenceClientReference, ObjectReference.class, true);
	}

	@Override
	public void readExternal(PersistentRetrieveIfc retrieve) throws SQLException, DatastoreException {
		super.readExternal(retrieve);
		parentPreferenceClientReference = (ObjectReference) retrieve.readObject(PARENT_PREFERENCE_CLIENT_REFERENCE, parentPreferenceClientReference, ObjectReference.class, true);
	}
}
