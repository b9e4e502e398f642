/*
 * Links a PathOccurrenceContext as role A to a CombinedPathOccurrenceData as role B on top of
 * ForeignKeyLink, with typed getters and setters that cast the generic role objects. Writing to a
 * Java stream puts a version UID in front of ForeignKeyLink's own fields; reading checks that UID
 * and then lets ForeignKeyLink read the rest. The persistent-store path delegates entirely to
 * ForeignKeyLink with no UID. The super_* methods expose ForeignKeyLink's implementations to
 * subclasses that override the public ones.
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

public abstract class _ContextCombinedPathOccurrenceData
extends ForeignKeyLink
implements Externalizable
{
    static final long serialVersionUID = 1;
    static final String RESOURCE = "wt.occurrence.occurrenceResource";
    static final String CLASSNAME = ContextCombinedPathOccurrenceData.class.getName();
    /**
     * Role names for the two ends of the link: role A holds the context and role B the combined
     * path occurrence data.
     */
    public static final String CONTEXT_ROLE = "context";
    public static final String COMBINED_PATH_OCCURRENCE_DATA_ROLE = "combinedPathOccurrenceData";

    public PathOccurrenceContext getContext()
    {
        // The cast throws ClassCastException if role A holds something other than a
        // PathOccurrenceContext.
        return (PathOccurrenceContext)getRoleAObject();
    }

    public void setContext(PathOccurrenceContext context)
    throws WTPropertyVetoException
    {
        setRoleAObject(context);
    }

    public CombinedPathOccurrenceData getCombinedPathOccurrenceData()
    {
        return (CombinedPathOccurrenceData)getRoleBObject();
    }

    public void setCombinedPathOccurrenceData(CombinedPathOccurrenceData combinedPathOccurrenceData)
    throws WTPropertyVetoException
    {
        setRoleBObject(combinedPathOccurrenceData);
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
     * Written before the superclass fields and compared in readVersion; the class adds no fields
     * of its own.
     */
    public static final long EXTERNALIZATION_VERSION_UID = 2454203546147727912L;

    public void writeExternal(ObjectOutput output)
    throws IOException
    {
        output.writeLong(EXTERNALIZATION_VERSION_UID);
        // The UID must come before the superclass data because readExternal consumes it first.
        super.writeExternal( output );
    }

    /**
     * Lets a subclass that overrides writeExternal still write ForeignKeyLink's data without the
     * UID prefix.
     */
    protected void super_writeExternal_ContextCombinedPathOccurrenceData(ObjectOutput output)
    throws IOException
    {
        super.writeExternal( output );
    }

    public void readExternal(ObjectInput input)
    throws IOException, ClassNotFoundException 
    {
        long serialVersionID = input.readLong();
        // Both flags start false because this is the outermost call.
        readVersion( (ContextCombinedPathOccurrenceData)this, input, serialVersionID, false, false );
    }

    protected void super_readExternal_ContextCombinedPathOccurrenceData(ObjectInput input)
    throws IOException, ClassNotFoundException
    {
        super.readExternal( input );
    }
    
    /**
     * The store form has no version prefix; ForeignKeyLink alone decides what is written.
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
     * The current layout is just ForeignKeyLink's data, so the superclass reads it unless the flag
     * says that has already happened.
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
    
    protected boolean readVersion( ContextCombinedPathOccurrenceData myInstance, 
                                   ObjectInput input, long readEVUID, boolean superCalled, boolean overRide)
    throws IOException, ClassNotFoundException
    {
        if ( readEVUID == EXTERNALIZATION_VERSION_UID ) 
        {
            // The overRide argument fills the superCalled slot; coming from readExternal it is
            // false, so ForeignKeyLink's fields are read.
            return readVersion2454203546147727912L(input, readEVUID, overRide);
        }
        else
        {
            
            
            
            
            // readOldVersion in this class throws, so the rewrite request below runs only if a
            // subclass override returns.
            boolean flag = readOldVersion(input, readEVUID, superCalled, overRide);
            if ( input instanceof PDSObjectInput)
            {
                // A PDS blob read through an older layout is flagged to be rewritten in the
                // current form.
                EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
            }
            return flag;
        }
    }

    protected boolean super_readVersion_ContextCombinedPathOccurrenceData( _ContextCombinedPathOccurrenceData myInstance,
                                   ObjectInput input, long readEVUID, boolean superCalled, boolean overRide)
    throws IOException, ClassNotFoundException
    {
        // Gives subclasses access to ForeignKeyLink's readVersion while this class's version is
        // overridden.
        return super.readVersion(myInstance, input, readEVUID, superCalled, overRide);
    }
    
    boolean readOldVersion( ObjectInput input, long readEVUID, boolean superCalled, boolean overRide )
    throws IOException, ClassNotFoundException
    {
        // Package-private; throws InvalidClassException carrying both the stream UID and the local
        // one.
        throw new InvalidClassException( CLASSNAME, 
                                         "Local class not compatible: stream classdesc externalizationVersionUID=" + readEVUID + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID );
    }   
}
