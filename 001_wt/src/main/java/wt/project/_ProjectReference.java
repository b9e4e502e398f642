/*
 * Refers to a project and carries its name and identity strings alongside the reference state
 * inherited from CachedObjectReference. Both strings go to and come from object streams only when
 * the stream is not a PDS stream, so the write and read checks must stay matched. The datastore
 * methods only delegate to the superclass. The version dispatch either reads the current layout or
 * rejects the stream.
 */
package wt.project;

import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.fc.CachedObjectReference;
import wt.fc.EvolvableHelper;
import wt.introspection.ClassInfo;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.pds.PDSObjectInput;
import wt.pds.PDSObjectOutput;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.Evolvable;

/** 
            Object Reference used to refer to an instance of Project.
    
 **/

public abstract class _ProjectReference extends CachedObjectReference implements Evolvable
{



    /**
     * A serial version number for Serializable classes...
    **/
    static final long serialVersionUID = 1;

    /**
     * Query the applications resource...
    **/
    static final String RESOURCE = "wt.project.projectResource";

    /**
     * Query this classes name...
    **/
    static final String CLASSNAME = ProjectReference.class.getName();
        
    /**
     * Query this attibutes name...
    **/
    public static final String NAME = "name";

    static int NAME_UPPER_LIMIT = -1;

    String name;
        
    /**
     * Query this attibutes name...
    **/
    public static final String IDENTITY = "identity";

    static int IDENTITY_UPPER_LIMIT = -1;

    /**
     * name and identity have getters but no setters here. In this class they are filled only by a
     * stream read from a non-PDS stream.
     */
    String identity;

    /**
     * Get this objects NAME...
    **/
    public String getName (){

        return (name);
    }

    /**
     * Get this objects IDENTITY...
    **/
    public String getIdentity (){

        return (identity);
    }

    /**
     * Get this objects conceptual class name...
    **/
    @Override
    public String getConceptualClassname (){

        return CLASSNAME;
    }

    /**
     * Get this objects introspection info...
    **/
    public ClassInfo getClassInfo ()
    throws WTIntrospectionException {

        return WTIntrospector.getClassInfo(getConceptualClassname());
    }

    /**
     * Written ahead of every stream layout and compared by readVersion. Any other value in a
     * stream is rejected.
     */
    public static final long EXTERNALIZATION_VERSION_UID = 474185184433863156L;


    @Override
    public void writeExternal( ObjectOutput output ) throws IOException {
        long version = EXTERNALIZATION_VERSION_UID;
        output.writeLong(version);
        super.writeExternal(output);
        // PDSObjectOutput streams get only the version and superclass state. Other streams also
        // get identity and then name, the order the reader expects.
        if (!( output instanceof PDSObjectOutput)) {
            output.writeObject(identity);
            output.writeObject(name);
        }
    }
    protected void super_writeExternal_ProjectReference( ObjectOutput output ) throws IOException {
        super.writeExternal(output);
    }


    @Override
    public void readExternal( ObjectInput input ) throws IOException, ClassNotFoundException {
        long readVersion = input.readLong();
        readVersion((ProjectReference) this, input, readVersion, false, false); // may be overriden
    }
    protected void super_readExternal_ProjectReference( ObjectInput input ) throws IOException, ClassNotFoundException {
        super.readExternal(input);
    }


    @Override
    public void writeExternal( PersistentStoreIfc store ) throws SQLException, DatastoreException
    {
        // Only the superclass state is stored, so name and identity are not written to the
        // datastore by this class.
        super.writeExternal(store);
    }


    @Override
    public void readExternal( PersistentRetrieveIfc retrieve ) throws SQLException, DatastoreException
    {
        super.readExternal(retrieve);
    }


    boolean readVersion474185184433863156L(ObjectInput input,long readVersion, boolean overriden) throws IOException, ClassNotFoundException
    {
        if (! overriden) super.readExternal(input);

        // Mirrors the writer's check: a PDSObjectInput stream carries no identity or name, so both
        // fields keep their current values.
        if (!( input instanceof PDSObjectInput)) {
            identity = (String)input.readObject();
            name = (String)input.readObject();
        }
        return true;
    }


    /**
     * Only this class's own UID is read. Any other version goes to readOldVersion, and consume is
     * passed on as the reader's overriden flag.
     */
    protected boolean readVersion(ProjectReference thisObj, ObjectInput input, long readVersion, boolean overriden, boolean consume)throws IOException, ClassNotFoundException
    {
        if( readVersion == EXTERNALIZATION_VERSION_UID ) // Am I me ?
            return readVersion474185184433863156L(input, readVersion, consume);

        else if( readVersion == EXTERNALIZATION_VERSION_UID)
            return ((ProjectReference)this).readVersion474185184433863156L(input, readVersion, consume);
        
        
        else {
            boolean rslt = readOldVersion(input, readVersion, overriden, consume);

            if (input instanceof PDSObjectInput)
                EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();

            return rslt;
        }

    }
    protected boolean super_readVersion_ProjectReference(_ProjectReference thisObj, ObjectInput input, long readVersion, boolean overriden, boolean consume)throws IOException, ClassNotFoundException
    {
        return super.readVersion(thisObj,input, readVersion, overriden, consume); 
    }


    // Rejects stream versions this class cannot read
    boolean readOldVersion(ObjectInput input, long readVersion, boolean overriden, boolean consume)throws IOException, ClassNotFoundException
    {
        // Unrecognized versions end here as an InvalidClassException that names both the stream's
        // UID and the local UID.
        throw new InvalidClassException( CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID=" + readVersion + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
    }


}
