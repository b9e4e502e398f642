/*
 * Holds a string identifier for a remote object, together with the persistence info that makes it
 * a Persistable. Both values move through two channels: Java object streams and the persistent
 * store. The setter checks the identifier's length against a limit that is resolved once and
 * cached in a static field. A stream read begins with a version number that selects the reader,
 * and equality comes from the persistence helper rather than from the identifier.
 */
package wt.ufid;

import java.beans.PropertyChangeEvent;
import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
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
import wt.util.WTPropertyVetoException;

public abstract  class _RemoteObjectId implements Persistable, Externalizable {

    static final long serialVersionUID = 1L;
    static final String RESOURCE = "wt.ufid.ufidResource";
    static final String CLASSNAME = RemoteObjectId.class.getName();

    public final static String REMOTE_OBJECT_ID = "remoteObjectId";
    /**
     * Shared by every instance. -1 marks the limit as not yet resolved, and any value below 1
     * makes the next validation resolve it again.
     */
    static int REMOTE_OBJECT_ID_UPPER_LIMIT = -1;

    String remoteObjectId ;

    public String getRemoteObjectId() {
        return remoteObjectId;
    }


    public void setRemoteObjectId(String remoteObjectId)
            throws WTPropertyVetoException {
        // Validation runs before assignment, so a vetoed value leaves the previous identifier in
        // place.
        remoteObjectIdValidate( remoteObjectId );
        this.remoteObjectId = remoteObjectId;
    }
    /**
     * A null identifier passes without a check. Otherwise the stored-length check uses the cached
     * limit. When it fails, the veto reports as the allowed maximum the smaller of that limit and
     * the datastore's string size divided by its bytes per character, and carries a change event
     * holding the old and the rejected value.
     */
    void remoteObjectIdValidate(String remoteObjectId)
      throws WTPropertyVetoException {
        // the upper limit is looked up once from introspection, falling back to 4000
        if ( REMOTE_OBJECT_ID_UPPER_LIMIT  <  1 ) {
                try {
                    REMOTE_OBJECT_ID_UPPER_LIMIT = ((java.lang.Integer)WTIntrospector.getClassInfo(CLASSNAME).getPropertyDescriptor("remoteObjectId").getValue("UpperLimit")).intValue();
                } catch ( wt.introspection.WTIntrospectionException intrEx ) {

                    REMOTE_OBJECT_ID_UPPER_LIMIT = 4000;
        }
        }
        if ( remoteObjectId != null && !PersistenceHelper.checkStoredLength(remoteObjectId.toString(),REMOTE_OBJECT_ID_UPPER_LIMIT, true) ) {
                throw new WTPropertyVetoException("wt.introspection.introspectionResource", "20",
                    new Object[] {
                    new PropertyDisplayName( CLASSNAME, "remoteObjectId" ),
                    String.valueOf( Math.min(REMOTE_OBJECT_ID_UPPER_LIMIT, PersistenceHelper.DB_MAX_SQL_STRING_SIZE / PersistenceHelper.DB_MAX_BYTES_PER_CHAR) )
        },
                    new PropertyChangeEvent( this, "remoteObjectId", this.remoteObjectId, remoteObjectId) );
        }
    }


    /**
     * Created along with the instance, so persistence info is present before the first store.
     */
    PersistInfo thePersistInfo = new PersistInfo();


    public void setPersistInfo(PersistInfo thePersistInfo){
        this.thePersistInfo = thePersistInfo;
    }


    public PersistInfo getPersistInfo(){
        return thePersistInfo;
    }

    /**
    * Returns a string representation of the receiver.
    *
    * @return A string representation of the receiver.
    */
    public String toString(){
        // Gives the class name, not the identifier, so different instances print alike.
        return getConceptualClassname();
    }
    /**
    * Returns the class name of receiver.
    **/
    public String getConceptualClassname() {
        return _RemoteObjectId.CLASSNAME;
    }

    /**
    * Returns an instance of class <code>wt.introspection.ClassInfo</code>
    * which describes the entire class of the receiver.
    **/
    public ClassInfo getClassInfo() throws WTIntrospectionException {
        return WTIntrospector.getClassInfo( getConceptualClassname() ) ;
    }

    /**
    * Return a String, that displays the localized (To primary server's
    * local) name of the receiver.
    *
    * @return A String which is a localized (To primary server's local)
    *                representation of receiver.
    */
    public String getType() {
        try {
            return getClassInfo().getDisplayName();
        } catch (WTIntrospectionException e) {
            // When introspection fails, the text after the last dot of the class name is used, for
            // example RemoteObjectId from wt.ufid.RemoteObjectId.
            return wt.util.WTStringUtilities.tail( getConceptualClassname(), '.' );
        }
    }

    /**
     * Equality and the hash both go to the persistence helper, so they agree with each other; this
     * class compares no field itself.
     */
    public boolean equals(Object other) {
        return PersistenceHelper.equals(this, other);
    }


    public int hashCode() {
        return PersistenceHelper.hashCode(this);
    }

    /**
     * The layout is the version number, then the identifier, then the persist info.
     * readVersion_7820583307414921937L reads the last two in this same order, so a change here
     * must be matched there and under a new version number.
     */
    public void writeExternal(java.io.ObjectOutput output) throws IOException {
        output.writeLong(_RemoteObjectId.EXTERNALIZATION_VERSION_UID);
        output.writeObject(this.remoteObjectId);
        java.lang.Object pObj = thePersistInfo;
        output.writeObject(pObj);
    }


    public void readExternal(java.io.ObjectInput input) throws IOException, ClassNotFoundException {
        long version = input.readLong();
        readVersion((RemoteObjectId)this, input, version, false, false );
    }


    public void writeExternal(wt.pds.PersistentStoreIfc store) throws SQLException, wt.pom.DatastoreException {
        // These column names must match those read back in readExternal(PersistentRetrieveIfc).
        store.setString("remoteObjectId", remoteObjectId);
        store.writeObject( "thePersistInfo", thePersistInfo, PersistInfo.class, true);
    }


    public void readExternal(wt.pds.PersistentRetrieveIfc retrieve) throws SQLException, wt.pom.DatastoreException {
        remoteObjectId = retrieve.getString("remoteObjectId");
        thePersistInfo = (PersistInfo)retrieve.readObject( "thePersistInfo", thePersistInfo, PersistInfo.class, true);
    }


    boolean readVersion_7820583307414921937L(java.io.ObjectInput input, long version, boolean skipSuper) throws IOException, ClassNotFoundException {
        remoteObjectId = (java.lang.String)input.readObject();
        thePersistInfo = (PersistInfo)input.readObject();
        return true;
    }


    protected boolean readVersion( RemoteObjectId remoteObjectId, java.io.ObjectInput input, long version, boolean superRead, boolean skipSuper) throws IOException, ClassNotFoundException {
        // Only the current version number has a reader. Any other value goes to readOldVersion,
        // which in this class throws InvalidClassException, so the blob rewrite request below runs
        // only if an override of readOldVersion returns.
        if( version == _RemoteObjectId.EXTERNALIZATION_VERSION_UID ) {

            return readVersion_7820583307414921937L(input, version, skipSuper);

        }

        boolean success = readOldVersion(input, version, superRead, skipSuper);

        // request a blob rewrite after reading an older version of this class
        if( input instanceof PDSObjectInput )
            EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();

        return success;

    }

    boolean readOldVersion(java.io.ObjectInput input, long version, boolean superRead, boolean skipSuper) throws IOException, ClassNotFoundException {
        // The message shows the stream's version beside -7820583307414921937, so a mismatch can be
        // read off directly.
        throw new InvalidClassException(CLASSNAME,"Local class not compatible: stream classdesc externalizationVersionUID="+version+" local class externalizationVersionUID="+ EXTERNALIZATION_VERSION_UID);
    }



    public static final long EXTERNALIZATION_VERSION_UID = -7820583307414921937L;
}
