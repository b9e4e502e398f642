/*
 * Carries the generated field, introspection and stream code that HarvardSeries inherits on top of
 * MultilevelSeries. The seriesName field travels only in plain Java streams: writeExternal and the
 * version reader both skip it for PDS streams, and the database store and retrieve methods defer
 * to the parent. readExternal reads the version UID first, and readVersion dispatches on it either
 * to the current reader or to readOldVersion, which refuses the stream.
 */
package wt.series;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.fc.EvolvableHelper;
import wt.introspection.ClassInfo;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.pds.PDSObjectInput;
import wt.pds.PDSObjectOutput;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;

public abstract class _HarvardSeries extends MultilevelSeries implements Externalizable {

	static final long	serialVersionUID	= 1L;
	static final String	RESOURCE			= "wt.series.seriesResource";
	/**
	 * Names the concrete HarvardSeries, so getConceptualClassname and getClassInfo report that
	 * class rather than this abstract base.
	 */
	static final String	CLASSNAME			= HarvardSeries.class.getName();

	/**
	 * Property name constant for the <CODE>seriesName</CODE> attribute.
	 **/
	public static final String	SERIES_NAME		= "seriesName";
	static int					SERIES_NAME_UPPER_LIMIT	= -1;

	/**
	 * No setter is declared here; in this class it is set only when a Java stream is read.
	 */
	String	seriesName;


	/**
	 * Getter for attribute: <CODE>seriesName</CODE>
	 **/
	public String getSeriesName() {
		return seriesName;
	}

	public String getConceptualClassname() {
		return CLASSNAME;
	}

	public ClassInfo getClassInfo() throws WTIntrospectionException {
		return WTIntrospector.getClassInfo(getConceptualClassname());
	}

	/**
	 * Writes this class's version UID, then the Series fields with their own UID, then seriesName;
	 * readVersion_7455387585645902984L must consume them in this same order. seriesName is left out
	 * of PDS streams.
	 */
	public void writeExternal(ObjectOutput output) throws IOException {
		output.writeLong(EXTERNALIZATION_VERSION_UID);
		super.writeExternal(output);
		// the series name is only written to non-PDS streams
		if (!(output instanceof PDSObjectOutput)) {
			output.writeObject(seriesName);
		}
	}

	/**
	 * Lets a subclass that overrides writeExternal still write just the parent's fields, without
	 * the UID and name added here.
	 */
	protected void super_writeExternal_HarvardSeries(ObjectOutput output) throws IOException {
		super.writeExternal(output);
	}

	public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
		// The long read first is the UID that writeExternal wrote first; false for both flags
		// makes the reader consume the parent fields before seriesName. The cast needs this object
		// to be a HarvardSeries.
		readVersion(((HarvardSeries) (((HarvardSeries) this))), input, input.readLong(), false, false);
	}

	protected void super_readExternal_HarvardSeries(ObjectInput input) throws IOException, ClassNotFoundException {
		super.readExternal(input);
	}

	public void writeExternal(PersistentStoreIfc pstore) throws SQLException, DatastoreException {
		super.writeExternal(pstore);
	}

	public void readExternal(PersistentRetrieveIfc retrieve) throws SQLException, DatastoreException {
		// The parent, MultilevelSeries, clears the cached level here, so getLevel recomputes it
		// from the restored value.
		super.readExternal(retrieve);
	}

	boolean readVersion_7455387585645902984L(ObjectInput input, long different, boolean dontDepthFirst) throws IOException, ClassNotFoundException {
		if (!dontDepthFirst) {
			super.readExternal(input);
		}
		// the series name is only present in non-PDS streams
		if (!(input instanceof PDSObjectInput)) {
			// Must stay after the parent read to match the write order.
			seriesName = (String) input.readObject();
		}
		return true;
	}

	boolean readOldVersion(ObjectInput input, long different, boolean dontDepthFirst, boolean nonPersistableHost) throws IOException, ClassNotFoundException {
		// Every UID but EXTERNALIZATION_VERSION_UID ends the read with this exception; no older
		// layout is decoded.
		throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID=" + different + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
	}

	protected boolean readVersion(HarvardSeries that, ObjectInput input, long different, boolean dontDepthFirst, boolean nonPersistableHost) throws IOException, ClassNotFoundException {
		boolean	rewriteBecauseOldVersion	= false;
		if (different == EXTERNALIZATION_VERSION_UID) {
			// The reader receives nonPersistableHost as its dontDepthFirst flag, so a caller that
			// wants to skip the parent read must set that argument.
			rewriteBecauseOldVersion = readVersion_7455387585645902984L(input, different, nonPersistableHost);
		} else {
			rewriteBecauseOldVersion = readOldVersion(input, different, dontDepthFirst, nonPersistableHost);
			if (input instanceof PDSObjectInput) {
				EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
			}
		}
		return rewriteBecauseOldVersion;
	}

	/**
	 * Exposes the parent's readVersion under a distinct name for subclasses.
	 */
	protected boolean super_readVersion_HarvardSeries(_HarvardSeries that, ObjectInput input, long different, boolean dontDepthFirst, boolean nonPersistableHost) throws IOException, ClassNotFoundException {
		return super.readVersion(that, input, different, dontDepthFirst, nonPersistableHost);
	}

	public static final long EXTERNALIZATION_VERSION_UID = -7455387585645902984L;

}
