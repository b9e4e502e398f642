package wt.vc.views;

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

public abstract class _ViewReference extends CachedObjectReference implements Evolvable
{

	/**
	 * Property Accessor methods for field: name
	 * Non-persistent attribute that is filled in by the inflate
	 * in the query results by the cached object.
	 **/

	/** Property back end accessor for name **/
	public static final String NAME = "name";

	static int NAME_UPPER_LIMIT = -1;
	String	name;

    /**
     * Returns the value of name
     */

	public String getName()
	{
		return name;
	}
    /**
     * Returns the fully-qualified name of the conceptualClass that corresponds
     * to this object.
     */
	@Override
	public String getConceptualClassname() {
    	return CLASSNAME;
    }

	static final String CLASSNAME = ViewReference.class.getName();
	static final String RESOURCE = "wt.vc.views.viewsResource";

    /**
     * Returns the ClassInfo that corresponds to this object.
     */
    public ClassInfo getClassInfo() throws WTIntrospectionException {
    	return WTIntrospector.getClassInfo(getConceptualClassname());
    }

    static final long serialVersionUID = 1; 
    public static final long EXTERNALIZATION_VERSION_UID = 474185184433863156L;

	@Override
	public void writeExternal(ObjectOutput output) throws IOException {

	    // Stream layout: version long, superclass state, then the name for non-PDS outputs only.
	    output.writeLong(EXTERNALIZATION_VERSION_UID);
		super.writeExternal(output);
		// The name is non-persistent, so PDS outputs omit it. readVersion474185184433863156L skips
		// it on PDSObjectInput to match, and the two checks must stay in step.
		if (!(output instanceof PDSObjectOutput))
		output.writeObject(name);
	}

    protected void super_writeExternal_ViewReference(ObjectOutput output) throws IOException
    {
        super.writeExternal(output);
    }
	@Override
    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {

        // The version is read before anything else and selects the reader.
        long readSUID = input.readLong();
        readVersion((ViewReference)this, input, readSUID, false, false);
	}

    protected void super_readExternal_ViewReference(ObjectInput input) throws IOException, ClassNotFoundException
    {
        super.readExternal(input);
    }
	/**
	 * Only the superclass state reaches the database. The name is restored by inflating, never
	 * from a column.
	 */
	@Override
    public void writeExternal(PersistentStoreIfc output)
			throws SQLException, DatastoreException {

		super.writeExternal(output);
	}

	@Override
    public void readExternal(PersistentRetrieveIfc input)
			throws SQLException, DatastoreException {

		super.readExternal(input);
	}
    /**
     * Restores the state of the implementation object to the serializable form.
     *
     * @param input ObjectInput stream containing serialized data for a 
     * ViewReference
     **/
    boolean readVersion474185184433863156L(ObjectInput input, long readSUID, boolean superAlreadyRead) 
			throws IOException, ClassNotFoundException 
	{
		// When superAlreadyRead is true the superclass state was already read, and reading it
		// again would misalign the stream.
		if(!superAlreadyRead)
            super.readExternal(input);
        
		// name is not part of the stream when reading from a PDS object input
		if (!(input instanceof PDSObjectInput)) {
			name = (java.lang.String)input.readObject();
		}
		return true;
	}

    /**
     * Restores the state of the implementation object to the serializable form.
     *
     * @param object ViewReference the object to read the data into.
     * @param input ObjectInput stream containing serialized data for a 
     * ViewReference.
     * @param readSUID externalization version of serialized object. Due to
     * model evolution this may be different than 
     * _ViewReference.EXTERNALIZATION_VERSION_UID
     * @param thinReadFromSuper passed on when reading an older version
     * @param readThroughSuper true if the super class data has already been
     * read
     **/
    protected boolean readVersion(ViewReference object, ObjectInput input, 
            long readSUID, boolean thinReadFromSuper, boolean readThroughSuper) 
			throws IOException, ClassNotFoundException 
	{
        // Only the current version is read directly. Every other value goes to readOldVersion.
        if (readSUID == EXTERNALIZATION_VERSION_UID)
            return readVersion474185184433863156L(input, readSUID, readThroughSuper);
        if (readSUID == EXTERNALIZATION_VERSION_UID)
            return ((ViewReference)this).readVersion474185184433863156L(input, readSUID, readThroughSuper);
			
	    // The rewrite request below is reached only if readOldVersion returns instead of throwing.
	    boolean result = readOldVersion(input, readSUID, thinReadFromSuper, readThroughSuper);
	    if (input instanceof PDSObjectInput)
	        EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();

	    return result;
	}
	
    protected boolean super_readVersion_ViewReference(_ViewReference object, ObjectInput input, 
            long readSUID, boolean thinReadFromSuper, boolean readThroughSuper) 
			throws IOException, ClassNotFoundException 
	{
        return super.readVersion(object, input, readSUID, thinReadFromSuper, readThroughSuper);
    }
    
    /* Called for any stream version other than the current one; such
       versions are rejected as incompatible.
  	*/
    boolean readOldVersion( ObjectInput input, long readSUID, 
            boolean thinReadFromSuper, boolean readThroughSuper) 
			throws IOException, ClassNotFoundException {
        
	    // No older layouts are supported, so any other version fails with InvalidClassException.
	    throw new InvalidClassException(CLASSNAME,
     		    "Local class not compatible: stream classdesc externalizationVersionUID="
     		    + readSUID + " local class externalizationVersionUID="
     		    + EXTERNALIZATION_VERSION_UID);
	}
}
