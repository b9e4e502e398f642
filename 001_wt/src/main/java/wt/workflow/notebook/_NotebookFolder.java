/*
 * Holds a notebook folder's stored state and checks each value before it is set. The state is a
 * description, a hotlist flag, required references to a Notebook, a parent NotebookFolder and a
 * CollaborationTemplate, and a WTStringSet of events. Object streams carry a version long, then
 * the superclass state, then these fields in a fixed order that writeExternal(ObjectOutput) and
 * readVersion5591990906392241428L must share. The datastore path maps each field to a named column
 * instead. On an object-stream read, readVersion sends the current version to the field reader and
 * sends any other version to readOldVersion, which in this class throws.
 */
package wt.workflow.notebook;

import java.beans.PropertyChangeEvent;
import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import wt.fc.EvolvableHelper;
import wt.fc.ObjectReference;
import wt.fc.PersistenceHelper;
import wt.fc.WTStringSet;
import wt.introspection.ClassInfo;
import wt.introspection.PropertyDisplayName;
import wt.introspection.WTIntrospector;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.util.WTPropertyVetoException;
import wt.workflow.collaboration.CollaborationContainer;
import wt.workflow.collaboration.CollaborationTemplate;

/**
 * Abstract base that adds the folder attributes, validation and versioned externalization on top
 * of NotebookComponent.
 */
public abstract class _NotebookFolder extends NotebookComponent
implements CollaborationContainer, Externalizable
{
    /** serialVersionUID = 1L **/
    static final long serialVersionUID = 1;

    /** The resource identifier for this class. **/
    static final String RESOURCE = "wt.workflow.notebook.notebookResource";

    /** The fully qualified name of this class. **/
    static final String CLASSNAME = NotebookFolder.class.getName();



    // Description
    public static final String DESCRIPTION = "description";
    /**
     * Cached maximum description length shared by all instances, with -1 meaning not yet loaded;
     * descriptionValidate fills it on first use from the introspected "UpperLimit" value of the
     * description property.
     */
    static int DESCRIPTION_UPPER_LIMIT = -1;

    /**
     * The description is optional, and has a maximum number of characters
     * that can be stored.
     **/
    String description;

    public String getDescription() {
        return description;
    }

    public void setDescription( String description ) throws wt.util.WTPropertyVetoException
    {
        // Validation runs before the assignment, so a vetoed value leaves the old description in
        // place.
        descriptionValidate(description);
        this.description = description;
    }


    /**
     * The description is optional, and has a maximum number of characters
     * that can be stored.
     **/
    void descriptionValidate( String description )
            throws wt.util.WTPropertyVetoException
    {

        // Any cached value below 1 triggers the lookup, so a stored limit of 0 or less would be
        // looked up again on every call.
        if(DESCRIPTION_UPPER_LIMIT < 1) {
            try {
               DESCRIPTION_UPPER_LIMIT = ((Integer)WTIntrospector.getClassInfo(CLASSNAME).getPropertyDescriptor(DESCRIPTION).getValue("UpperLimit")).intValue();
	        }
            catch (wt.introspection.WTIntrospectionException wte) {
               // If introspection fails, the limit falls back to 200 characters and stays cached
               // at that value.
               DESCRIPTION_UPPER_LIMIT = 200;
	        }
	    }

        // A null description is always accepted. Otherwise the stored length is checked against
        // the limit. The veto message reports the smaller of the limit and DB_MAX_SQL_STRING_SIZE
        // / DB_MAX_BYTES_PER_CHAR: with a limit of 200 and a larger quotient, it reports 200.
        if( description != null && !PersistenceHelper.checkStoredLength( description.toString() ,DESCRIPTION_UPPER_LIMIT, true ) )
            throw new WTPropertyVetoException("wt.introspection.introspectionResource", "20", new Object[]{ new PropertyDisplayName(CLASSNAME,DESCRIPTION) , String.valueOf(Math.min(DESCRIPTION_UPPER_LIMIT, (PersistenceHelper.DB_MAX_SQL_STRING_SIZE / PersistenceHelper.DB_MAX_BYTES_PER_CHAR )))   }, new PropertyChangeEvent(this, DESCRIPTION, this.description, description ));
    }



    // hotlist
    public static final String HOTLIST = "hotlist";

    /**
     * Plain flag with no constraints; it is written to both the object stream and the datastore.
     */
    boolean hotlist;

    public boolean isHotlist() {
        return hotlist;
    }

    public void setHotlist( boolean hotlist ) throws wt.util.WTPropertyVetoException
    {
        hotlistValidate(hotlist);
        this.hotlist = hotlist;
    }


    /**
     * Contains no checks, so setHotlist accepts either value.
     */
    void hotlistValidate( boolean hotlist )
            throws wt.util.WTPropertyVetoException
    {
    }



    // NotebookObject
    public static final String NOTEBOOK = "notebook";

    public static final String NOTEBOOK_REFERENCE = "notebookReference";

    /**
     * Only the reference is stored; getNotebook resolves it to the object on each call.
     */
    ObjectReference notebookReference;

    public Notebook getNotebook() {
        // Returns null when no reference has been set, for example on a freshly constructed
        // folder.
        return ( notebookReference != null ) ? ((Notebook)notebookReference.getObject()) : null;
    }

    public ObjectReference getNotebookReference() {
        return notebookReference;
    }

    public void setNotebook( Notebook v ) throws wt.util.WTPropertyVetoException, wt.util.WTException
    {
        // A null notebook is passed through as a null reference, which notebookReferenceValidate
        // then vetoes, so setNotebook(null) throws rather than clearing the link.
        setNotebookReference((v == null) ? null : ObjectReference.newObjectReference(v));
    }

    public void setNotebookReference( ObjectReference v ) throws wt.util.WTPropertyVetoException
    {
        notebookReferenceValidate(v);
        this.notebookReference = v;
    }


    void notebookReferenceValidate( ObjectReference v )
            throws wt.util.WTPropertyVetoException
    {

        // The notebook reference is mandatory: a null reference, or one with no referenced class,
        // is vetoed with resource key "22". The event carries the current value as both the old
        // and the new value.
        if(v == null  || v.getReferencedClass() == null)
            throw new WTPropertyVetoException("wt.introspection.introspectionResource", "22", new Object[]{ new PropertyDisplayName(CLASSNAME,NOTEBOOK_REFERENCE)  }, new PropertyChangeEvent(this, NOTEBOOK_REFERENCE, this.notebookReference, this.notebookReference ));

        // The referenced class must be Notebook or a subtype; anything else is vetoed with
        // resource key "35".
        if(  v != null && v.getReferencedClass() != null && ! Notebook.class.isAssignableFrom(v.getReferencedClass()) )
            throw new WTPropertyVetoException("wt.introspection.introspectionResource", "35", new Object[]{ new PropertyDisplayName(CLASSNAME,NOTEBOOK_REFERENCE)  , "ObjectReference" }, new PropertyChangeEvent(this, NOTEBOOK_REFERENCE, this.notebookReference, this.notebookReference ));
    }



    // parentFolder
    public static final String PARENT_FOLDER = "parentFolder";

    public static final String PARENT_FOLDER_REFERENCE = "parentFolderReference";

    /**
     * Reference to the enclosing folder; getParentFolder resolves it through getObject and returns
     * null only while it is unset.
     */
    ObjectReference parentFolderReference;

    public NotebookFolder getParentFolder() {
        return ( parentFolderReference != null ) ? ((NotebookFolder)parentFolderReference.getObject()) : null;
    }

    public ObjectReference getParentFolderReference() {
        return parentFolderReference;
    }

    public void setParentFolder( NotebookFolder v ) throws wt.util.WTPropertyVetoException, wt.util.WTException
    {
        // As with setNotebook, passing null ends in a veto from parentFolderReferenceValidate.
        setParentFolderReference((v == null) ? null : ObjectReference.newObjectReference(v));
    }

    public void setParentFolderReference( ObjectReference v ) throws wt.util.WTPropertyVetoException
    {
        parentFolderReferenceValidate(v);
        this.parentFolderReference = v;
    }


    void parentFolderReferenceValidate( ObjectReference v )
            throws wt.util.WTPropertyVetoException
    {

        if(v == null  || v.getReferencedClass() == null)
            throw new WTPropertyVetoException("wt.introspection.introspectionResource", "22", new Object[]{ new PropertyDisplayName(CLASSNAME,PARENT_FOLDER_REFERENCE)  }, new PropertyChangeEvent(this, PARENT_FOLDER_REFERENCE, this.parentFolderReference, this.parentFolderReference ));

        if(  v != null && v.getReferencedClass() != null && ! NotebookFolder.class.isAssignableFrom(v.getReferencedClass()) )
            throw new WTPropertyVetoException("wt.introspection.introspectionResource", "35", new Object[]{ new PropertyDisplayName(CLASSNAME,PARENT_FOLDER_REFERENCE)  , "ObjectReference" }, new PropertyChangeEvent(this, PARENT_FOLDER_REFERENCE, this.parentFolderReference, this.parentFolderReference ));
    }



    // definition
    ObjectReference definitionReference;

    public CollaborationTemplate getDefinition() {
        return ( definitionReference != null ) ? ((CollaborationTemplate)definitionReference.getObject()) : null;
    }

    public ObjectReference getDefinitionReference() {
        return definitionReference;
    }

    public void setDefinition( CollaborationTemplate v ) throws wt.util.WTPropertyVetoException, wt.util.WTException
    {
        // A null template becomes a null reference, which definitionReferenceValidate rejects.
        setDefinitionReference((v == null) ? null : ObjectReference.newObjectReference(v));
    }

    public void setDefinitionReference( ObjectReference v ) throws wt.util.WTPropertyVetoException
    {
        definitionReferenceValidate(v);
        this.definitionReference = v;
    }


    void definitionReferenceValidate( ObjectReference v )
            throws wt.util.WTPropertyVetoException
    {

        // Same required-reference and type checks as the other references, with
        // CollaborationTemplate as the required type. The property name is given here as a
        // literal, because no constant is declared for it.
        if(v == null  || v.getReferencedClass() == null)
            throw new WTPropertyVetoException("wt.introspection.introspectionResource", "22", new Object[]{ new PropertyDisplayName(CLASSNAME,"definitionReference")  }, new PropertyChangeEvent(this, "definitionReference", this.definitionReference, this.definitionReference ));

        if(  v != null && v.getReferencedClass() != null && ! CollaborationTemplate.class.isAssignableFrom(v.getReferencedClass()) )
            throw new WTPropertyVetoException("wt.introspection.introspectionResource", "35", new Object[]{ new PropertyDisplayName(CLASSNAME,"definitionReference")  , "ObjectReference" }, new PropertyChangeEvent(this, "definitionReference", this.definitionReference, this.definitionReference ));
    }



    // eventSet
    static int EVENT_SET_UPPER_LIMIT = -1;
    /**
     * Set of event strings; it is written as an object on streams and as its string form in the
     * datastore.
     */
    WTStringSet eventSet;

    // The version UID for this class.
    public static final long EXTERNALIZATION_VERSION_UID  = 5591990906392241428L;

    public WTStringSet getEventSet() {
        return eventSet;
    }

    public void setEventSet( WTStringSet v )  {
        // Assigns directly with no validation, so null and any set are accepted.
        this.eventSet = v;
    }






    /**
      * Returns the Conceptual Class name of this Object
      **/
    public String getConceptualClassname()
    {
       // Returns the name of the concrete NotebookFolder class, not this abstract base, so
       // introspection lookups use the subclass's metadata.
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
        // This literal must equal EXTERNALIZATION_VERSION_UID and the value readVersion checks. If
        // it did not, every stream this class writes would be rejected on read.
        long classVersion=5591990906392241428L;
        output.writeLong(classVersion);

        // write out superclass portion of the object ...

        super.writeExternal(output);

        // write out the portion of the object defined by this class...
        output.writeObject(definitionReference);
        // The field order here must match readVersion5591990906392241428L exactly, because the
        // stream carries no field names.
        output.writeObject(description);
        output.writeObject(eventSet);
        output.writeBoolean(hotlist);
        output.writeObject(notebookReference);
        output.writeObject(parentFolderReference);
    }

    /**
     * Writes only the superclass portion, letting a subclass bypass this class's fields.
     */
    protected void super_writeExternal_NotebookFolder(ObjectOutput output) throws IOException
    {
        super.writeExternal(output);
    }
    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException
    {
        long classVersion  = input.readLong();
        // Passes superAlreadyDone as false, so the superclass state is read inside readVersion,
        // right after the version long.
        readVersion((NotebookFolder)this, input, classVersion, false, false);
    }

    protected void super_readExternal_NotebookFolder(ObjectInput input) throws IOException, ClassNotFoundException
    {
        // Reads only the superclass portion of the stream.
        super.readExternal(input);
    }

    public void writeExternal(PersistentStoreIfc output) throws java.sql.SQLException, wt.pom.DatastoreException
    {
        // Superclass columns are written first, then this class's columns by name; column order
        // does not matter on this path.
        super.writeExternal(output);

        output.writeObject("definitionReference", definitionReference, wt.fc.ObjectReference.class, true );
        output.setString("description", description );
        // The event set is stored as its toString form, or as null when there is no set.
        output.setString("eventSet", (eventSet == null) ? null : eventSet.toString() );
        output.setBoolean("hotlist", hotlist );
        output.writeObject("notebookReference", notebookReference, wt.fc.ObjectReference.class, true );
        output.writeObject("parentFolderReference", parentFolderReference, wt.fc.ObjectReference.class, true );
    }

    public void readExternal(PersistentRetrieveIfc input) throws java.sql.SQLException, wt.pom.DatastoreException
    {
        // Superclass columns are read first, mirroring writeExternal(PersistentStoreIfc).
        super.readExternal(input);

        definitionReference = (wt.fc.ObjectReference) input.readObject("definitionReference", definitionReference, wt.fc.ObjectReference.class, true );
        description = input.getString( "description" );
        // A new WTStringSet is built from the stored string, the counterpart of the toString
        // written above.
        eventSet = new WTStringSet( input.getString( "eventSet" ) );
        hotlist = input.getBoolean( "hotlist" );
        notebookReference = (wt.fc.ObjectReference) input.readObject("notebookReference", notebookReference, wt.fc.ObjectReference.class, true );
        parentFolderReference = (wt.fc.ObjectReference) input.readObject("parentFolderReference", parentFolderReference, wt.fc.ObjectReference.class, true );
    }

    boolean readVersion5591990906392241428L(ObjectInput input, long thisVersion, boolean superDone)
        throws java.io.IOException, java.lang.ClassNotFoundException
    {
        // When the caller has already read the superclass state, only this class's six fields are
        // consumed.
        if(!superDone)
        	super.readExternal(input);
        // The order of reads and their casts mirror writeExternal(ObjectOutput): definition,
        // description, eventSet, hotlist, notebook, parent folder.
        definitionReference = (ObjectReference)input.readObject();
        description = (String)input.readObject();
        eventSet = (WTStringSet)input.readObject();
        hotlist = input.readBoolean();
        notebookReference = (ObjectReference)input.readObject();
        parentFolderReference = (ObjectReference)input.readObject();
		return true;
	}

    protected boolean readVersion(NotebookFolder thisObject, ObjectInput input, long thisVersion, boolean superAlreadyDone, boolean useMethodIntercept)
            throws java.io.IOException, java.lang.ClassNotFoundException
    {
        // Only the current version is read directly. For example, a stream carrying
        // 5591990906392241428 goes to readVersion5591990906392241428L.
        if ( thisVersion == 5591990906392241428L ) {
            return readVersion5591990906392241428L( input, thisVersion, superAlreadyDone);
            }
		else if ( thisVersion == 5591990906392241428L ) {
			return ((NotebookFolder)this).readVersion5591990906392241428L( input, thisVersion, superAlreadyDone );
		} else {
               // Any other version is handed to readOldVersion. After it returns, a read from
               // PDSObjectInput asks EvolvableHelper to rewrite the evolved blobbed object.
               boolean superCalled = readOldVersion( input, thisVersion, superAlreadyDone, useMethodIntercept );
               if(input instanceof wt.pds.PDSObjectInput)
                                // request rewrite
		EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
                       return superCalled;
             }
    }

    protected boolean super_readVersion_NotebookFolder(_NotebookFolder thisObject, ObjectInput input, long thisVersion, boolean superAlreadyDone, boolean useMethodIntercept)
            throws java.io.IOException, java.lang.ClassNotFoundException
    {
        // Exposes the superclass's version dispatch, so callers can run it without this class's
        // field handling.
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
		// Rejects every non-current version. A stream version of 1 produces a message naming 1 as
		// the stream version and 5591990906392241428 as the local one.
		throw new InvalidClassException(CLASSNAME, "Local class not compatible: " + "stream classdesc externalizationVersionUID=" + thisVersion + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID); 		
	}
}
