/*
 * Holds one string value for a series and checks its stored length on assignment. The value moves
 * through two channels: an object stream, where a version UID precedes it, and the persistent
 * store, where it goes into the "value" column. readExternal reads the UID, and readVersion
 * accepts only the current one, reading the value back in the same order. Any other UID ends in an
 * InvalidClassException.
 */
package wt.series;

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

public abstract class _Series implements Cloneable, ObjectMappable, Externalizable {

	static final long	serialVersionUID	= 1L;
	static final String	RESOURCE			= "wt.series.seriesResource";
	static final String	CLASSNAME			= Series.class.getName();

	/**
	 * Property name constant for the <CODE>value</CODE> attribute.
	 **/
	public static final String	VALUE		= "value";
	/**
	 * Length limit cached across all instances; a value below 1 means it has not been loaded yet.
	 */
	static int					VALUE_UPPER_LIMIT	= -1;

	String	value;


	/**
	 * Getter for attribute: <CODE>value</CODE>
	 **/
	public String getValue() {
		return value;
	}

	/**
	 * Setter for attribute: <CODE>value</CODE>
	 **/
	protected void setValue(String value) throws WTPropertyVetoException {
		// Validation runs before assignment, so a rejected value leaves the old one in place.
		valueValidate(value);
		this.value = value;
	}

	/**
	 * attribute setter validation methods
	 **/
	void valueValidate(String value) throws WTPropertyVetoException {
		// The limit is looked up once from the introspected "UpperLimit" of the value property; if
		// introspection fails the code falls back to 60.
		if (VALUE_UPPER_LIMIT < 1) {
			try {
				VALUE_UPPER_LIMIT = (Integer) WTIntrospector.getClassInfo(CLASSNAME).getPropertyDescriptor(VALUE).getValue("UpperLimit");
			} catch ( WTIntrospectionException introspectionException ) {
				VALUE_UPPER_LIMIT = 60;
			}
		}
		// A null value skips the length check and is accepted. The error message reports the
		// smaller of the limit and the database string size divided by bytes per character; for
		// example, with a limit of 60 and a quotient of 1000 it shows 60.
		if (value != null && !PersistenceHelper.checkStoredLength(value.toString(), VALUE_UPPER_LIMIT, true)) {
			throw new WTPropertyVetoException("wt.introspection.introspectionResource", "20", new Object[] {new PropertyDisplayName(CLASSNAME, VALUE), String.valueOf(Math.min(VALUE_UPPER_LIMIT, PersistenceHelper.DB_MAX_SQL_STRING_SIZE / PersistenceHelper.DB_MAX_BYTES_PER_CHAR))}, new PropertyChangeEvent(this, VALUE, this.value, value));
		}
	}

	public String toString() {
		// Returns the conceptual class name for every instance, never the value.
		return (getConceptualClassname());
	}

	public String getConceptualClassname() {
		return CLASSNAME;
	}

	public ClassInfo getClassInfo() throws WTIntrospectionException {
		return WTIntrospector.getClassInfo(getConceptualClassname());
	}

	public void writeExternal(ObjectOutput output) throws IOException {
		// The UID is written before the value so a reader can check compatibility before touching
		// the data.
		output.writeLong(EXTERNALIZATION_VERSION_UID);
		output.writeObject(value);
	}

	public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
		// Reads the UID written first by writeExternal and hands it to readVersion as the version
		// to match.
		readVersion(((Series) (((Series) this))), input, input.readLong(), false, false);
	}

	public void writeExternal(PersistentStoreIfc pstore) throws SQLException, DatastoreException {
		// The VALUE constant is the column name, the same key readExternal reads back.
		pstore.setString(VALUE, value);
	}

	public void readExternal(PersistentRetrieveIfc retrieve) throws SQLException, DatastoreException {
		value = retrieve.getString(VALUE);
	}

	boolean readVersion_4274618656431536883L(ObjectInput input, long different, boolean dontDepthFirst) throws IOException, ClassNotFoundException {
		value = (String) input.readObject();
		return true;
	}

	boolean readOldVersion(ObjectInput input, long different, boolean dontDepthFirst, boolean nonPersistableHost) throws IOException, ClassNotFoundException {
		// Rejects every UID other than EXTERNALIZATION_VERSION_UID, naming both the stream and
		// local UIDs in the message.
		throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID=" + different + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
	}

	protected boolean readVersion(Series that, ObjectInput input, long different, boolean dontDepthFirst, boolean nonPersistableHost) throws IOException, ClassNotFoundException {
		boolean	rewriteBecauseOldVersion	= false;
		if (different == EXTERNALIZATION_VERSION_UID) {
			// The matching reader receives nonPersistableHost in its dontDepthFirst slot; it does
			// not use that flag and reads only the value.
			rewriteBecauseOldVersion = readVersion_4274618656431536883L(input, different, nonPersistableHost);
		} else if (different == EXTERNALIZATION_VERSION_UID) {
			rewriteBecauseOldVersion = ((Series) (((Series) this))).readVersion_4274618656431536883L(input, different, nonPersistableHost);
		} else {
			rewriteBecauseOldVersion = readOldVersion(input, different, dontDepthFirst, nonPersistableHost);
			if (input instanceof PDSObjectInput) {
				EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
			}
		}
		return rewriteBecauseOldVersion;
	}

	public static final long EXTERNALIZATION_VERSION_UID = -4274618656431536883L;

}
