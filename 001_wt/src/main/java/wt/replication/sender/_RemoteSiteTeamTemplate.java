/*
 * Abstract persistable base holding two optional strings, name and domain, each checked against a
 * stored-length limit before its setter assigns it. The limits sit in static fields shared by all
 * instances; each is looked up from introspection on first use, with 200 as the fallback. Stream
 * externalization writes a version UID, then superclass state, then domain and name. readExternal
 * reads the UID and sends it to readVersion, which rejects any UID it does not know. The datastore
 * read and write methods move the same two fields by column name.
 */
package wt.replication.sender;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import wt.fc.WTObject;

abstract public class _RemoteSiteTeamTemplate extends WTObject implements Externalizable
{
    static final long serialVersionUID = 1;
    static final  String RESOURCE = "wt.replication.sender.senderResource";
    static final String CLASSNAME = RemoteSiteTeamTemplate.class.getName();
    public static final String NAME = "name";
    /**
     * Stored-length limit for name, cached across instances; -1 means it is not yet resolved, so
     * nameValidate fetches it on first use.
     */
    static int NAME_UPPER_LIMIT = -1;
    String name;
    public static final String DOMAIN = "domain";

    public String getName()
    {
        return name;
    }

    public void setName( String name ) throws wt.util.WTPropertyVetoException
    {
        // Validation runs before assignment so a rejected value is never stored, and the veto
        // event can still report the current value as the old one.
        nameValidate( name );
        this.name = name;
    }

    void nameValidate( String name ) throws wt.util.WTPropertyVetoException
    {
        // Any value below 1 starts a lookup, so a limit that resolves to 0 or less is fetched
        // again on every call.
        if ( NAME_UPPER_LIMIT < 1 )
        {
            try
            {
                NAME_UPPER_LIMIT = ( (Integer) wt.introspection.WTIntrospector.getClassInfo( CLASSNAME ).getPropertyDescriptor( "name" ).getValue( "UpperLimit" ) ).intValue();
            }
            catch ( wt.introspection.WTIntrospectionException e )
            {
                // When introspection fails, 200 is cached, so later calls skip the lookup.
                NAME_UPPER_LIMIT = 200;
            }
        }
        // A null name is always accepted; only non-null strings are checked against the limit.
        if ( ( name != null ) && ( !wt.fc.PersistenceHelper.checkStoredLength( ( name.toString() ), ( NAME_UPPER_LIMIT ), ( true ) ) ) )
        {
            // The reported maximum is the smaller of the limit and the database string size
            // divided by its maximum bytes per character, so it never exceeds what a column can
            // hold.
            throw new wt.util.WTPropertyVetoException( "wt.introspection.introspectionResource", "20", new Object[] { new wt.introspection.PropertyDisplayName( CLASSNAME, "name" ), String.valueOf( Math.min( ( NAME_UPPER_LIMIT ), ( wt.fc.PersistenceHelper.DB_MAX_SQL_STRING_SIZE / wt.fc.PersistenceHelper.DB_MAX_BYTES_PER_CHAR ) ) ) }, new java.beans.PropertyChangeEvent( this, "name", this.name, name ) );
        }
    }

    /**
     * Same lazy cached scheme as NAME_UPPER_LIMIT, resolved separately from the domain property
     * descriptor.
     */
    static int DOMAIN_UPPER_LIMIT = -1;
    String domain;

    public String getDomain()
    {
        return domain;
    }

    public void setDomain( String domain ) throws wt.util.WTPropertyVetoException
    {
        domainValidate( domain );
        this.domain = domain;
    }

    void domainValidate( String domain ) throws wt.util.WTPropertyVetoException
    {
        if ( DOMAIN_UPPER_LIMIT < 1 )
        {
            try
            {
                DOMAIN_UPPER_LIMIT = ( (Integer) wt.introspection.WTIntrospector.getClassInfo( CLASSNAME ).getPropertyDescriptor( "domain" ).getValue( "UpperLimit" ) ).intValue();
            }
            catch ( wt.introspection.WTIntrospectionException e )
            {
                DOMAIN_UPPER_LIMIT = 200;
            }
        }
        // Mirrors nameValidate: null passes, otherwise the length check uses DOMAIN_UPPER_LIMIT.
        if ( ( domain != null ) && ( !wt.fc.PersistenceHelper.checkStoredLength( ( domain.toString() ), ( DOMAIN_UPPER_LIMIT ), ( true ) ) ) )
        {
            throw new wt.util.WTPropertyVetoException( "wt.introspection.introspectionResource", "20", new Object[] { new wt.introspection.PropertyDisplayName( CLASSNAME, "domain" ), String.valueOf( Math.min( ( DOMAIN_UPPER_LIMIT ), ( wt.fc.PersistenceHelper.DB_MAX_SQL_STRING_SIZE / wt.fc.PersistenceHelper.DB_MAX_BYTES_PER_CHAR ) ) ) }, new java.beans.PropertyChangeEvent( this, "domain", this.domain, domain ) );
        }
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
        // Prefers the introspected display name; on lookup failure it falls back to the tail of
        // the conceptual class name taken at '.', so callers get a label instead of an exception.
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
     * Written first in each stream and compared in readVersion; a stream with any other value is
     * not read by the current-version reader.
     */
    public static final long EXTERNALIZATION_VERSION_UID = -753663539842734228L;

    public void writeExternal( ObjectOutput output ) throws IOException
    {
        // This order is the wire format: UID, superclass state, domain, then name.
        // readVersion_753663539842734228L reads in the same order, so reordering either side
        // shifts every later field.
        output.writeLong( EXTERNALIZATION_VERSION_UID );
        super.writeExternal( output );
        output.writeObject( domain );
        output.writeObject( name );
    }

    /**
     * Writes only the state of the superclass.
     */
    protected void super_writeExternal_RemoteSiteTeamTemplate( ObjectOutput output ) throws IOException
    {
        super.writeExternal( output );
    }

    public void readExternal( ObjectInput input ) throws IOException, ClassNotFoundException
    {
        // The leading UID must be consumed before dispatch; both flags are false, so the
        // superclass state is read from the stream too.
        long readVersion = input.readLong();
        readVersion( (RemoteSiteTeamTemplate) this, input, readVersion, false, false );
    }

    /**
     * Reads only the state of the superclass.
     */
    protected void super_readExternal_RemoteSiteTeamTemplate( ObjectInput input ) throws IOException, ClassNotFoundException
    {
        super.readExternal( input );
    }

    public void writeExternal( wt.pds.PersistentStoreIfc psi ) throws java.sql.SQLException, wt.pom.DatastoreException
    {
        super.writeExternal( psi );
        // Columns are keyed by the DOMAIN and NAME constants, so changing a constant changes the
        // column written and read.
        psi.setString( RemoteSiteTeamTemplate.DOMAIN, this.domain );
        psi.setString( RemoteSiteTeamTemplate.NAME, this.name );
    }

    public void readExternal( wt.pds.PersistentRetrieveIfc pri ) throws java.sql.SQLException, wt.pom.DatastoreException
    {
        super.readExternal( pri );
        this.domain = (String) pri.getString( RemoteSiteTeamTemplate.DOMAIN );
        this.name = (String) pri.getString( RemoteSiteTeamTemplate.NAME );
    }

    /**
     * Reads the fields of this externalization version; the superclass state
     * is read first unless that has already been done.
     */
    boolean readVersion_753663539842734228L( ObjectInput input, long version, boolean passedInSuperRead ) throws IOException, ClassNotFoundException
    {
        // Always true for this version; readVersion passes it to its caller unchanged.
        boolean needRewrite = true;
        if ( !passedInSuperRead )
            super.readExternal( input );
        domain = (String) input.readObject();
        name = (String) input.readObject();
        return needRewrite;
    }

    /**
     * Reads the stream according to the given externalization version.
     */
    protected boolean readVersion( RemoteSiteTeamTemplate __obj, ObjectInput input, long version, boolean passedInSuperRead, boolean passedInSuperReadVersion ) throws IOException, ClassNotFoundException
    {
        boolean needRewrite = true;
        // A match on the current UID reads the current layout; passedInSuperReadVersion tells that
        // reader whether superclass state was already consumed.
        if ( version == -753663539842734228L )
        {
            needRewrite = this.readVersion_753663539842734228L( input, version, passedInSuperReadVersion );
        }
        else if ( version == -753663539842734228L )
        {
            needRewrite = this.readVersion_753663539842734228L( input, version, passedInSuperReadVersion );
        }
        else
        {
            // Any other UID goes to readOldVersion, which throws in this class; if a reader
            // returns instead and the stream is a PDSObjectInput, a rewrite is requested through
            // EvolvableHelper.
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
    protected boolean super_readVersion_RemoteSiteTeamTemplate( _RemoteSiteTeamTemplate __obj, ObjectInput input, long version, boolean passedInSuperRead, boolean passedInSuperReadVersion ) throws IOException, ClassNotFoundException
    {
        return super.readVersion( __obj, input, version, passedInSuperRead, passedInSuperReadVersion );
    }

    boolean readOldVersion( ObjectInput input, long version, boolean passedInSuperRead, boolean passedInSuperReadVersion ) throws IOException, ClassNotFoundException
    {
        // Example: a stream carrying UID 5 gives the message ending "externalizationVersionUID=5
        // local class externalizationVersionUID=-753663539842734228".
        throw new java.io.InvalidClassException( CLASSNAME, "Local class not compatible: stream classdesc " + "externalizationVersionUID=" + version + " local class externalizationVersionUID=" + -753663539842734228L );
    }
}
