package wt.ufid;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.sql.SQLException;

import wt.fc.EvolvableHelper;
import wt.introspection.ClassInfo;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.pds.PDSObjectInput;

/**
 * Link whose role A is the local Federatable object. The stream form is one version long followed
 * by whatever ForeignKeyLink writes; this class adds no fields of its own.
 */
public abstract  class _LocalObjectRemoteInfo extends wt.fc.ForeignKeyLink implements Externalizable {

    static final long serialVersionUID = 1L;
    static final String RESOURCE = "wt.ufid.ufidResource";
    static final String CLASSNAME = LocalObjectRemoteInfo.class.getName();

    public final static String LOCAL_OBJECT_ROLE = "localObject";

    public final static String REMOTE_INFO_ROLE = "remoteInfo";

    public static final long EXTERNALIZATION_VERSION_UID = 2454203546147727912L;

    /**
     * Casts role A to Federatable, so a role A object of any other type fails here with a
     * ClassCastException.
     */
    public Federatable getLocalObject(){
        return (Federatable)getRoleAObject();
    }


    public void setLocalObject(Federatable localObject) throws wt.util.WTPropertyVetoException{
        setRoleAObject( localObject );
    }


    /**
    * Returns the class name of receiver.
    **/
    public String getConceptualClassname() {
        return _LocalObjectRemoteInfo.CLASSNAME;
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
            return wt.util.WTStringUtilities.tail( getConceptualClassname(), '.' );
        }
    }

    public void writeExternal(java.io.ObjectOutput output) throws IOException {
        // The version has to come first, because readExternal reads it before anything else and
        // rejects any value other than this constant.
        output.writeLong(_LocalObjectRemoteInfo.EXTERNALIZATION_VERSION_UID);

        // writeExternal for: LocalObjectRemoteInfo, superclass: ForeignKeyLink
        super.writeExternal(output);

    }

    /* writeExternal for: LocalObjectRemoteInfo, superclass: ForeignKeyLink */
    protected void super_writeExternal_LocalObjectRemoteInfo(java.io.ObjectOutput output) throws IOException {
        super.writeExternal(output);
    }


    public void readExternal(java.io.ObjectInput input) throws IOException, ClassNotFoundException {
        long version = input.readLong();
        // Both flags are false, so the ForeignKeyLink state is read as well. The cast assumes
        // every instance is a LocalObjectRemoteInfo.
        readVersion((LocalObjectRemoteInfo)this, input, version, false, false );
    }

    /* readExternal for: LocalObjectRemoteInfo, superclass: ForeignKeyLink */
    protected void super_readExternal_LocalObjectRemoteInfo(java.io.ObjectInput input) throws IOException, ClassNotFoundException {
        super.readExternal(input);
    }


    /**
     * Database storage is left entirely to ForeignKeyLink and, unlike the stream form, carries no
     * version marker.
     */
    public void writeExternal(wt.pds.PersistentStoreIfc store) throws SQLException, wt.pom.DatastoreException {

        // writeExternal for: LocalObjectRemoteInfo, superclass: ForeignKeyLink
        super.writeExternal( store);

    }


    public void readExternal(wt.pds.PersistentRetrieveIfc retrieve) throws SQLException, wt.pom.DatastoreException {

        // readExternal for: LocalObjectRemoteInfo, superclass: ForeignKeyLink
        super.readExternal( retrieve);

    }


    /**
     * The caller has already consumed the version long. With skipSuper true nothing is read at
     * all, since all state lives in the superclass.
     */
    boolean readVersion2454203546147727912L(java.io.ObjectInput input, long version, boolean skipSuper) throws IOException, ClassNotFoundException {

        // readExternal for: LocalObjectRemoteInfo, superclass: ForeignKeyLink
        // caller must have read the version already
        if (!skipSuper)
            super.readExternal(input);

        return true;
    }

    protected boolean readVersion( LocalObjectRemoteInfo localObjectRemoteInfo, java.io.ObjectInput input, long version, boolean superRead, boolean skipSuper) throws IOException, ClassNotFoundException {
        if( version == _LocalObjectRemoteInfo.EXTERNALIZATION_VERSION_UID ) {

            return readVersion2454203546147727912L(input, version, skipSuper);

        }

        // As defined here readOldVersion always throws, so the rewrite request below runs only
        // when an override returns normally.
        boolean success = readOldVersion(input, version, superRead, skipSuper);

        // request a blob rewrite after reading an older version of this class
        if( input instanceof PDSObjectInput )
            EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();

        return success;

    }

    /* readVersion for: LocalObjectRemoteInfo, superclass: ForeignKeyLink */
    protected boolean super_readVersion_LocalObjectRemoteInfo( _LocalObjectRemoteInfo localObjectRemoteInfo, ObjectInput input, long version, boolean superRead, boolean skipSuper) throws IOException, ClassNotFoundException {
        return super.readVersion(localObjectRemoteInfo, input, version, superRead, skipSuper);
    }


    boolean readOldVersion(java.io.ObjectInput input, long version, boolean superRead, boolean skipSuper) throws IOException, ClassNotFoundException {
        // The message reports both the stream version and the local version.
        throw new InvalidClassException(CLASSNAME,"Local class not compatible: stream classdesc externalizationVersionUID="+version+" local class externalizationVersionUID="+ EXTERNALIZATION_VERSION_UID);
    }



}
