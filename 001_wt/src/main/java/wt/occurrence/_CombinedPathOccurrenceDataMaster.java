/*
 * Holds a series string and a PersistInfo for a Mastered object, and serializes both to streams
 * and to the datastore. setSeries checks the value's stored length before assigning it. The limit
 * comes from introspection on first use and is cached in a static field. On a stream, a version
 * long comes first, then series, then PersistInfo. readVersion accepts only the current version
 * and sends any other value to readOldVersion, which throws. Equality and hashing both go through
 * PersistenceHelper.
 */
package wt.occurrence;

import java.beans.PropertyChangeEvent;
import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.fc.EvolvableHelper;
import wt.fc.PersistInfo;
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
import wt.vc.Mastered;

public abstract class _CombinedPathOccurrenceDataMaster implements Mastered, Externalizable
{
   static final long serialVersionUID = 1;

   static final String RESOURCE = "wt.occurrence.occurrenceResource";
   static final String CLASSNAME = CombinedPathOccurrenceDataMaster.class.getName();
	/**
	 * Shared by all instances. Any value below 1 means not yet loaded, so seriesValidate looks it
	 * up again.
	 */
	static int SERIES_UPPER_LIMIT=-1; //lazily initialized below in validate method

	String series;
	/**
	* Get the value of series.
	* @return value of series.
	*/
	public String getSeries()
	{
		return series ;
	}

	/**
	* Set the value of series.
	* @param v  value to set into series.
	*/
	public void setSeries(String v) throws WTPropertyVetoException
	{
		// Validation runs before the assignment, so a vetoed value leaves series unchanged.
		seriesValidate( v ); //throws exception if invalid
		this.series = v;
	}

	void seriesValidate( String v ) throws WTPropertyVetoException
	{
		// Loads the limit from the "UpperLimit" value of the series property descriptor. If
		// introspection throws, 200 is used instead. The lookup happens even when v is null.
		if (SERIES_UPPER_LIMIT < 1) {
			try {
				ClassInfo classInfo = WTIntrospector.getClassInfo(CLASSNAME);
				SERIES_UPPER_LIMIT =  ((Integer)classInfo.getPropertyDescriptor("series").getValue("UpperLimit")).intValue();
			}
			catch (WTIntrospectionException oe) {
				SERIES_UPPER_LIMIT = 200;
			}
		}
		// A null series is not checked and is always accepted.
		if (v!=null)
		{
			String sval = v.toString();
			// The check is done by PersistenceHelper.checkStoredLength against the cached limit.
			boolean inLimit = PersistenceHelper.checkStoredLength(sval, SERIES_UPPER_LIMIT, true);
			if (!inLimit)
			{
				Object[] aobj = new Object[2];
				aobj[0] = new PropertyDisplayName(CLASSNAME, "series");
				// The reported limit is the smaller of SERIES_UPPER_LIMIT and
				// DB_MAX_SQL_STRING_SIZE/DB_MAX_BYTES_PER_CHAR. For example, with a limit of 200
				// and a quotient above 200, the message reports 200.
				aobj[1] = String.valueOf( Math.min( SERIES_UPPER_LIMIT,
                                       PersistenceHelper.DB_MAX_SQL_STRING_SIZE/
                                       PersistenceHelper.DB_MAX_BYTES_PER_CHAR) );
				// The veto event carries the old value this.series and the rejected value v.
				throw new WTPropertyVetoException( "wt.introspection.introspectionResource", "20", aobj,
					new PropertyChangeEvent( this, "series", this.series, v ));
			}
		}
	}

	/**
	 * Starts as a fresh PersistInfo, so getPersistInfo returns non-null until setPersistInfo is
	 * given null.
	 */
	PersistInfo thePersistInfo  = new PersistInfo( );
   public PersistInfo getPersistInfo() {
      return thePersistInfo;
   }
   public void setPersistInfo(PersistInfo persistInfo) {
      thePersistInfo = persistInfo;
   }

	public String toString() {
		// Returns the class name, not the series.
		return getConceptualClassname( );
	}
   public String getConceptualClassname() {
      return CLASSNAME;
   }
   public ClassInfo getClassInfo() throws WTIntrospectionException {
      return WTIntrospector.getClassInfo(getConceptualClassname());
    }
   public String getType() {
      try { return getClassInfo().getDisplayName(); } catch (WTIntrospectionException wte) {}
      String c = getConceptualClassname();
      return WTStringUtilities.tail(c, '.');
   }
   public boolean equals(Object other) {
      // equals and hashCode both delegate to PersistenceHelper, which keeps the equals/hashCode
      // pair consistent.
      return PersistenceHelper.equals(this, other);
   }
   public int hashCode() {
      return PersistenceHelper.hashCode(this);
   }

	public void writeExternal(ObjectOutput output) throws IOException
	{
		// Write order: version, series, PersistInfo. readVersion_5795310297908580707L must read
		// the same three in the same order.
		output.writeLong(EXTERNALIZATION_VERSION_UID);
		output.writeObject(series);
		output.writeObject(thePersistInfo);
	}

	public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException
	{
		long version = input.readLong();
		// With both flags false, the cast requires the object to be a
		// CombinedPathOccurrenceDataMaster.
		readVersion( (CombinedPathOccurrenceDataMaster)this, input, version, false, false );
	}

	// PDS methods.
	public void writeExternal(PersistentStoreIfc store)
		throws SQLException, DatastoreException
	{
		// The column keys "series" and "thePersistInfo" must match the keys used in the datastore
		// readExternal below.
		store.setString( "series", series );
		store.writeObject( "thePersistInfo", thePersistInfo, PersistInfo.class, true);
	}

	public void readExternal(PersistentRetrieveIfc retrieve)
		throws SQLException, DatastoreException
	{
		// Assigns the field directly, so values read from the datastore skip seriesValidate.
		series = retrieve.getString("series");
		thePersistInfo = (PersistInfo)retrieve.readObject( "thePersistInfo", thePersistInfo, PersistInfo.class, true );
	}

	/**
	 * Reads the fields in write order and returns true. skipSuper is unused because there is no
	 * superclass state to read.
	 */
	boolean readVersion_5795310297908580707L(ObjectInput input, long version1, boolean skipSuper)
		throws IOException, ClassNotFoundException
	{
		boolean flushGeneratedExternalizedVersion = true;
		series = (String)input.readObject();
		thePersistInfo = (PersistInfo)input.readObject( );
		return flushGeneratedExternalizedVersion;
	}

	protected boolean readVersion(CombinedPathOccurrenceDataMaster theCombinedPathOccurrenceDataMaster, ObjectInput input, long version1, boolean skipCheckOnly, boolean skipSuper)
      throws IOException, ClassNotFoundException
   {
      boolean flushGeneratedExternalizedVersion = false;
      if (version1 == EXTERNALIZATION_VERSION_UID)
		  return readVersion_5795310297908580707L( input, version1 , skipSuper );
		// Compares against the same literal as EXTERNALIZATION_VERSION_UID, so it accepts the same
		// value as the check above.
		if (version1 == -5795310297908580707l)
			return ((CombinedPathOccurrenceDataMaster)this).readVersion_5795310297908580707L( input, version1, skipSuper);
      flushGeneratedExternalizedVersion = readOldVersion( input, version1 , skipCheckOnly , skipSuper );
      // Runs only if readOldVersion returns normally. For PDS input it requests a rewrite of the
      // stored blob.
      if (input instanceof PDSObjectInput) {
			EvolvableHelper.requestRewriteOfEvolvedBlobbedObject( );
		}
      return flushGeneratedExternalizedVersion;
   }

	boolean readOldVersion(ObjectInput input, long version1, boolean skipCheckOnly, boolean skipSuper)
      throws IOException, ClassNotFoundException
   {
      // The exception includes both the stream's version and the local version.
      throw new InvalidClassException( CLASSNAME,
								"Local class not compatible: " +
								"stream classdesc externalizationVersionUID=" + version1 +
								" local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID );
   }
	/**
	 * Must equal the long written first by writeExternal. Any other value in a stream leads to
	 * InvalidClassException.
	 */
	public static final long EXTERNALIZATION_VERSION_UID = -5795310297908580707l;
}
