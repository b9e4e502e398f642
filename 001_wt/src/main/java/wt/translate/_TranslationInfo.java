/*
 * Holds a single authoringLanguage string and checks each change through the setter. A change is
 * refused once the object is persistent, or when the value is longer than a stored-length limit.
 * That limit is read lazily from introspection metadata and cached in a static field. Two
 * persistence forms exist. Java externalization writes the version UID and then the string object,
 * and reading dispatches on that UID. Database store and retrieve use a single "authoringLanguage"
 * column with no version.
 */
package wt.translate;

import java.beans.PropertyChangeEvent;
import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.fc.EvolvableHelper;
import wt.fc.ObjectMappable;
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

public abstract class _TranslationInfo implements ObjectMappable, Externalizable {

	static final long serialVersionUID = 1L;
	static final String RESOURCE = "wt.translate.translateResource";
	static final String CLASSNAME = TranslationInfo.class.getName();
	public static final String AUTHORING_LANGUAGE = "authoringLanguage";
	/**
	 * Package-private; the readExternal methods assign it directly, without the setter's checks.
	 */
	String authoringLanguage;

	/**
	 * Below 1 means not loaded yet; the first validation fills it from introspection or sets it to
	 * 200.
	 */
	static int AUTHORING_LANGUAGE_UPPER_LIMIT = -1;

	public String getAuthoringLanguage() {
		return this.authoringLanguage;
	}

	/**
	 * Validation runs first, so on a veto the field keeps its old value.
	 */
	public void setAuthoringLanguage(String authoringLanguage) throws WTPropertyVetoException {
		authoringLanguageValidate(authoringLanguage);
		this.authoringLanguage = authoringLanguage;
	}

	void authoringLanguageValidate(String authoringLanguage) throws WTPropertyVetoException {
		// Any change to a persistent object is vetoed, even one to the same value.
		if (PersistenceHelper.isPersistent(this)) {
			throw new WTPropertyVetoException("wt.fc.fcResource", "36", new Object[] { new PropertyDisplayName("wt.translate.TranslationInfo", "authoringLanguage") },
				new PropertyChangeEvent(this, "authoringLanguage", this.authoringLanguage, authoringLanguage));
		}

		// Loaded once per JVM from the property's "UpperLimit" metadata; if that lookup throws
		// WTIntrospectionException the limit becomes 200.
		if (AUTHORING_LANGUAGE_UPPER_LIMIT < 1) {
			try {
				AUTHORING_LANGUAGE_UPPER_LIMIT = ((Integer) WTIntrospector.getClassInfo(CLASSNAME).getPropertyDescriptor("authoringLanguage").getValue("UpperLimit"))
					.intValue();
			} catch (WTIntrospectionException e) {
				// fall back to a default limit
				AUTHORING_LANGUAGE_UPPER_LIMIT = 200;
			}
		}

		// Null always passes. The reported limit is the smaller of the configured limit and
		// DB_MAX_SQL_STRING_SIZE / DB_MAX_BYTES_PER_CHAR, e.g. 200 against a computed 1000 reports
		// 200.
		if ((authoringLanguage != null)
				&& (!PersistenceHelper.checkStoredLength(authoringLanguage.toString(), AUTHORING_LANGUAGE_UPPER_LIMIT, true))) {
			throw new WTPropertyVetoException("wt.introspection.introspectionResource", "20",
				new Object[] {
						new PropertyDisplayName("wt.translate.TranslationInfo", "authoringLanguage"),
						String.valueOf(Math.min(AUTHORING_LANGUAGE_UPPER_LIMIT, PersistenceHelper.DB_MAX_SQL_STRING_SIZE / PersistenceHelper.DB_MAX_BYTES_PER_CHAR)) },
				new PropertyChangeEvent(this, "authoringLanguage", this.authoringLanguage, authoringLanguage));
		}
	}

	/**
	 * Yields the class name, not the language value.
	 */
	public String toString() {
		return getConceptualClassname();
	}

	public String getConceptualClassname() {
		return CLASSNAME;
	}

	public ClassInfo getClassInfo() throws WTIntrospectionException {
		return WTIntrospector.getClassInfo(getConceptualClassname());
	}

	public void writeExternal(ObjectOutput output) throws IOException {
		// Version first, then the string as an object, which is the order
		// readVersion1605487288307245555L expects.
		output.writeLong(1605487288307245555L);
		output.writeObject(this.authoringLanguage);

	}

	public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
		long version = input.readLong();
		readVersion((TranslationInfo) this, input, version, false, false);
	}

	public void writeExternal(PersistentStoreIfc store) throws SQLException, DatastoreException {
		// The column form carries no version and skips validation both when storing and when
		// retrieving.
		store.setString("authoringLanguage", this.authoringLanguage);

	}

	public void readExternal(PersistentRetrieveIfc retrieve) throws SQLException, DatastoreException {
		this.authoringLanguage = retrieve.getString("authoringLanguage");

	}

	boolean readVersion1605487288307245555L(ObjectInput input, long version, boolean superDone) throws IOException, ClassNotFoundException {
		// Reads an Object and casts it, so a non-String in the stream fails with
		// ClassCastException.
		this.authoringLanguage = ((String) input.readObject());

		return true;
	}

	protected boolean readVersion(TranslationInfo thisObject, ObjectInput input, long version, boolean passThrough, boolean superDone)
			throws IOException, ClassNotFoundException {
		// A match reads the current layout. Anything else goes to readOldVersion, and a rewrite of
		// the stored blob is requested only if that returns while reading from PDSObjectInput.
		if (version == 1605487288307245555L) {
			return readVersion1605487288307245555L(input, version, superDone);
		}
		boolean success = readOldVersion(input, version, passThrough, superDone);
		if ((input instanceof PDSObjectInput)) {
			EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
		}
		return success;
	}

	/**
	 * Here every version other than the current UID is rejected, with both UIDs named in the
	 * message.
	 */
	boolean readOldVersion(ObjectInput input, long version, boolean passThrough, boolean superDone) throws IOException, ClassNotFoundException {
		throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID=" + version
				+ " local class externalizationVersionUID=" + 1605487288307245555L);
	}

	public static final long EXTERNALIZATION_VERSION_UID = 1605487288307245555L;
}
