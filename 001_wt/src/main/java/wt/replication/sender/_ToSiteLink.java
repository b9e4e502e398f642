/*
 * Abstract foreign-key link joining a Site as role A to a UnitSendRecord as role B. Its typed
 * getters and setters only cast or pass through to the inherited role accessors. The link adds no
 * fields of its own, so stream externalization writes a version UID followed by superclass state,
 * and the datastore methods simply delegate. On reading, readVersion accepts only its own UID and
 * sends any other to readOldVersion, which throws InvalidClassException.
 */
package wt.replication.sender;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import wt.fc.ForeignKeyLink;

abstract public class _ToSiteLink extends ForeignKeyLink implements Externalizable
{
    static final long serialVersionUID = 1;
    static final String RESOURCE = "wt.replication.sender.senderResource";
    static final String CLASSNAME = ToSiteLink.class.getName();
    /**
     * Role names for the two ends: the Site is role A and the UnitSendRecord is role B, matching
     * the getRoleAObject and getRoleBObject calls below.
     */
    public static final String SITE_ROLE = "theSite";
    public static final String UNIT_SEND_RECORD_ROLE = "theUnitSendRecord";

    public wt.intersvrcom.Site getSite()
    {
        // The cast throws ClassCastException if role A holds something other than a Site.
        return (wt.intersvrcom.Site) getRoleAObject();
    }

    public void setSite( wt.intersvrcom.Site newSite ) throws wt.util.WTPropertyVetoException
    {
        // No check happens here; the object is handed straight to the inherited role A setter.
        setRoleAObject( newSite );
    }

    public wt.replication.sender.UnitSendRecord getUnitSendRecord()
    {
        return (wt.replication.sender.UnitSendRecord) getRoleBObject();
    }

    public void setUnitSendRecord( wt.replication.sender.UnitSendRecord newUnitSendRecord ) throws wt.util.WTPropertyVetoException
    {
        setRoleBObject( newUnitSendRecord );
    }

    public String getConceptualClassname()
    {
        return CLASSNAME;
    }

    public wt.introspection.ClassInfo getClassInfo() throws wt.introspection.WTIntrospectionException
    {
        return wt.introspection.WTIntrospector.getClassInfo( getConceptualClassname() );
    }

    public String getType()
    {
        String displayName;
        try
        {
            displayName = getClassInfo().getDisplayName();
        }
        catch ( wt.introspection.WTIntrospectionException wte )
        {
            displayName = wt.util.WTStringUtilities.tail( getConceptualClassname(), '.' );
        }
        return displayName;
    }

    /**
     * Leads every stream written by writeExternal; readVersion accepts only this value.
     */
    public static final long EXTERNALIZATION_VERSION_UID = 2454203546147727912L;

    public void writeExternal( ObjectOutput output ) throws IOException
    {
        // The UID comes before the superclass state so readExternal can read it before
        // dispatching; no link-specific fields follow.
        output.writeLong( EXTERNALIZATION_VERSION_UID );
        super.writeExternal( output );
    }

    /**
     * Writes only the state of the superclass.
     */
    protected void super_writeExternal_ToSiteLink( ObjectOutput output ) throws IOException
    {
        super.writeExternal( output );
    }

    public void readExternal( ObjectInput input ) throws IOException, ClassNotFoundException
    {
        long readVersion = input.readLong();
        // Both flags are false, so the version reader also reads the superclass state from the
        // stream.
        readVersion( (ToSiteLink) this, input, readVersion, false, false );
    }

    /**
     * Reads only the state of the superclass.
     */
    protected void super_readExternal_ToSiteLink( ObjectInput input ) throws IOException, ClassNotFoundException
    {
        super.readExternal( input );
    }

    /**
     * Only inherited state is stored; this link writes no columns of its own.
     */
    public void writeExternal( wt.pds.PersistentStoreIfc psi ) throws java.sql.SQLException, wt.pom.DatastoreException
    {
        super.writeExternal( psi );
    }

    public void readExternal( wt.pds.PersistentRetrieveIfc pri ) throws java.sql.SQLException, wt.pom.DatastoreException
    {
        super.readExternal( pri );
    }

    /**
     * Reads this externalization version; the superclass state is read
     * unless that has already been done.
     */
    boolean readVersion2454203546147727912L( ObjectInput input, long version, boolean passedInSuperRead ) throws IOException, ClassNotFoundException
    {
        // Always returns true; the only decision here is whether the superclass read is still
        // pending.
        boolean needRewrite = true;
        if ( !passedInSuperRead )
            super.readExternal( input );
        return needRewrite;
    }

    /**
     * Reads the stream according to the given externalization version.
     */
    protected boolean readVersion( ToSiteLink __obj, ObjectInput input, long version, boolean passedInSuperRead, boolean passedInSuperReadVersion ) throws IOException, ClassNotFoundException
    {
        boolean needRewrite = true;
        if ( version == 2454203546147727912L )
        {
            needRewrite = this.readVersion2454203546147727912L( input, version, passedInSuperReadVersion );
        }
        else
        {
            // Unknown UIDs go to readOldVersion, which throws here; the PDSObjectInput rewrite
            // request is made only if that call returns.
            needRewrite = readOldVersion( input, version, passedInSuperRead, passedInSuperReadVersion );
            if ( input instanceof wt.pds.PDSObjectInput )
            {
                wt.fc.EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
            }
        }
        return needRewrite;
    }

    /**
     * Delegates version handling to the superclass.
     */
    protected boolean super_readVersion_ToSiteLink( _ToSiteLink __obj, ObjectInput input, long version, boolean passedInSuperRead, boolean passedInSuperReadVersion ) throws IOException, ClassNotFoundException
    {
        return super.readVersion( __obj, input, version, passedInSuperRead, passedInSuperReadVersion );
    }

    boolean readOldVersion( ObjectInput input, long version, boolean passedInSuperRead, boolean passedInSuperReadVersion ) throws IOException, ClassNotFoundException
    {
        // Example: a stream with UID 7 gives the message ending "externalizationVersionUID=7 local
        // class externalizationVersionUID=2454203546147727912".
        throw new java.io.InvalidClassException( CLASSNAME, "Local class not compatible: stream classdesc " + "externalizationVersionUID=" + version + " local class externalizationVersionUID=" + 2454203546147727912L );
    }
}
