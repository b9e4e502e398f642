/*
 * Persistent preference category whose only own field is a reference to its parent category, so
 * categories link into a tree whose roots have no parent. That reference is added after the
 * superclass's data on both serialization paths: after a version number on a Java stream, and
 * under a named column through the persistence layer.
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
 * A category that groups preference definitions; categories form a tree.
 */
public class PreferenceCategory extends AbstractPreference {
	static final long serialVersionUID = 1;
	static final String CLASSNAME = PreferenceCategory.class.getName();

	public static final String PARENT_PREFERENCE_CATEGORY_REFERENCE = "parentPreferenceCategoryReference";
	public static final long EXTERNALIZATION_VERSION_UID = -6283517750384211042L;

	public String getConceptualClassname() {
		return CLASSNAME;
	}

	/**
	 * Package-visible, so other code in wt.preference can set it without going through the
	 * setters.
	 */
	ObjectReference parentPreferenceCategoryReference;

	/**
	 * Null for a top-level category.
	 */
	public PreferenceCategory getParentPreferenceCategory() {
		// Resolves through the reference's getObject() and casts the result to PreferenceCategory.
		return (parentPreferenceCategoryReference == null) ? null : (PreferenceCategory) parentPreferenceCategoryReference.getObject();
	}

	public ObjectReference getParentPreferenceCategoryReference() {
		return parentPreferenceCategoryReference;
	}

	public void setParentPreferenceCategory(PreferenceCategory parent) throws WTException {
		// A null parent clears the reference and makes this a top-level category; any other parent
		// is wrapped in a new ObjectReference.
		parentPreferenceCategoryReference = (parent == null) ? null : ObjectReference.newObjectReference(parent);
	}

	public void setParentPreferenceCategoryReference(ObjectReference reference) {
		parentPreferenceCategoryReference = reference;
	}

	@Override
	public void writeExternal(ObjectOutput output) throws IOException {
		// Writes the version first, then the superclass's data, then the parent reference;
		// readExternal checks the version and reads in the same order.
		output.writeLong(EXTERNALIZATION_VERSION_UID);
		super.writeExternal(output);
		output.writeObject(parentPreferenceCategoryReference);
	}

	@Override
	public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
		long version = input.readLong();
		if (version != EXTERNALIZATION_VERSION_UID) {
			// A stream with another externalization version is refused before any field is read,
			// and the message names both versions.
			throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID=" + version
					+ " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
		}
		super.readExternal(input);
		parentPreferenceCategoryReference = (ObjectReference) input.readObject();
	}

	@Override
	public void writeExternal(PersistentStoreIfc store) throws SQLException, DatastoreException {
		super.writeExternal(store);
		store.writeObject(PARENT_PREFERENCE_CATEGORY_REFERENCE, parentPreferenceCategoryReference, ObjectReference.class, true);
	}

	@Override
	public void readExternal(PersistentRetrieveIfc retrieve) throws SQLException, DatastoreException {
		super.readExternal(retrieve);
		parentPreferenceCategoryReference = (ObjectReference) retrieve.readObject(PARENT_PREFERENCE_CATEGORY_REFERENCE, parentPreferenceCategoryReference, ObjectReference.class, true);
	}
}
