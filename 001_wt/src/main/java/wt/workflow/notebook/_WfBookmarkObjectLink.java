/*
 * Links a WTContained object in role A ("object") to a WfBookmark in role B ("theWfBookmark")
 * through ForeignKeyLink, with typed casts over the generic role accessors. It adds no fields. The
 * object-stream write puts a version long ahead of the superclass state, and the datastore path
 * delegates entirely to ForeignKeyLink. readExternal reads the version first and accepts only
 * EXTERNALIZATION_VERSION_UID; any other value reaches readOldVersion, which throws
 * InvalidClassException.
 */
package wt.workflow.notebook;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import wt.fc.EvolvableHelper;
import wt.fc.ForeignKeyLink;
import wt.inf.container.WTContained;
import wt.introspection.ClassInfo;
import wt.introspection.WTIntrospector;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;

/**
 * Abstract base that types the bookmark link's two roles and versions its serialized form.
 */
public abstract class _WfBookmarkObjectLink extends ForeignKeyLink
implements Externalizable
{
    /** serialVersionUID = 1L **/
    static final long serialVersionUID = 1;

    /** The resource identifier for this class. **/
    static final String RESOURCE = "wt.workflow.notebook.notebookResource";

    /** The fully qualified name of this class. **/
    static final String CLASSNAME = WfBookmarkObjectLink.class.getName();


    // The role label of object object .
    public static final String OBJECT_ROLE = "object";

    // The role label of object theWfBookmark .
    public static final String WF_BOOKMARK_ROLE = "theWfBookmark";

    public WTContained getObject() {
        // Casts role A to WTContained; an object of another type gives a ClassCastException.
        return (WTContained)getRoleAObject();
    }

    public void setObject(WTContained addend) throws wt.util.WTPropertyVetoException {
        // Role assignment goes through setRoleAObject, which declares WTPropertyVetoException.
        setRoleAObject(addend);
    }

    public WfBookmark getWfBookmark() {
        // Casts role B to WfBookmark, so a role B object of any other type fails here.
        return (WfBookmark)getRoleBObject();
    }

    public void setWfBookmark(WfBookmark addend) throws wt.util.WTPropertyVetoException {
        setRoleBObject(addend);
    }


    // The version UID for this class. 
    public static final long EXTERNALIZATION_VERSION_UID  = 2454203546147727912L; 



    /**
      * Returns the Conceptual Class name of this Object
      **/
    public String getConceptualClassname()
    {
       // Returns the concrete WfBookmarkObjectLink class name, which getClassInfo uses for its
       // lookup.
       return CLASSNAME;
    }

    /**
      * Returns the ClassInfo for this Object
      **/
    public ClassInfo getClassInfo()
            throws wt.introspection.WTIntrospectionException
    {
       return WTIntrospector.getClassInfo(getConceptualClassname());
    }


    /**
      * Returns the display type of this Object
      **/
    public String getType()
    {
       String s = null;
       try {
           // Prefers the introspected display name. If introspection throws, it falls back to
           // WTStringUtilities.tail of the class name on '.'.
           s = getClassInfo().getDisplayName();
       } catch( wt.introspection.WTIntrospectionException e ) {
           s = wt.util.WTStringUtilities.tail( getConceptualClassname(), '.' );
       }
       return s;
    }



    public void writeExternal(ObjectOutput output) throws IOException
    {
        long classVersion = EXTERNALIZATION_VERSION_UID;
        // The version is written before the superclass data, matching the order in which
        // readExternal consumes it.
        output.writeLong(classVersion);

        // write out superclass portion of the object ...

        super.writeExternal(output);
    }

    protected void super_writeExternal_WfBookmarkObjectLink(ObjectOutput output) throws IOException
    {
        super.writeExternal(output);
    }
    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException
    {
        long classVersion  = input.readLong();
        // Passes superAlreadyDone as false, so the version reader also reads the ForeignKeyLink
        // state.
        readVersion((WfBookmarkObjectLink)this, input, classVersion, false, false);
    }

    protected void super_readExternal_WfBookmarkObjectLink(ObjectInput input) throws IOException, ClassNotFoundException
    {
        super.readExternal(input);
    }

    public void writeExternal(PersistentStoreIfc output) throws java.sql.SQLException, wt.pom.DatastoreException
    {
        // The datastore row holds only the superclass columns.
        super.writeExternal(output);
    }

    public void readExternal(PersistentRetrieveIfc input) throws java.sql.SQLException, wt.pom.DatastoreException
    {
        super.readExternal(input);
    }

    boolean readVersion2454203546147727912L(ObjectInput input, long thisVersion, boolean superDone)
        throws java.io.IOException, java.lang.ClassNotFoundException
    {
        // Skips the superclass read when the caller has already performed it; nothing else is
        // stored, so it returns true.
        if(!superDone)
        	super.readExternal(input);
		return true;
	}

    protected boolean readVersion(WfBookmarkObjectLink thisObject, ObjectInput input, long thisVersion, boolean superAlreadyDone, boolean useMethodIntercept)
            throws java.io.IOException, java.lang.ClassNotFoundException
    {
        // Only 2454203546147727912 is read directly; any other stream version goes to
        // readOldVersion.
        if ( thisVersion == 2454203546147727912L ) {
            return readVersion2454203546147727912L( input, thisVersion, superAlreadyDone);
            }
		else{
               boolean superCalled = readOldVersion( input, thisVersion, superAlreadyDone, useMethodIntercept );
               // When readOldVersion returns normally and the input is a PDSObjectInput, a rewrite
               // of the evolved blobbed object is requested.
               if(input instanceof wt.pds.PDSObjectInput)
                                // request rewrite
		EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
                       return superCalled;
             }
    }

    protected boolean super_readVersion_WfBookmarkObjectLink(_WfBookmarkObjectLink thisObject, ObjectInput input, long thisVersion, boolean superAlreadyDone, boolean useMethodIntercept)
            throws java.io.IOException, java.lang.ClassNotFoundException
    {
        // Gives subclasses access to ForeignKeyLink's version dispatch.
        return super.readVersion(thisObject, input, thisVersion, superAlreadyDone, useMethodIntercept);
    }


	/**
	 * Old versions of classes that get externalized get handled in here by the subclass
	 * version rather than the superclass. 
	 * 
	* @throws InvalidClassException
	 **/
	boolean readOldVersion(ObjectInput input, long thisVersion, boolean superAlreadyDone, boolean useMethodIntercept)
					throws InvalidClassException,IOException, ClassNotFoundException
	{
		// Rejects every version it receives. The message names the stream's version and the local
		// EXTERNALIZATION_VERSION_UID, 2454203546147727912.
		throw new InvalidClassException(CLASSNAME, "Local class not compatible: " + "stream classdesc externalizationVersionUID=" + thisVersion + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID); 		
	}
}
