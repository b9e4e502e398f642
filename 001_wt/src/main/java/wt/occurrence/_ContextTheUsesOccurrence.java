/*
 * Ties a UsesOccurrenceContext in role A to a UsesOccurrence in role B, storing both through
 * ForeignKeyLink and casting them back on read. For streams, writeExternal emits
 * EXTERNALIZATION_VERSION_UID and then the superclass data; readExternal reads the long and
 * readVersion either reads the superclass data when it matches or calls readOldVersion, which
 * throws InvalidClassException. The database forms contribute no columns and defer to
 * ForeignKeyLink. getType returns the introspected display name, falling back to part of the class
 * name when introspection fails.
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

public abstract class _ContextTheUsesOccurrence extends ForeignKeyLink
    implements Externalizable
{
    
    //
    // Constants for Resources
    //
    
    static final long serialVersionUID = 1;
    static final String RESOURCE = "wt.occurrence.occurrenceResource";
    /**
     * Refers to the concrete ContextTheUsesOccurrence class, so introspection and error messages
     * name it rather than this abstract base.
     */
    static final String CLASSNAME = ContextTheUsesOccurrence.class.getName();
    
    //
    // Roles
    //
    
    
    /**
     * This is the Name for the Context.
     * The value of this constant is "context".
     */
    public static final String CONTEXT_ROLE = "context";
    
    
    /**
     * This is the name for the Uses Occurrence.
     * The value of this constant is "theUsesOccurrence".
     */
    public static final String USES_OCCURRENCE_ROLE = "theUsesOccurrence";
    
    //
    // Externalizable Version UIDs
    //
    public static final long EXTERNALIZATION_VERSION_UID = 2454203546147727912L;
    
    //
    // Roles, Associations, Dependents
    //
    public UsesOccurrenceContext getContext()      
    {
        // A role A object that is not a UsesOccurrenceContext makes this cast throw
        // ClassCastException.
        return (UsesOccurrenceContext)getRoleAObject();
    }
    
    
    public void setContext (UsesOccurrenceContext newRole) throws WTPropertyVetoException
    {

        setRoleAObject(newRole);
    }
    
    public UsesOccurrence getUsesOccurrence()      
    {
        // A role B object that is not a UsesOccurrence makes this cast throw ClassCastException.
        return (UsesOccurrence)getRoleBObject();
    }
    
    
    public void setUsesOccurrence (UsesOccurrence newRole) throws WTPropertyVetoException
    {

        setRoleBObject(newRole);
    }
    
    //
    // Conceptual Class Accessors and Utils
    //
    public String getConceptualClassname (){
        return CLASSNAME;
    }    
    
    
    public ClassInfo getClassInfo() throws WTIntrospectionException {
        // Resolved by the concrete class name from getConceptualClassname.
        return WTIntrospector.getClassInfo(getConceptualClassname() );
    }
    
    public String getType() {
        String type;
        try {
            type = getClassInfo().getDisplayName();
            return type;
        } catch (WTIntrospectionException wie) {
            // Falls back to the trailing part of CLASSNAME taken at '.', swallowing the
            // introspection exception so getType still returns a name.
            return WTStringUtilities.tail(getConceptualClassname(), '.');
        }
    }
    
    
    //
    // Externalizable
    //
    public void writeExternal (ObjectOutput output) throws IOException
    {
        // The version goes first since readExternal reads one long before the rest and picks the
        // read path from it.
        output.writeLong(EXTERNALIZATION_VERSION_UID);
        super.writeExternal( output );
    }
    
     /** Declared for Externalizable support. 
     * @param output
     * @exception IOException Thrown by PDS
     */
    protected void super_writeExternal_ContextTheUsesOccurrence (ObjectOutput output)
        throws IOException
    {
        // Skips the version long, so its output is not readable through this class's readExternal.
        super.writeExternal( output );
    }
    
    public void readExternal (ObjectInput input)
        throws IOException, ClassNotFoundException
    {
        long version = input.readLong();
        // With recurse_super false, a matching version also reads the superclass data; the cast
        // needs the object to be a ContextTheUsesOccurrence.
        readVersion( (ContextTheUsesOccurrence)this, input, version, false, false );
    }
    
    /** Declared for Externalizable support. 
     * @param input
     * @exception IOException Thrown by PDS
     * @exception ClassNotFoundException Thrown by PDS
     */
    protected void super_readExternal_ContextTheUsesOccurrence (ObjectInput input)
        throws IOException, ClassNotFoundException
    {
        // Reads ForeignKeyLink's data directly, with no version long consumed first.
        super.readExternal( input );
    }
    
    public void writeExternal (PersistentStoreIfc pstore)
        throws SQLException, DatastoreException
    {
        // Adds nothing to the stored row beyond what ForeignKeyLink writes.
        super.writeExternal( pstore );

    }
    
    public void readExternal (PersistentRetrieveIfc pstore)
        throws SQLException, DatastoreException
    {
        super.readExternal( pstore );

    }
    
    boolean readVersion2454203546147727912L (ObjectInput input,
                                             long version,
                                             boolean recurse_super)
        throws IOException, ClassNotFoundException
    {
        // If recurse_super is true the superclass data stays unread for the caller to handle;
        // readExternal uses false.
        if (!recurse_super)
        {
            super.readExternal( input );
        }
        
        return true;
    }
    
    /** Declared for Externalizable support. 
     * @param contexttheUsesOccurrence
     * @param input
     * @param version
     * @param level
     * @param recurse_super
     * @exception IOException Thrown by PDS
     * @exception ClassNotFoundException Thrown by PDS
     */
    protected boolean readVersion (ContextTheUsesOccurrence contexttheUsesOccurrence,
                                   ObjectInput input,
                                   long version,
                                   boolean level,
                                   boolean recurse_super)
        throws IOException, ClassNotFoundException
    {
        // Only the current UID is read directly; any other value, 0 for example, is sent to
        // readOldVersion.
        if (version == 2454203546147727912L)
        {
            return readVersion2454203546147727912L( input,
                                                    version,
                                                    recurse_super );
        }
        boolean return_value = readOldVersion( input,
                                               version,
                                               level,
                                               recurse_super );
        
        if (input instanceof PDSObjectInput)
        {
            // Reached only if readOldVersion returns, which the implementation in this class does
            // not, since it throws.
            EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
        }
        
        return return_value;
    }
    
    /** Declared for Externalizable support. 
     * @param contexttheUsesOccurrence
     * @param input
     * @param version
     * @param level
     * @param recurse_super
     * @exception IOException Thrown by PDS
     * @exception ClassNotFoundException Thrown by PDS
     */
    protected boolean super_readVersion_ContextTheUsesOccurrence (_ContextTheUsesOccurrence contexttheUsesOccurrence,
                                                                  ObjectInput input,
                                                                  long version,
                                                                  boolean level,
                                                                  boolean recurse_super)
        throws IOException, ClassNotFoundException
    {
        // Delegates unchanged to ForeignKeyLink's readVersion so subclasses can reach the
        // superclass dispatch.
        return super.readVersion( contexttheUsesOccurrence,
                                  input,
                                  version,
                                  level,
                                  recurse_super );
    }

    boolean readOldVersion (ObjectInput input,
                            long version,
                            boolean level,
                            boolean recurse_super)
        throws IOException, ClassNotFoundException
    {
        // Puts the stream's value and the local one in the message; a stream starting with 3
        // reports externalizationVersionUID=3.
        throw new InvalidClassException( CLASSNAME,
                                         "Local class not compatible: " + "stream classdesc " + "externalizationVersionUID=" + version + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID );
    }
}
