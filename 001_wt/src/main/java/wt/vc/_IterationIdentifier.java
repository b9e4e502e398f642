/*
 * Holds an iterationId string and a Series and moves them between Java object streams and named
 * columns. An object stream carries the version number, then iterationId, then series only when
 * the stream is not a PDS stream; readVersion checks the number and hands a matching stream to the
 * reader for that layout. The column path stores only iterationId under its own name, so series
 * does not survive a round trip through the columns.
 */
package wt.vc;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.fc.EvolvableHelper;
import wt.fc.ObjectMappable;
import wt.introspection.ClassInfo;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.pds.PDSObjectInput;
import wt.pds.PDSObjectOutput;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.series.Series;

/**
 * CLASSNAME names the IterationIdentifier subclass; it serves for introspection, the toString
 * result and version errors.
 */
public abstract class _IterationIdentifier
    implements
        ObjectMappable,
        Externalizable
{
    static final long serialVersionUID = 1;
    static final String RESOURCE = "wt.vc.vcResource";
    static final String CLASSNAME = IterationIdentifier.class.getName();
    public static final String ITERATION_ID = "iterationId";
    static int ITERATION_ID_UPPER_LIMIT = -1;
    String iterationId;

    public static final String SERIES = "series";
    Series series;
    public static final long EXTERNALIZATION_VERSION_UID = 4215211265623835657l;

    public String toString()
    {
        return getConceptualClassname();
    }

    public String getConceptualClassname()
    {
        return CLASSNAME;
    }

    public ClassInfo getClassInfo()
        throws WTIntrospectionException
    {
        return WTIntrospector.getClassInfo( getConceptualClassname() );
    }

    public void writeExternal( ObjectOutput output )
        throws IOException
    {
        // The version number goes first so the reader can pick a layout;
        // readVersion4215211265623835657L reads iterationId and then series back in this order.
        output.writeLong( EXTERNALIZATION_VERSION_UID );
        output.writeObject( iterationId );
        // series is left out of PDS streams
        if( !( output instanceof PDSObjectOutput ) )
            output.writeObject( series );
    }

    public void readExternal( ObjectInput input )
        throws IOException, ClassNotFoundException
    {
        long version = input.readLong();
        readVersion( (IterationIdentifier) this, input, version, false, false );
    }

    public void writeExternal( PersistentStoreIfc output )
        throws SQLException, DatastoreException
    {
        // Only iterationId is stored; readExternal(PersistentRetrieveIfc) reads it back under the
        // same key and leaves series untouched.
        output.setString( "iterationId", iterationId );
    }

    public void readExternal( PersistentRetrieveIfc input )
        throws SQLException, DatastoreException
    {
        iterationId = input.getString( "iterationId" );
    }

    boolean readVersion4215211265623835657L( ObjectInput input, long version,
        boolean output )
        throws IOException, ClassNotFoundException
    {
        this.iterationId = (String) input.readObject();
        // Follows the writer's condition, so PDS input is never asked for a value it does not
        // contain.
        if( ! ( input instanceof PDSObjectInput ) )
            this.series = (Series) input.readObject();
        return true;
    }

    // Dispatches on the externalization version found in the stream
    protected boolean readVersion( IterationIdentifier thisObj,
        ObjectInput input, long serialNumber, boolean v1, boolean newObject )
        throws IOException, ClassNotFoundException
    {
        boolean v2 = true;
        if( serialNumber == 4215211265623835657l )
            return readVersion4215211265623835657L( input, serialNumber,
                newObject );
        if( serialNumber == 4215211265623835657l )
            return ( (IterationIdentifier) this ).readVersion4215211265623835657L( input,
                serialNumber, newObject );
        // Any number other than the current one reaches readOldVersion, which here throws
        // InvalidClassException. For example, stream version 7 fails against local version
        // 4215211265623835657.
        if( serialNumber != EXTERNALIZATION_VERSION_UID )
        {
            v2 = readOldVersion( input, serialNumber, v1, newObject );
            if( input instanceof PDSObjectInput )
            {
                EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
            }
        }
        return v2;
    }

    boolean readOldVersion( ObjectInput input, long serialNumber, boolean v1,
        boolean newObject )
        throws IOException, ClassNotFoundException
    {
        throw new InvalidClassException(
            CLASSNAME,
            "Local class not compatible: stream classdesc externalizationVersionUID="
                + serialNumber
                + " local class externalizationVersionUID="
                + EXTERNALIZATION_VERSION_UID );
    }

}
