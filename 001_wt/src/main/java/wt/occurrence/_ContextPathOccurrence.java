/*
 * Links a PathOccurrenceMasterContext as role A to a PathOccurrence as role B on top of
 * ForeignKeyLink, with typed accessors that cast the generic role objects. On Java streams a
 * version UID goes in front of ForeignKeyLink's data, and reading checks it before ForeignKeyLink
 * reads the rest. The persistent-store path is passed straight to ForeignKeyLink. The super_*
 * methods let subclasses that override these methods still reach the ForeignKeyLink versions.
 */
package wt.occurrence;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.fc.EvolvableHelper;
import wt.fc.ForeignKeyLink;
import wt.introspection.ClassInfo;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.pds.PDSObjectInput;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTPropertyVetoException;
import wt.util.WTStringUtilities;

public abstract class _ContextPathOccurrence
extends ForeignKeyLink
implements Externalizable
{
    static final long serialVersionUID = 1;
    static final String RESOURCE = "wt.occurrence.occurrenceResource";
    static final String CLASSNAME = ContextPathOccurrence.class.getName();
    /**
     * Role names for the ends of the link: role A holds the master context and role B the path
     * occurrence.
     */
    public static final String CONTEXT_ROLE = "context";
    public static final String PATH_OCCURRENCE_ROLE = "pathOccurrence";

    public PathOccurrenceMasterContext getContext()
    {
        // The cast throws ClassCastException if role A holds something other than a
        // PathOccurrenceMasterContext.
        return (PathOccurrenceMasterContext)getRoleAObject();
    }

    public void setContext(PathOccurrenceMasterContext context)
    throws WTPropertyVetoException
    {
        setRoleAObject(context);
    }

    public PathOccurrence getPathOccurrence()
    {
        // The cast throws ClassCastException if role B holds something other than a
        // PathOccurrence.
        return (PathOccurrence)getRoleBObject();
    }

    public void setPathOccurrence(PathOccurrence pathOccurrence)
    throws WTPropertyVetoException
    {
        setRoleBObject(pathOccurrence);
    }

    public String getConceptualClassname()
    {
        return CLASSNAME;
    }

    public ClassInfo getClassInfo()
    throws WTIntrospectionException
    {
        return WTIntrospector.getClassInfo(getConceptualClassname());
    }

    public String getType()
    {
        try
        {
            return getClassInfo().getDisplayName();
        }
        catch (WTIntrospectionException e)
        {
        }
        return WTStringUtilities.tail(getConceptualClassname(), '.');
    }


    
    
    
    /**
     * Written before the superclass data on Java streams and checked on read; the class has no
     * fields of its own.
     */
    public static final long EXTERNALIZATION_VERSION_UID = 2454203546147727912L;

    public void writeExternal(ObjectOutput output)
    throws IOException
    {
        output.writeLong(EXTERNALIZATION_VERSION_UID);
        // The UID must go first, because readExternal reads it before handing the stream to the
        // superclass.
        super.writeExternal( output );
    }

    protected void super_writeExternal_ContextPathOccurrence(ObjectOutput output)
    throws IOException
    {
        super.writeExternal( output );
    }

    public void readExternal(ObjectInput input)
    throws IOException, ClassNotFoundException 
    {
        long serialVersionID = input.readLong();
        // Both flags start false because this is the outermost call.
        readVersion( (ContextPathOccurrence)this, input, serialVersionID, false, false );
    }

    protected void super_readExternal_ContextPathOccurrence(ObjectInput input)
    throws IOException, ClassNotFoundException
    {
        super.readExternal( input );
    }
    
    /**
     * The store form has no version prefix; ForeignKeyLink writes everything.
     */
    public void writeExternal(PersistentStoreIfc output)
    throws SQLException,DatastoreException 
    {
        super.writeExternal( output );
    }
    
    public void readExternal(PersistentRetrieveIfc input)
    throws SQLException,DatastoreException 
    {
        super.readExternal( input );
    }
    

    /**
     * The current layout is only ForeignKeyLink's data, so the superclass reads it unless the flag
     * says that is done.
     */
    boolean readVersion2454203546147727912L( ObjectInput input, long serialVersionID, boolean superCalled )
    throws IOException, ClassNotFoundException
    {
        if ( ! superCalled )
        {
            super.readExternal(input);
        }
        return true;
    }
    
    protected boolean readVersion( ContextPathOccurrence myInstance, 
                                   ObjectInput input, long readEVUID, boolean superCalled, boolean overRide)
    throws IOException, ClassNotFoundException
    {
        if ( readEVUID == EXTERNALIZATION_VERSION_UID ) 
        {
            // The overRide argument fills the superCalled slot; from readExternal it is false, so
            // the superclass fields are read.
            return readVersion2454203546147727912L(input, readEVUID, overRide);
        }
        else
        {
            
            
            
            
            // readOldVersion throws here, so the rewrite request below runs only when a subclass
            // override returns normally.
            boolean flag = readOldVersion(input, readEVUID, superCalled, overRide);
            if ( input instanceof PDSObjectInput)
            {
                EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
            }
            return flag;
        }
    }

    protected boolean super_readVersion_ContextPathOccurrence( _ContextPathOccurrence myInstance,
                                   ObjectInput input, long readEVUID, boolean superCalled, boolean overRide)
    throws IOException, ClassNotFoundException
    {
        // Exposes ForeignKeyLink's readVersion to subclasses that override this class's version.
        return super.readVersion(myInstance, input, readEVUID, superCalled, overRide);
    }
    
    boolean readOldVersion( ObjectInput input, long readEVUID, boolean superCalled, boolean overRide )
    throws IOException, ClassNotFoundException
    {
        // Package-private; reports both the stream UID and the local one in an
        // InvalidClassException.
        throw new InvalidClassException( CLASSNAME, 
                                         "Local class not compatible: stream classdesc externalizationVersionUID=" + readEVUID + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID );
    }   
}
