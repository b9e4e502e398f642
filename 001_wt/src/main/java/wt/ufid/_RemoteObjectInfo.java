/*
 * Records how a local Federatable object is known on a remote side: three long identifiers, each
 * starting at -1, and a required reference to the local object. It also holds the persistence info
 * that makes the record a Persistable. Every setter runs a validator before assigning, and only
 * the reference validator imposes rules. The record is written to Java object streams behind a
 * leading version number and to the persistent store by column name, and each path reads back in
 * the same fixed order it writes. Equality comes from the persistence helper.
 */
package wt.ufid;

import java.beans.PropertyChangeEvent;
import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.sql.SQLException;

import wt.fc.EvolvableHelper;
import wt.fc.ObjectReference;
import wt.fc.PersistInfo;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.introspection.ClassInfo;
import wt.introspection.PropertyDisplayName;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.pds.PDSObjectInput;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

public abstract  class _RemoteObjectInfo implements Persistable, Externalizable {

    static final long serialVersionUID = 1L;
    static final String RESOURCE = "wt.ufid.ufidResource";
    static final String CLASSNAME = RemoteObjectInfo.class.getName();

    public final static String BIRTH_ID = "birthId";
    /**
     * -1 stays until a setter or a read assigns a value; lastKnownId and remoteId use the same
     * default.
     */
    long birthId = -1L;


    /**
    * Gets the "BirthId" field of this object.
    **/
    public long getBirthId(){
        return birthId;
    }

    /**
    * Sets "BirthId" field of this object.
    **/
    public void setBirthId( long newValue )
        throws WTPropertyVetoException{
        birthIdValidate( newValue );
        birthId = newValue;
    }


    /**
     * Empty, so any long, negatives included, is accepted; the lastKnownId and remoteId validators
     * are empty too.
     */
    void birthIdValidate( long birthId)
       throws WTPropertyVetoException {
    }

    public final static String LAST_KNOWN_ID = "lastKnownId";
    long lastKnownId = -1L;


    /**
    * Gets the "LastKnownId" field of this object.
    **/
    public long getLastKnownId(){
        return lastKnownId;
    }

    /**
    * Sets "LastKnownId" field of this object.
    **/
    public void setLastKnownId( long newValue )
        throws WTPropertyVetoException{
        lastKnownIdValidate( newValue );
        lastKnownId = newValue;
    }


    void lastKnownIdValidate( long lastKnownId)
       throws WTPropertyVetoException {
    }

    public final static String REMOTE_ID = "remoteId";
    long remoteId = -1L;


    /**
    * Gets the "RemoteId" field of this object.
    **/
    public long getRemoteId(){
        return remoteId;
    }

    /**
    * Sets "RemoteId" field of this object.
    **/
    public void setRemoteId( long newValue )
        throws WTPropertyVetoException{
        remoteIdValidate( newValue );
        remoteId = newValue;
    }


    void remoteIdValidate( long remoteId)
       throws WTPropertyVetoException {
    }

    public final static String LOCAL_OBJECT = "localObject";

    public final static String LOCAL_OBJECT_REFERENCE = "localObjectReference";
    ObjectReference localObjectReference ;


    /**
    * Returns the object referenced by <B>localObject</B>, or null if
    * there is no reference.
    */
    public Federatable getLocalObject() {
         // A null reference yields null; otherwise the referenced object is fetched and cast to
         // Federatable.
         return ( localObjectReference == null ) ? null :(Federatable)( localObjectReference.getObject() );
    }

    /**
    * Returns the ObjectReference to the object referenced by <B>localObject</B>.
    */
    public ObjectReference getLocalObjectReference() {
         return localObjectReference;
    }


    /**
    * Sets <B>localObject</B> to a reference to the given object; null clears it.
    */
    public void setLocalObject( Federatable newReference )
        throws WTPropertyVetoException, WTException {
        // A null argument is passed on as a null reference, which localObjectReferenceValidate
        // vetoes, so the field cannot be emptied this way. A non-null object is wrapped by
        // ObjectReference.newObjectReference, which can throw WTException.
        setLocalObjectReference( (newReference == null) ? null : ObjectReference.newObjectReference( newReference ) );
    }

    /**
    * Validates and sets the ObjectReference for <B>localObject</B>.
    */
    public void setLocalObjectReference( ObjectReference newReference )
        throws WTPropertyVetoException{
        // Validation comes first, so a vetoed reference leaves the current one in place.
        localObjectReferenceValidate( newReference );
        localObjectReference = newReference;
    }

    /**
     * Makes two checks in order. A null reference, or one with no referenced class, is vetoed
     * under key 22. A reference whose class is neither Federatable nor a subtype of it is vetoed
     * under key 35. For example, a reference to a class that does not implement Federatable passes
     * the first check and fails the second.
     */
    void localObjectReferenceValidate(ObjectReference newReference)
        throws WTPropertyVetoException{
        // the reference is required and must point to a Federatable
        if ( newReference == null || newReference.getReferencedClass() == null ) {
                throw new WTPropertyVetoException("wt.introspection.introspectionResource", "22",
                    new Object[] {
                    new PropertyDisplayName( CLASSNAME, "localObjectReference" ),
        },
                    new PropertyChangeEvent( this, "localObjectReference", this.localObjectReference, newReference ) );
        }
                if ( newReference != null && newReference.getReferencedClass() != null && !Federatable.class.isAssignableFrom(newReference.getReferencedClass()) ) {
                throw new WTPropertyVetoException("wt.introspection.introspectionResource", "35",
                    new Object[] {
                    new PropertyDisplayName( CLASSNAME, "localObjectReference" ),
                    "ObjectReference"
        },
                    new PropertyChangeEvent( this, "localObjectReference", this.localObjectReference, newReference ) );
        }
    }


    /**
     * Created along with the instance, so persist info is present before the first store.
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
        // Prints the class name rather than any identifier.
        return getConceptualClassname();
    }
    /**
    * Returns the class name of receiver.
    **/
    public String getConceptualClassname() {
        return _RemoteObjectInfo.CLASSNAME;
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
            // When introspection fails, the fallback is the text after the last dot of the class
            // name, for example RemoteObjectInfo.
            return wt.util.WTStringUtilities.tail( getConceptualClassname(), '.' );
        }
    }

    /**
     * Both equals and hashCode delegate to the persistence helper, so they agree, and no field of
     * this class is compared here.
     */
    public boolean equals(Object other) {
        return PersistenceHelper.equals(this, other);
    }


    public int hashCode() {
        return PersistenceHelper.hashCode(this);
    }

    /**
     * After the version number the order is birthId, lastKnownId, localObjectReference, remoteId,
     * then the persist info. readVersion_7981822990312830787L reads in exactly this order, and a
     * mismatch would assign wrong values or end in a stream error.
     */
    public void writeExternal(java.io.ObjectOutput output) throws IOException {
        output.writeLong(_RemoteObjectInfo.EXTERNALIZATION_VERSION_UID);
        output.writeLong(this.birthId);
        output.writeLong(this.lastKnownId);
        output.writeObject(this.localObjectReference);
        output.writeLong(this.remoteId);
        java.lang.Object pObj = thePersistInfo;
        output.writeObject(pObj);
    }


    public void readExternal(java.io.ObjectInput input) throws IOException, ClassNotFoundException {
        long version = input.readLong();
        readVersion((RemoteObjectInfo)this, input, version, false, false );
    }


    public void writeExternal(wt.pds.PersistentStoreIfc store) throws SQLException, wt.pom.DatastoreException {
        // Each value is stored under its field name, and the reference and the persist info go
        // through writeObject with their declared class; readExternal(PersistentRetrieveIfc) reads
        // the same names back.
        store.setLong("birthId", birthId);
        store.setLong("lastKnownId", lastKnownId);
        store.writeObject( "localObjectReference", localObjectReference, ObjectReference.class, true);
        store.setLong("remoteId", remoteId);
        store.writeObject( "thePersistInfo", thePersistInfo, PersistInfo.class, true);
    }


    public void readExternal(wt.pds.PersistentRetrieveIfc retrieve) throws SQLException, wt.pom.DatastoreException {
        birthId = retrieve.getLong("birthId");
        lastKnownId = retrieve.getLong("lastKnownId");
        localObjectReference = (ObjectReference)retrieve.readObject( "localObjectReference", localObjectReference, ObjectReference.class, true);
        remoteId = retrieve.getLong("remoteId");
        thePersistInfo = (PersistInfo)retrieve.readObject( "thePersistInfo", thePersistInfo, PersistInfo.class, true);
    }


    /**
     * The caller has already consumed the version number. skipSuper is not consulted, as this
     * class extends no persistable superclass.
     */
    boolean readVersion_7981822990312830787L(java.io.ObjectInput input, long version, boolean skipSuper) throws IOException, ClassNotFoundException {
        birthId = input.readLong();
        lastKnownId = input.readLong();
        localObjectReference = (ObjectReference)input.readObject();
        remoteId = input.readLong();
        thePersistInfo = (PersistInfo)input.readObject();
        return true;
    }


    protected boolean readVersion( RemoteObjectInfo remoteObjectInfo, java.io.ObjectInput input, long version, boolean superRead, boolean skipSuper) throws IOException, ClassNotFoundException {
        // Only the current version number is read directly. Any other value falls to
        // readOldVersion, which in this class throws InvalidClassException, so the blob rewrite
        // request below runs only if an override returns.
        if( version == _RemoteObjectInfo.EXTERNALIZATION_VERSION_UID ) {

            return readVersion_7981822990312830787L(input, version, skipSuper);

        }
        if( version == _RemoteObjectInfo.EXTERNALIZATION_VERSION_UID ) {

            return ((RemoteObjectInfo)this).readVersion_7981822990312830787L(input, version, skipSuper);

        }

        boolean success = readOldVersion(input, version, superRead, skipSuper);

        // request a blob rewrite after reading an older version of this class
        if( input instanceof PDSObjectInput )
            EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();

        return success;

    }

    boolean readOldVersion(java.io.ObjectInput input, long version, boolean superRead, boolean skipSuper) throws IOException, ClassNotFoundException {
        // The message shows the stream's version beside -7981822990312830787, so a mismatch can be
        // read off directly.
        throw new InvalidClassException(CLASSNAME,"Local class not compatible: stream classdesc externalizationVersionUID="+version+" local class externalizationVersionUID="+ EXTERNALIZATION_VERSION_UID);
    }



    public static final long EXTERNALIZATION_VERSION_UID = -7981822990312830787L;
}
