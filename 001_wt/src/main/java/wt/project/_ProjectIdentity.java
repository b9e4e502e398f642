/*
 * Carries a project name as an identification object and streams it with a versioned layout.
 * setName checks the length against a limit cached from introspection before assigning.
 * writeExternal writes the version long, the superclass state and the name in that order.
 * readExternal reads the long, and readVersion either reads the superclass state and name back or
 * rejects the stream through readOldVersion.
 */
package wt.project;

import java.beans.PropertyChangeEvent;
import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import wt.fc.EvolvableHelper;
import wt.fc.IdentificationObject;
import wt.fc.PersistenceHelper;
import wt.introspection.ClassInfo;
import wt.introspection.PropertyDisplayName;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.pds.PDSObjectInput;
import wt.util.WTPropertyVetoException;

/** 
            Identity of a Project.
    
 **/

public abstract class _ProjectIdentity extends IdentificationObject implements Externalizable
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
    static final String CLASSNAME = ProjectIdentity.class.getName();
        
    /**
     * Query this attibutes name...
    **/
    public static final String NAME = "name";

    /**
     * Cached name limit. It stays -1 until the first nameValidate call loads it, and it is
     * reloaded while it is below 1.
     */
    static int NAME_UPPER_LIMIT = -1;

    String name;

    /**
     * Get this objects name...
    **/
    public String getName (){

        return (name);
    }

    /**
     * Set this objects name...
    **/
    public void setName (String name)
    throws WTPropertyVetoException {
        // Validation runs before assignment, so a vetoed name leaves the current value unchanged.
        nameValidate(name);
        this.name = name;
    }

    /**
     * This name is not mandatory, unlike Project's. Null passes, and only non-null text is checked
     * against the limit.
     */
    void nameValidate (String value)
    throws WTPropertyVetoException {
        if (NAME_UPPER_LIMIT < 1) {
            try {
                NAME_UPPER_LIMIT = ((Integer)(WTIntrospector.getClassInfo(CLASSNAME).getPropertyDescriptor("name").getValue("UpperLimit"))).intValue();
            }
            catch (WTIntrospectionException wtie) {
                // When introspection cannot supply the UpperLimit, 200 is used and cached.
                NAME_UPPER_LIMIT = 200;
            }
        }
        if (value!=null && !PersistenceHelper.checkStoredLength(value.toString(), NAME_UPPER_LIMIT, true)) {
            // The reported limit is the smaller of the cached limit and
            // DB_MAX_SQL_STRING_SIZE/DB_MAX_BYTES_PER_CHAR. For example, 200 against a quotient of
            // 1000 reports 200.
            throw new WTPropertyVetoException("wt.introspection.introspectionResource", "20",
            new Object[] { new PropertyDisplayName( CLASSNAME, NAME ),
            String.valueOf( Math.min(NAME_UPPER_LIMIT, PersistenceHelper.DB_MAX_SQL_STRING_SIZE/PersistenceHelper.DB_MAX_BYTES_PER_CHAR) ) },
            new PropertyChangeEvent(this,NAME,name,value));
        }
    }

    /**
     * Get this objects conceptual class name...
    **/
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
     * Written ahead of every stream layout and compared by readVersion. A stream carrying any
     * other value is rejected.
     */
    public static final long EXTERNALIZATION_VERSION_UID = 2438185513296908203L;


    @Override
    public void writeExternal( ObjectOutput output ) throws IOException {
        long version = EXTERNALIZATION_VERSION_UID;
        // The version comes first, then the superclass state, then the name. The reader depends on
        // this exact order.
        output.writeLong(version);
        super.writeExternal(output);
        output.writeObject(name);
    }
    protected void super_writeExternal_ProjectIdentity( ObjectOutput output ) throws IOException {
        super.writeExternal(output);
    }


    @Override
    public void readExternal( ObjectInput input ) throws IOException, ClassNotFoundException {
        long readVersion = input.readLong();
        // Both flags are false, so a matching version also reads the superclass state before the
        // name.
        readVersion((ProjectIdentity) this, input, readVersion, false, false); // may be overriden
    }
    protected void super_readExternal_ProjectIdentity( ObjectInput input ) throws IOException, ClassNotFoundException {
        super.readExternal(input);
    }


    /**
     * Reads the superclass state unless overriden is true, then reads the name as the next stream
     * object.
     */
    boolean readVersion2438185513296908203L(ObjectInput input,long readVersion, boolean overriden) throws IOException, ClassNotFoundException
    {
        if (! overriden) super.readExternal(input);

        name = (String)input.readObject();
        return true;
    }


    /**
     * Any version equal to EXTERNALIZATION_VERSION_UID reads the name back. Every other value goes
     * to readOldVersion, with consume passed on as the reader's overriden flag.
     */
    protected boolean readVersion(ProjectIdentity thisObj, ObjectInput input, long readVersion, boolean overriden, boolean consume)throws IOException, ClassNotFoundException
    {
        if( readVersion == EXTERNALIZATION_VERSION_UID ) // Am I me ?
            return readVersion2438185513296908203L(input, readVersion, consume);
        
        else if( readVersion ==EXTERNALIZATION_VERSION_UID)
            return ((ProjectIdentity)this).readVersion2438185513296908203L(input, readVersion, consume);
        
        
        else {
            boolean rslt = readOldVersion(input, readVersion, overriden, consume);

            if (input instanceof PDSObjectInput)
                EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();

            return rslt;
        }

    }
    protected boolean super_readVersion_ProjectIdentity(_ProjectIdentity thisObj, ObjectInput input, long readVersion, boolean overriden, boolean consume)throws IOException, ClassNotFoundException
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
