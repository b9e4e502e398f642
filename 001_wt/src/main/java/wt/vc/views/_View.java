package wt.vc.views;

import java.beans.PropertyChangeEvent;
import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.fc.EvolvableHelper;
import wt.fc.PersistenceHelper;
import wt.fc.WTObject;
import wt.introspection.ClassInfo;
import wt.introspection.PropertyDisplayName;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.pds.PDSObjectInput;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTPropertyVetoException;
import wt.util.WTStringUtilities;

/**
 * Generated base class of View, holding the view name and sort id.
 **/

public abstract class _View extends WTObject implements Externalizable
{

	/**
	 * Property Accessor methods for field: name
	 *   The view name. Views are identified by their names.
	 **/

	/** Property back end accessor for name **/
	public static final String NAME = "name";

	/**
	 * -1 means the limit has not been looked up yet. nameValidate loads it from introspection on
	 * first use.
	 */
	static int NAME_UPPER_LIMIT = -1;
	String	name;

    /**
     * Returns the view name. Views are identified by their names.
     */

	public String getName()
	{
		return name;
	}
	
	/** Sets the view name.  Views are identified by their names.
	* @param value 
	* @see wt.vc.views.View
 	**/
	public void setName(String value) throws WTPropertyVetoException{
	
		nameValidate(value);
			
		name = value;
	}

	/** Property validator for name
     *
     * @param ob to be validated if it is valid.
     *
 	 */
	  
	   void nameValidate(String ob) throws  WTPropertyVetoException
	   {
	   	    // A null, empty or all-whitespace name is rejected before any length check.
	   	    if ((ob == null) || (ob.trim().length() == 0)) {
	   	        throw new WTPropertyVetoException("wt.fc.fcResource",
	   	                "22",
	   	                new Object[] {new PropertyDisplayName(CLASSNAME, NAME)},
	   	                new PropertyChangeEvent(this, NAME, name, ob));
	   	    }

		   // Any value below 1 triggers the lookup, so a limit below 1 is never kept.
		   if (NAME_UPPER_LIMIT < 1) {
			   try {
					NAME_UPPER_LIMIT= ((Integer) WTIntrospector.getClassInfo(CLASSNAME)
											 .getPropertyDescriptor(NAME).getValue("UpperLimit")).intValue();
				}
				catch (WTIntrospectionException wtie)
				{
					// If introspection fails, the limit falls back to 30 characters.
					NAME_UPPER_LIMIT = 30;
				}
	   	}
	   	if (ob != null) {
	   		// The message shows the smaller of the model limit and DB_MAX_SQL_STRING_SIZE /
	   		// DB_MAX_BYTES_PER_CHAR. For example, a limit of 30 against a quotient of 1333 shows
	   		// 30.
	   		if (!PersistenceHelper.checkStoredLength(ob.toString(), NAME_UPPER_LIMIT, true)) {
	           	throw new WTPropertyVetoException( "wt.introspection.introspectionResource", "20",
			           		new Object[] { new PropertyDisplayName(CLASSNAME, NAME),
			           		               String.valueOf(Math.min(NAME_UPPER_LIMIT, (PersistenceHelper.DB_MAX_SQL_STRING_SIZE/PersistenceHelper.DB_MAX_BYTES_PER_CHAR)))},
			     		new PropertyChangeEvent(this, NAME, name, ob));
	         }
	      }
	   } 
	/**
	 * Property Accessor methods for field: sortId
	 *   An indication of the sort order for the views. Defaults to 0, can
	 * have negative numbers.
	 **/

	/** Property back end accessor for sortId **/
	public static final String SORT_ID = "sortId";


	int	sortId;

    /**
     * Returns An indication of the sort order for the views. Defaults to 0, can
     * have negative numbers.
     */

	public int getSortId()
	{
		return sortId;
	}
	
	/** Sets the sort order indicator for the view. **/
	void setSortId(int value) throws WTPropertyVetoException{
		
		sortIdValidate(value);
			
		sortId = value;
	}

	/** Property validator for sortId
     *
     * @param ob to be validated if it is valid.
     *
 	 */
	  
	   void sortIdValidate(int ob) throws  WTPropertyVetoException
	   {
	   }

    /**
     * Returns the fully qualified name of the conceptualClass that corresponds to
     * this object.
     */
	@Override
	public String getConceptualClassname() {
    	return CLASSNAME;
    }

	static final String CLASSNAME = View.class.getName();
	static final String RESOURCE = "wt.vc.views.viewsResource";

    /**
     * Returns the ClassInfo that corresponds to this object.
     */
	@Override
	public ClassInfo getClassInfo() throws WTIntrospectionException {
    	return WTIntrospector.getClassInfo(getConceptualClassname());
    }

    /**
     * Returns the display name of the conceptualClass that corresponds to this
     * object.
     */
	@Override
	public String getType() {
    	try
        {
    		return getClassInfo().getDisplayName();
    	}
        catch (WTIntrospectionException e)
        {
    		return WTStringUtilities.tail(getConceptualClassname(), '.');
    	}
    }

    static final long serialVersionUID = 1;
    /**
     * Any change to the stream layout below needs a new value here. Streams carrying another value
     * are rejected by readOldVersion.
     */
    public static final long EXTERNALIZATION_VERSION_UID = -433302533224513071L;

	/**
	 * Stream layout: version long, superclass state, name, sortId. readVersion_433302533224513071L
	 * must read the fields in this order.
	 */
	@Override
	public void writeExternal(ObjectOutput output) throws IOException{

        output.writeLong(EXTERNALIZATION_VERSION_UID);
		super.writeExternal(output);
		output.writeObject(name);
		output.writeInt(sortId);
	}

    protected void super_writeExternal_View(ObjectOutput output) throws IOException
    {
        super.writeExternal(output);
    }
	@Override
	public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {

        // The version written first decides which reader handles the rest of the stream.
        long readSUID = input.readLong();
        readVersion((View)this, input, readSUID, false, false);
	}
    
    protected void super_readExternal_View(ObjectInput input) throws IOException, ClassNotFoundException
    {
        super.readExternal(input);
    }
	/**
	 * The column names "name" and "sortId" must match the ones read in
	 * readExternal(PersistentRetrieveIfc).
	 */
	@Override
    public void writeExternal(PersistentStoreIfc output)
			throws SQLException, DatastoreException {

		super.writeExternal(output);
		output.setString("name", name);
		output.setInt("sortId", sortId);
	}

	@Override
    public void readExternal(PersistentRetrieveIfc input)
			throws SQLException, DatastoreException {

		super.readExternal(input);
		name = input.getString("name");
		sortId = input.getInt("sortId");
	}
    /**
     * Restores the state of the implementation object to the serializable form.
     *
     * @param input ObjectInput stream containing serialized data for a View.
     **/
    boolean readVersion_433302533224513071L(ObjectInput input, long readSUID, boolean superAlreadyRead) 
			throws IOException, ClassNotFoundException 
	{
		// When superAlreadyRead is true the caller has already consumed the superclass state, and
		// reading it again would misalign the stream.
		if(!superAlreadyRead)
            super.readExternal(input);
        
		name = (java.lang.String)input.readObject();
		sortId = input.readInt();

		return true;
	}

    /**
     * Restores the state of the implementation object to the serializable form.
     *
     * @param object View, the object to read the data into.
     * @param input ObjectInput stream containing serialized data for a View.
     * @param readSUID externalization version of serialized object. Due to
     * model evolution this may be different than 
     * _View.EXTERNALIZATION_VERSION_UID.
     * @param thinReadFromSuper passed on when reading an older version.
     * @param readThroughSuper true if the super class data has already been
     * read.
     **/
    protected boolean readVersion(View object, ObjectInput input, 
            long readSUID, boolean thinReadFromSuper, boolean readThroughSuper) 
			throws IOException, ClassNotFoundException 
	{
        // Only the current version is read directly. Every other value goes to readOldVersion.
        if (readSUID == EXTERNALIZATION_VERSION_UID)
            return readVersion_433302533224513071L(input, readSUID, readThroughSuper);
        if (readSUID == EXTERNALIZATION_VERSION_UID)
            return ((View)this).readVersion_433302533224513071L(input, readSUID, readThroughSuper);
            
	    boolean result = readOldVersion(input, readSUID, thinReadFromSuper, readThroughSuper);
		// Reached only when readOldVersion returns instead of throwing. It asks for a blobbed
		// object read in an older layout to be rewritten.
		if (input instanceof PDSObjectInput)
			EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
		return result;
	}

    protected boolean super_readVersion_View(_View object, ObjectInput input, 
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
