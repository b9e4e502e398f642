/*
 * Stores a persistable record that ties a unique series name and a value to a sort ID. Each of the
 * three strings must be non-blank and within a length limit, looked up once through introspection
 * with 200 as the fallback; setters validate before assigning. The record travels either through
 * an object stream, as a version UID followed by sortId, persist info, series name and value, or
 * through the persistent store under the property-name columns, and each reader must keep the
 * writer's order. Equality and hash codes come from PersistenceHelper rather than from the fields.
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
import wt.fc.PersistInfo;
import wt.fc.Persistable;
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

public abstract class _SeriesSortValue implements Persistable, Externalizable {

	static final long	serialVersionUID	= 1L;
	static final String	RESOURCE			= "wt.series.seriesResource";
	static final String	CLASSNAME			= SeriesSortValue.class.getName();

	/**
	 * Property name constant for the <CODE>uniqueSeriesName</CODE> attribute.
	 **/
	public static final String	UNIQUE_SERIES_NAME			= "uniqueSeriesName";
	/**
	 * Shared by all instances; below 1 means the limit has not been loaded yet.
	 */
	static int					UNIQUE_SERIES_NAME_UPPER_LIMIT	= -1;

	String	uniqueSeriesName;

	/**
	 * Property name constant for the <CODE>value</CODE> attribute.
	 **/
	public static final String	VALUE			= "value";
	static int					VALUE_UPPER_LIMIT	= -1;

	String	value;

	/**
	 * Property name constant for the <CODE>sortId</CODE> attribute.
	 **/
	public static final String	SORT_ID			= "sortId";
	static int					SORT_ID_UPPER_LIMIT	= -1;

	String	sortId;

	/**
	 * Each new instance starts with its own PersistInfo, so getPersistInfo returns a non-null
	 * object until setPersistInfo or a read replaces it.
	 */
	PersistInfo	thePersistInfo	= new PersistInfo();


	/**
	 * Getter for attribute: <CODE>uniqueSeriesName</CODE>
	 **/
	String getUniqueSeriesName() {
		return uniqueSeriesName;
	}

	/**
	 * Setter for attribute: <CODE>uniqueSeriesName</CODE>
	 **/
	void setUniqueSeriesName(String uniqueSeriesName) throws WTPropertyVetoException {
		// Validation comes first, so a rejected name leaves the old one in place.
		uniqueSeriesNameValidate(uniqueSeriesName);
		this.uniqueSeriesName = uniqueSeriesName;
	}

	/**
	 * attribute setter validation methods
	 **/
	void uniqueSeriesNameValidate(String uniqueSeriesName) throws WTPropertyVetoException {
		// Blank means empty after trim: "   " is rejected just like null or "".
		if ((uniqueSeriesName == null || uniqueSeriesName.trim().length() == 0)) {
			throw new WTPropertyVetoException("wt.fc.fcResource", "22", new Object[] {new PropertyDisplayName(CLASSNAME, UNIQUE_SERIES_NAME)}, new PropertyChangeEvent(this, UNIQUE_SERIES_NAME, this.uniqueSeriesName, uniqueSeriesName));
		}
		// The limit is loaded from the introspected "UpperLimit" of the property on first use and
		// reused afterwards; if introspection fails it is fixed at 200.
		if (UNIQUE_SERIES_NAME_UPPER_LIMIT < 1) {
			try {
				UNIQUE_SERIES_NAME_UPPER_LIMIT = (Integer) WTIntrospector.getClassInfo(CLASSNAME).getPropertyDescriptor(UNIQUE_SERIES_NAME).getValue("UpperLimit");
			} catch ( WTIntrospectionException introspectionException ) {
				UNIQUE_SERIES_NAME_UPPER_LIMIT = 200;
			}
		}
		if (uniqueSeriesName != null && !PersistenceHelper.checkStoredLength(uniqueSeriesName.toString(), UNIQUE_SERIES_NAME_UPPER_LIMIT, true)) {
			// The message shows the smaller of the limit and the database string size divided by
			// bytes per character, e.g. 200 when that quotient is 1000.
			throw new WTPropertyVetoException("wt.introspection.introspectionResource", "20", new Object[] {new PropertyDisplayName(CLASSNAME, UNIQUE_SERIES_NAME), String.valueOf(Math.min(UNIQUE_SERIES_NAME_UPPER_LIMIT, PersistenceHelper.DB_MAX_SQL_STRING_SIZE / PersistenceHelper.DB_MAX_BYTES_PER_CHAR))}, new PropertyChangeEvent(this, UNIQUE_SERIES_NAME, this.uniqueSeriesName, uniqueSeriesName));
		}
	}

	/**
	 * Getter for attribute: <CODE>value</CODE>
	 **/
	String getValue() {
		return value;
	}

	/**
	 * Setter for attribute: <CODE>value</CODE>
	 **/
	void setValue(String value) throws WTPropertyVetoException {
		valueValidate(value);
		this.value = value;
	}

	/**
	 * attribute setter validation methods
	 **/
	void valueValidate(String value) throws WTPropertyVetoException {
		// Same rule as for the series name: null, empty and whitespace-only values are vetoed with
		// the fcResource "22" message.
		if ((value == null || value.trim().length() == 0)) {
			throw new WTPropertyVetoException("wt.fc.fcResource", "22", new Object[] {new PropertyDisplayName(CLASSNAME, "value")}, new PropertyChangeEvent(this, "value", this.value, value));
		}
		// This limit is cached separately from the other two, though each falls back to 200.
		if (VALUE_UPPER_LIMIT < 1) {
			try {
				VALUE_UPPER_LIMIT = (Integer) WTIntrospector.getClassInfo(CLASSNAME).getPropertyDescriptor("value").getValue("UpperLimit");
			} catch ( WTIntrospectionException introspectionException ) {
				VALUE_UPPER_LIMIT = 200;
			}
		}
		if (value != null && !PersistenceHelper.checkStoredLength(value.toString(), VALUE_UPPER_LIMIT, true)) {
			throw new WTPropertyVetoException("wt.introspection.introspectionResource", "20", new Object[] {new PropertyDisplayName(CLASSNAME, "value"), String.valueOf(Math.min(VALUE_UPPER_LIMIT, PersistenceHelper.DB_MAX_SQL_STRING_SIZE / PersistenceHelper.DB_MAX_BYTES_PER_CHAR))}, new PropertyChangeEvent(this, "value", this.value, value));
		}
	}

	/**
	 * Getter for attribute: <CODE>sortId</CODE>
	 **/
	String getSortId() {
		return sortId;
	}

	/**
	 * Setter for attribute: <CODE>sortId</CODE>
	 **/
	void setSortId(String sortId) throws WTPropertyVetoException {
		sortIdValidate(sortId);
		this.sortId = sortId;
	}

	/**
	 * attribute setter validation methods
	 **/
	void sortIdValidate(String sortId) throws WTPropertyVetoException {
		// A sort ID must be non-blank as well, so all three fields are mandatory when set through
		// these setters.
		if ((sortId == null || sortId.trim().length() == 0)) {
			throw new WTPropertyVetoException("wt.fc.fcResource", "22", new Object[] {new PropertyDisplayName(CLASSNAME, SORT_ID)}, new PropertyChangeEvent(this, SORT_ID, this.sortId, sortId));
		}
		if (SORT_ID_UPPER_LIMIT < 1) {
			try {
				SORT_ID_UPPER_LIMIT = (Integer) WTIntrospector.getClassInfo(CLASSNAME).getPropertyDescriptor(SORT_ID).getValue("UpperLimit");
			} catch ( WTIntrospectionException introspectionException ) {
				SORT_ID_UPPER_LIMIT = 200;
			}
		}
		// Over-long sort IDs are vetoed with the same introspection message as the other two
		// fields.
		if (sortId != null && !PersistenceHelper.checkStoredLength(sortId.toString(), SORT_ID_UPPER_LIMIT, true)) {
			throw new WTPropertyVetoException("wt.introspection.introspectionResource", "20", new Object[] {new PropertyDisplayName(CLASSNAME, SORT_ID), String.valueOf(Math.min(SORT_ID_UPPER_LIMIT, PersistenceHelper.DB_MAX_SQL_STRING_SIZE / PersistenceHelper.DB_MAX_BYTES_PER_CHAR))}, new PropertyChangeEvent(this, SORT_ID, this.sortId, sortId));
		}
	}

	/**
	 * Getter for attribute: <CODE>persistInfo</CODE>
	 **/
	public PersistInfo getPersistInfo() {
		return thePersistInfo;
	}

	/**
	 * Setter for attribute: <CODE>persistInfo</CODE>
	 **/
	public void setPersistInfo(PersistInfo thePersistInfo) {
		// Stores the given object itself, so later changes to it show through this record.
		this.thePersistInfo = thePersistInfo;
	}

	public String toString() {
		// Returns only the conceptual class name, whatever the field values.
		return (getConceptualClassname());
	}

	public String getConceptualClassname() {
		return CLASSNAME;
	}

	public ClassInfo getClassInfo() throws WTIntrospectionException {
		return WTIntrospector.getClassInfo(getConceptualClassname());
	}

	/**
	 * Prefers the introspected display name; if introspection fails, the conceptual class name is
	 * passed to WTStringUtilities.tail with '.' instead.
	 */
	public String getType() {
		try {
			ClassInfo subclassInfo = getClassInfo();
			return subclassInfo.getDisplayName();
		} catch ( WTIntrospectionException wte ) {
			return WTStringUtilities.tail(getConceptualClassname(), '.');
		}
	}

	public boolean equals(Object that) {
		// Comparison is delegated entirely to PersistenceHelper, and hashCode delegates the same
		// way so the two stay consistent.
		return PersistenceHelper.equals(this, that);
	}

	public int hashCode() {
		return PersistenceHelper.hashCode(this);
	}

	public void writeExternal(ObjectOutput output) throws IOException {
		// The UID is written first, then the fields in alphabetical order;
		// readVersion3571066637927609455L reads them back in exactly this order.
		output.writeLong(EXTERNALIZATION_VERSION_UID);
		output.writeObject(sortId);
		output.writeObject(thePersistInfo);
		output.writeObject(uniqueSeriesName);
		output.writeObject(value);
	}

	public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
		// The long read here is the UID from writeExternal; readVersion picks the reader from it.
		readVersion(((SeriesSortValue) (((SeriesSortValue) this))), input, input.readLong(), false, false);
	}

	public void writeExternal(PersistentStoreIfc pstore) throws SQLException, DatastoreException {
		pstore.setString(SORT_ID, sortId);
		// Persist info is stored as a nested object under "thePersistInfo", the key readExternal
		// reads back.
		pstore.writeObject("thePersistInfo", thePersistInfo, PersistInfo.class, true);
		pstore.setString(UNIQUE_SERIES_NAME, uniqueSeriesName);
		pstore.setString(VALUE, value);
	}

	public void readExternal(PersistentRetrieveIfc retrieve) throws SQLException, DatastoreException {
		sortId = retrieve.getString(SORT_ID);
		thePersistInfo = (PersistInfo) retrieve.readObject("thePersistInfo", thePersistInfo, PersistInfo.class, true);
		uniqueSeriesName = retrieve.getString(UNIQUE_SERIES_NAME);
		value = retrieve.getString(VALUE);
	}

	boolean readVersion3571066637927609455L(ObjectInput input, long different, boolean dontDepthFirst) throws IOException, ClassNotFoundException {
		// Fields must be read in the order writeExternal wrote them; the stream carries no names,
		// so any reordering would put values in the wrong fields.
		sortId = (String) input.readObject();
		thePersistInfo = (PersistInfo) input.readObject();
		uniqueSeriesName = (String) input.readObject();
		value = (String) input.readObject();
		return true;
	}

	boolean readOldVersion(ObjectInput input, long different, boolean dontDepthFirst, boolean nonPersistableHost) throws IOException, ClassNotFoundException {
		// Any other UID is rejected with an InvalidClassException naming the stream's and the
		// local UID.
		throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID=" + different + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
	}

	protected boolean readVersion(SeriesSortValue that, ObjectInput input, long different, boolean dontDepthFirst, boolean nonPersistableHost) throws IOException, ClassNotFoundException {
		boolean	rewriteBecauseOldVersion	= false;
		// Only the current UID, 3571066637927609455, takes the normal path, and that reader
		// returns true after filling all four fields.
		if (different == EXTERNALIZATION_VERSION_UID) {
			rewriteBecauseOldVersion = readVersion3571066637927609455L(input, different, nonPersistableHost);
		} else {
			rewriteBecauseOldVersion = readOldVersion(input, different, dontDepthFirst, nonPersistableHost);
			if (input instanceof PDSObjectInput) {
				EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
			}
		}
		return rewriteBecauseOldVersion;
	}

	public static final long EXTERNALIZATION_VERSION_UID = 3571066637927609455L;

}
