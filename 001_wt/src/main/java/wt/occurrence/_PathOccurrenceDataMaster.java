/*
 * Keeps a persistent master object that holds a series string and a PersistInfo and implements
 * Mastered directly rather than extending a link. setSeries runs seriesValidate first, which loads
 * the length limit from introspection on first use and vetoes strings too long to store. Stream
 * serialization writes the version long, then series, then thePersistInfo, and readVersion reads
 * the two objects back in that same order. The datastore overloads store and retrieve the same two
 * fields under the column names "series" and "thePersistInfo", without a version header.
 */
package wt.occurrence;

import wt.vc.Mastered;

public abstract class _PathOccurrenceDataMaster implements Mastered, java.io.Externalizable {
    static final long serialVersionUID = 1L;

    static final String RESOURCE = "wt.occurrence.occurrenceResource";

    /**
     * Names the concrete PathOccurrenceDataMaster; both the limit lookup and getClassInfo use it.
     */
    static final String CLASSNAME = PathOccurrenceDataMaster.class.getName();

    
    // The upper limit size of series. 
    static int SERIES_UPPER_LIMIT = -1 ; 
    
    
    
    String series;

    void seriesValidate(String seriesIn) throws wt.util.WTPropertyVetoException {
    // Any value below 1 triggers the lookup, so the introspector is asked once and the result is
    // cached for later calls.
    if (SERIES_UPPER_LIMIT  < 1){
    try {
    SERIES_UPPER_LIMIT = ((Integer)wt.introspection.WTIntrospector.getClassInfo(CLASSNAME).getPropertyDescriptor("series").getValue("UpperLimit")).intValue();
    } catch(wt.introspection.WTIntrospectionException e) {
    // If introspection fails, the limit becomes 200, and later calls keep that value because it is
    // no longer below 1.
    SERIES_UPPER_LIMIT =  200 ;  // just use default 
    }
    }

    // A null series skips the length check, so setSeries(null) is always accepted.
    if ( seriesIn != null ) {
       if ( ! wt.fc.PersistenceHelper.checkStoredLength (seriesIn.toString(), SERIES_UPPER_LIMIT ,true)) {
           // The limit shown in the message is the smaller of the introspected limit and
           // DB_MAX_SQL_STRING_SIZE divided by DB_MAX_BYTES_PER_CHAR; the event carries the
           // current series as the old value and seriesIn as the new one.
           throw new wt.util.WTPropertyVetoException("wt.introspection.introspectionResource", "20", new Object[] { new wt.introspection.PropertyDisplayName(CLASSNAME, "series"), String.valueOf(Math.min(SERIES_UPPER_LIMIT,  wt.fc.PersistenceHelper.DB_MAX_SQL_STRING_SIZE / wt.fc.PersistenceHelper. DB_MAX_BYTES_PER_CHAR))}, new java.beans.PropertyChangeEvent( this, "series", series, seriesIn));
       }
    }
    }

    public String getSeries() {
    return series;
    }

    public void setSeries(String seriesIn) throws wt.util.WTPropertyVetoException {
    // Validation runs before the assignment, so a vetoed value leaves series unchanged.
    seriesValidate(seriesIn);
    series = seriesIn;
    }
    public wt.fc.PersistInfo getPersistInfo() {

        return this.thePersistInfo;
    }

    public void setPersistInfo(wt.fc.PersistInfo info) {
        this.thePersistInfo = info;
    }

    public String toString() {
        // Returns the class name rather than the series, so two instances print identically.
        return this.getConceptualClassname();
    }

    public String getConceptualClassname() {
        return CLASSNAME;
    }

    public wt.introspection.ClassInfo getClassInfo() throws wt.introspection.WTIntrospectionException {
        return wt.introspection.WTIntrospector.getClassInfo(getConceptualClassname());
    }


    public String getType() {
        try {
            return this.getClassInfo().getDisplayName();
        } catch(wt.introspection.WTIntrospectionException _e) {
            return wt.util.WTStringUtilities.tail(this.getConceptualClassname() , '.');
        }
    }

    public boolean equals(Object obj) {
        // Equality and hashing both go through PersistenceHelper, which keeps equals and hashCode
        // consistent with each other.
        return wt.fc.PersistenceHelper.equals (this, obj);
    }

    public int hashCode() {
        return wt.fc.PersistenceHelper.hashCode(this);
    }

    public void writeExternal(java.io.ObjectOutput output) throws java.io.IOException {
        output.writeLong(EXTERNALIZATION_VERSION_UID);
        // readVersion_5795310297908580707L reads series and then thePersistInfo, so this write
        // order must match it.
        output.writeObject(this.series);
        output.writeObject(this.thePersistInfo);
    }

    public void readExternal(java.io.ObjectInput input) throws java.io.IOException, ClassNotFoundException {
        long version = input.readLong();

        readVersion((PathOccurrenceDataMaster)this, input, version, false, false);
    }

    public  void writeExternal( wt.pds.PersistentStoreIfc store) throws java.sql.SQLException, wt.pom.DatastoreException {
        // Uses the same field names that readExternal(PersistentRetrieveIfc) reads back.
        store.setString("series", this.series);
        store.writeObject("thePersistInfo", this.thePersistInfo, wt.fc.PersistInfo.class, true);
    }

    public  void readExternal( wt.pds.PersistentRetrieveIfc store) throws java.sql.SQLException, wt.pom.DatastoreException {
        this.series = store.getString("series");
        this.thePersistInfo = (wt.fc.PersistInfo)store.readObject("thePersistInfo", this.thePersistInfo, wt.fc.PersistInfo.class, true);
    }

    boolean readVersion_5795310297908580707L(java.io.ObjectInput input, long version, boolean passive) throws java.io.IOException, ClassNotFoundException {
        this.series = (java.lang.String)input.readObject();
        this.thePersistInfo = (wt.fc.PersistInfo)input.readObject();
        return true;
    }

    protected boolean readVersion(PathOccurrenceDataMaster other, java.io.ObjectInput input, long version, boolean passive, boolean _retrievalVersion) throws java.io.IOException, ClassNotFoundException {
        int argIndex0 = 1;

        final boolean currentVersion = version == EXTERNALIZATION_VERSION_UID;
        if ( currentVersion ) {
            return readVersion_5795310297908580707L(input, version, _retrievalVersion);
        }

       else if ( version == ((long ) -5795310297908580707L ))  {
            boolean readSuper = ( (PathOccurrenceDataMaster)this).readVersion_5795310297908580707L(input, version, _retrievalVersion);

        return readSuper;
        }
        else {
            boolean readSuper = readOldVersion(input, version, passive,_retrievalVersion);

            if ( input instanceof wt.pds.PDSObjectInput ) {
                //this implies that we are coming from DB
                wt.fc.EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
            }
            return readSuper;
        }
    }

    boolean readOldVersion(java.io.ObjectInput input, long version, boolean passive, boolean _retrievalVersion) throws java.io.IOException, ClassNotFoundException {
        throw new java.io.InvalidClassException(CLASSNAME,
            "Local class not compatible: " +
            "stream classdesc externalizationVersionUID=" + version +
            " local class externalizationVersionUID=" +EXTERNALIZATION_VERSION_UID);
    }

    /**
     * Starts as a fresh PersistInfo, so getPersistInfo is non-null on a new object until
     * setPersistInfo or a read replaces it.
     */
    wt.fc.PersistInfo thePersistInfo = new wt.fc.PersistInfo();
    /**
     * Written first by writeExternal and compared by readVersion to decide whether the stream can
     * be read.
     */
    public static final long EXTERNALIZATION_VERSION_UID = -5795310297908580707L;

}
