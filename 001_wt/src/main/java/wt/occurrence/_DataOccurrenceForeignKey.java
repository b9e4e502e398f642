/*
 * Identifies a linked object by a class name string and a numeric dataID, acting as a QueryKey.
 * The stream form writes EXTERNALIZATION_VERSION_UID, then classname as an object, then dataID as
 * a long, and readVersion reads them back in that order. Any other leading version ends in
 * InvalidClassException from readOldVersion. The database form maps the two fields straight to the
 * "classname" and "dataID" columns, with no version value.
 */
package wt.occurrence;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.fc.EvolvableHelper;
import wt.fc.QueryKey;
import wt.introspection.ClassInfo;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.pds.PDSObjectInput;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;

public abstract class _DataOccurrenceForeignKey implements QueryKey,
        Externalizable {

	//
	// Constants for Resources
	//

	static final long serialVersionUID = 1;
	static final String RESOURCE = "wt.occurrence.occurrenceResource";
	static final String CLASSNAME = DataOccurrenceForeignKey.class.getName();

	
	/**
	 * This is the attribute name for the id of the linked object.
	 */
	public static final String DATA_ID = "dataID";

public long getDataID() {return dataID;}

public void setDataID ( long newidIn__ ) {

// Any long is accepted without checks, including 0 and negative values.
this.dataID = (long)newidIn__; 

}

	/**
	 * the dataID variable
	 */
	long dataID;

	

	//
	// Externalizable Version UIDs
	//
	public static final long EXTERNALIZATION_VERSION_UID = 8858790393131381187L;

	//
	// Attribute Accessors
	//

	/**
	 * Upper length limit for the classname attribute; -1 means no limit is set.
	 */
	static int CLASSNAME_UPPER_LIMIT = -1;

	/**
	 * the classname variable
	 */
	String classname;

	

	

	public String getClassname() {return classname;}

public void setClassname ( String newclassnameIn__ ) {

// Stores the given reference as is, with no null or length check.
this.classname = newclassnameIn__; 

}

	public String toString() {
		// Returns the fixed class name, not this key's classname or dataID, so different keys
		// print the same text.
		return getConceptualClassname();
	}

	//
	// Conceptual Class Accessors and Utils
	//
	public String getConceptualClassname() {
		return CLASSNAME;
	}

	public ClassInfo getClassInfo() throws WTIntrospectionException {
		return WTIntrospector.getClassInfo(getConceptualClassname());
	}

	//
	// Externalizable
	//
	public void writeExternal(ObjectOutput output) throws IOException {
		output.writeLong(EXTERNALIZATION_VERSION_UID);

		// classname is written as an object, and readVersion reads it back with readObject and a
		// String cast; the order is classname first, then dataID.
		output.writeObject(classname);

		output.writeLong(dataID);

	}

	public void readExternal(ObjectInput input) throws IOException,
			ClassNotFoundException {
		long version = input.readLong();
		readVersion((DataOccurrenceForeignKey) this, input, version, false,
				false);
	}

	public void writeExternal(PersistentStoreIfc pstore) throws SQLException,
			DatastoreException {

		// These column names must match the ones readExternal reads below; "dataID" is also the
		// value of DATA_ID.
		pstore.setString("classname", classname);

		pstore.setLong("dataID", dataID);

	}

	public void readExternal(PersistentRetrieveIfc pstore) throws SQLException,
			DatastoreException {

		classname = pstore.getString("classname");

		dataID = pstore.getLong("dataID");

	}

	boolean readVersion8858790393131381187L(ObjectInput input, long version,
			boolean recurse_super) throws IOException, ClassNotFoundException {

		// Reads in write order, the object first and then the long; swapping them would misread
		// the stream.
		classname = (String) input.readObject();

		dataID = input.readLong();

		return true;
	}

	/**
	 * Declared for Externalizable support.
	 * 
	 * @param dataoccurrenceforeignkey
	 * @param input
	 * @param version
	 * @param level
	 * @param recurse_super
	 * @exception IOException
	 *                Thrown by PDS
	 * @exception ClassNotFoundException
	 *                Thrown by PDS
	 */
	protected boolean readVersion(
			DataOccurrenceForeignKey dataoccurrenceforeignkey, ObjectInput input,
			long version, boolean level, boolean recurse_super)
			throws IOException, ClassNotFoundException {
		// Accepts only the version this class writes; any other value falls through to
		// readOldVersion.
		if (version == 8858790393131381187L) {
			return readVersion8858790393131381187L(input, version, recurse_super);
		}
		if (version == 8858790393131381187L) {
			return ((DataOccurrenceForeignKey) this).readVersion8858790393131381187L(input, version, recurse_super);
		}
		// readOldVersion always throws InvalidClassException here, so a stream beginning with 1
		// fails with a message naming 1 and the local version.
		boolean return_value = readOldVersion(input, version, level,
				recurse_super);

		if (input instanceof PDSObjectInput) {
			EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
		}

		return return_value;
	}

	boolean readOldVersion(ObjectInput input, long version, boolean level,
			boolean recurse_super) throws IOException, ClassNotFoundException {
		throw new InvalidClassException(CLASSNAME,
				"Local class not compatible: " + "stream classdesc "
						+ "externalizationVersionUID=" + version
						+ " local class externalizationVersionUID="
						+ EXTERNALIZATION_VERSION_UID);
	}
}
