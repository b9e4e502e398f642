package wt.part;

import wt.fc.EvolvableHelper;
import wt.pds.PDSObjectInput;

/**
 * This Class supports extensions.
 */
public abstract class _WTPartAlternateLinkTypeInfo
    implements wt.fc.ObjectMappable, java.io.Externalizable {

    /**
     * serialVersionUID stays 1, and EXTERNALIZATION_VERSION_UID is the value readVersion checks.
     */
    static final long serialVersionUID = 1;
    static final String RESOURCE = "wt.part.partResource";
    static final String CLASSNAME = WTPartAlternateLinkTypeInfo.class.getName();
    public static final long EXTERNALIZATION_VERSION_UID = 957977401221134810L;

    /**
     * @return String
     */
    public String toString() {
        // Every instance yields the same text, the conceptual class name, because the class holds
        // no fields.
        return getConceptualClassname();
    }

    /**
     * @return String
     */
    public String getConceptualClassname() {
        return CLASSNAME;
    }

    /**
     * @return ClassInfo
     */
    public wt.introspection.ClassInfo getClassInfo() throws wt.introspection.WTIntrospectionException {
        return wt.introspection.WTIntrospector.getClassInfo(
            getConceptualClassname());
    }

    /**
     * Writes the externalization version of this class to the specified
     * output.
     * @param output An ObjectOutput which receives the fields of this
     * object.
     * @throws IOException This exception should not be thrown be client
     * code.  It is part of the Externalizable interface.
     */
    public void writeExternal ( java.io.ObjectOutput output ) throws java.io.IOException {
        // Only the version marker is written, since there are no fields and no externalizable
        // superclass.
        output.writeLong(EXTERNALIZATION_VERSION_UID);
        return;
    }

    /**
     * Reads the externalization version from the specified input and
     * then the fields of this object for that version.
     * @param input An ObjectInput which sends the fields of this
     * object.
     * @throws IOException
     * @throws ClassNotFoundException
     */
    public void readExternal ( java.io.ObjectInput input )
            throws java.io.IOException, java.lang.ClassNotFoundException {
        long version = input.readLong();
        // Passing false for both flags makes reset false, although the current reader ignores it.
        readVersion((WTPartAlternateLinkTypeInfo) this, input, version, false, false);
        return;
    }

    /**
     * This class has no fields to write to the specified stream.
     * @param storeStream A PersistentStoreIfc which receives the fields
     * of this object.
     * @throws SQLException Subclasses throw this when errors occur.
     * @throws DatastoreException Subclassed throw this when persistence
     * errors occur.
     */
    public void writeExternal ( wt.pds.PersistentStoreIfc storeStream ) throws java.sql.SQLException, wt.pom.DatastoreException {
    }

    /**
     * This class has no fields to read from the specified stream.
     * @param retrieveStream A PersistentRetrieveIfc which provides the
     * information for this object.
     * @throws SQLException Subclasses throw this when errors occur.
     * @throws DatastoreException Subclassed throw this when persistence
     * errors occur.
     */
    public void readExternal ( wt.pds.PersistentRetrieveIfc retrieveStream )
            throws java.sql.SQLException, wt.pom.DatastoreException {
    }

    /**
     * @throws IOException
     * @throws ClassNotFoundException
     */
    boolean readVersion957977401221134810L (
            java.io.ObjectInput  input, long vers, boolean reset )
            throws java.io.IOException, java.lang.ClassNotFoundException {
        // Nothing follows the version marker, so reset is ignored and the read always succeeds.
        return true;

    }

    protected boolean readVersion ( WTPartAlternateLinkTypeInfo instance,
            java.io.ObjectInput  input, long vers, boolean reset,
            boolean forceRead ) throws java.io.IOException,
            java.lang.ClassNotFoundException {
        int unchangedValue = 1;
        // Any other version reaches readOldVersion, which here throws InvalidClassException. The
        // rewrite request runs only if an override returns.
        if (vers == EXTERNALIZATION_VERSION_UID)
          return readVersion957977401221134810L( input, vers, forceRead );
        // an old stream version is read and the object flagged for rewrite
        boolean ret = readOldVersion( input, vers, reset, forceRead );
        if (input instanceof PDSObjectInput) {
            EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
        }
        return ret;
    }

    boolean readOldVersion (
            java.io.ObjectInput  input, long vers, boolean reset,
            boolean forceRead ) throws java.io.IOException,
            java.lang.ClassNotFoundException {
        throw (new java.io.InvalidClassException(CLASSNAME,
            "Local class not compatible: stream classdesc externalizationVersionUID="
                + vers + " local class externalizationVersionUID="
                + EXTERNALIZATION_VERSION_UID));
    }

}
