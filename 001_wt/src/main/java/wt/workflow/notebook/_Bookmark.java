package wt.workflow.notebook;

import java.io.Externalizable;
import java.net.URL;
import java.sql.SQLException;

import wt.fc.ObjectReference;
import wt.fc.PersistenceHelper;
import wt.introspection.ClassInfo;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.org.WTPrincipalReference;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.type.TypeManaged;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.util.WTStringUtilities;

/**
 * Base state for Bookmark: url, description, creator, modifier and references to a NotebookFolder
 * and a Notebook. The state is written both to object streams and to datastore columns, and each
 * path has its own reader that must follow the writer's field order.
 */
public abstract class _Bookmark
	extends NotebookComponent
	implements TypeManaged, Externalizable
{
	static final long serialVersionUID = 1;

	static final String RESOURCE = "wt.workflow.notebook.notebookResource";
	static final String CLASSNAME = Bookmark.class.getName();

	/**
	 * Retrieves the url field
	 *
	 * @return The url value for this Bookmark
	 * @see #setUrl
	 * @see #URL
	 */
	public URL getUrl() {
		return url;
	}
	/**
	 * Sets the value for the url field after it has been validated
	 * To prevent the setting of invalid data, prefer using this method
	 * over local API.
	 *
	 * @see #getUrl()
	 * @see #URL
	 * @see #urlValidate(java.net.URL)
	 */
	public void setUrl(URL newURL)
		throws WTPropertyVetoException
	{
		// Validation runs before assignment, so a veto leaves the previous value in place.
		urlValidate(newURL);
		url = newURL;
	}
	/**
	 * Accepts every value, including null, so setUrl never vetoes.
	 */
	void urlValidate(URL newURL)
		throws WTPropertyVetoException
	{
	}
	/**
	 * The URL of the Bookmark
	 */
	public static final String URL = "url";
	URL url ;

	/**
	 * The maximum number of characters allowed for a value stored in the description field.
	 * Looked up from the introspection info on first validation.
	 */
	static int DESCRIPTION_UPPER_LIMIT = -1;
	/**
	 * Retrieves the description field
	 *
	 * @return The description value for this Bookmark
	 * @see #setDescription
	 * @see #descriptionValidate(String)
	 * @see #DESCRIPTION_UPPER_LIMIT
	 * @see #DESCRIPTION
	 */
	public String getDescription() {
		return description;
	}
	/**
	 * Sets the value for the description field after it has been validated
	 * To prevent the setting of invalid data, prefer using this method
	 * over local API.
	 *
	 * @see #getDescription()
	 * @see #descriptionValidate(String)
	 * @see #DESCRIPTION_UPPER_LIMIT
	 * @see #DESCRIPTION
	 */
	public void setDescription(String newDescription)
		throws WTPropertyVetoException
	{
		descriptionValidate(newDescription);
		description = newDescription;
	}
	void descriptionValidate(String newDescription)
		throws WTPropertyVetoException
	{
		// The limit is cached in a static field shared by all instances and starts at -1. Any
		// value below 1 triggers a new lookup, so the lookup repeats on every call if
		// introspection reports a limit under 1.
		if ( DESCRIPTION_UPPER_LIMIT < 1 )
		{
			try
			{
				// The "UpperLimit" value from introspection is cast to Integer. If introspection
				// fails, the limit falls back to 200 characters.
				DESCRIPTION_UPPER_LIMIT = ((Integer) WTIntrospector.getClassInfo(_Bookmark.CLASSNAME).getPropertyDescriptor(DESCRIPTION).getValue("UpperLimit")).intValue();
			}
			catch ( WTIntrospectionException e )
			{
				DESCRIPTION_UPPER_LIMIT = 200;
			}
		}

		// A null description is always accepted.
		if ( newDescription != null )
		{
			// A value that fails the stored-length check against the limit is vetoed, and the
			// field keeps its old value.
			if ( !PersistenceHelper.checkStoredLength(newDescription.toString(),DESCRIPTION_UPPER_LIMIT,true) )
			{
				// The message shows the smaller of the limit and DB_MAX_SQL_STRING_SIZE /
				// DB_MAX_BYTES_PER_CHAR. For example, with a limit of 200 and a quotient of 1333
				// it shows 200.
				throw new WTPropertyVetoException("wt.introspection.introspectionResource","20",
						new Object[] {new wt.introspection.PropertyDisplayName(CLASSNAME,DESCRIPTION),
							String.valueOf(Math.min(DESCRIPTION_UPPER_LIMIT,PersistenceHelper.DB_MAX_SQL_STRING_SIZE/PersistenceHelper.DB_MAX_BYTES_PER_CHAR))},
						new java.beans.PropertyChangeEvent(this,DESCRIPTION,description,newDescription));
			}
		}
	}
	/**
	 * The description for the Bookmark
	 */
	public static final String DESCRIPTION = "description";
	String description ;

	/**
	 * Retrieves the creator field
	 *
	 * @return The creator value for this Bookmark
	 * @see #setCreator
	 * @see #creatorValidate(WTPrincipalReference)
	 * @see #CREATOR
	 */
	public WTPrincipalReference getCreator() {
		return creator;
	}
	/**
	 * Sets the value for the creator field after it has been validated
	 * To prevent the setting of invalid data, prefer using this method
	 * over local API.
	 *
	 * @see #getCreator()
	 * @see #creatorValidate(WTPrincipalReference)
	 * @see #CREATOR
	 */
	public void setCreator(WTPrincipalReference newCreator)
		throws WTPropertyVetoException
	{
		creatorValidate(newCreator);
		creator = newCreator;
	}
	void creatorValidate(WTPrincipalReference newCreator)
		throws WTPropertyVetoException
	{
		// Creator is mandatory. The veto carries the old and new values in a PropertyChangeEvent.
		if ( newCreator == null )
		{
			throw new WTPropertyVetoException("wt.fc.fcResource","22",
					new Object[] {new wt.introspection.PropertyDisplayName(CLASSNAME,CREATOR)},
					new java.beans.PropertyChangeEvent(this,CREATOR,creator,newCreator));
		}
	}
	/**
	 * The creator of the Bookmark
	 */
	public static final String CREATOR = "creator";
	WTPrincipalReference creator ;

	/**
	 * Retrieves the modifier field
	 *
	 * @return The modifier value for this Bookmark
	 * @see #setModifier
	 * @see #modifierValidate(WTPrincipalReference)
	 * @see #MODIFIER
	 */
	public WTPrincipalReference getModifier() {
		return modifier;
	}
	/**
	 * Sets the value for the modifier field after it has been validated
	 * To prevent the setting of invalid data, prefer using this method
	 * over local API.
	 *
	 * @see #getModifier()
	 * @see #modifierValidate(WTPrincipalReference)
	 * @see #MODIFIER
	 */
	public void setModifier(WTPrincipalReference newModifier)
		throws WTPropertyVetoException
	{
		modifierValidate(newModifier);
		modifier = newModifier;
	}
	void modifierValidate(WTPrincipalReference newModifier)
		throws WTPropertyVetoException
	{
		// Modifier is mandatory, with the same veto as creator.
		if ( newModifier == null )
		{
			throw new WTPropertyVetoException("wt.fc.fcResource","22",
					new Object[] {new wt.introspection.PropertyDisplayName(CLASSNAME,MODIFIER)},
					new java.beans.PropertyChangeEvent(this,MODIFIER,modifier,newModifier));
		}
	}
	/**
	 * The modifier of the Bookmark
	 */
	public static final String MODIFIER = "modifier";
	WTPrincipalReference modifier ;

	/**
	 *  this link logically identifies the NotebookFolder in which the Bookmark
	 *  instance resides. Not to be confused with wt.folder.Foldered classes.
	 */
	public static final String FOLDER = "folder";
	/**
	 * Getter for the folder property.
	 * @return folder
	 */
	public NotebookFolder getFolder()
	{
		// Resolves the reference on every call and returns null when no reference is set.
		return ( folderReference != null ) ? (NotebookFolder)((ObjectReference)folderReference).getObject() : null;
	}
	/**
	 * Getter for the folder property.
	 * @return folderReference
	 */
	public ObjectReference getFolderReference()
	{
		return folderReference;
	}
	/**
	 * Holds the value of the folder property
	 */
	public static final String FOLDER_REFERENCE ="folderReference";
	ObjectReference folderReference ;

	/**
	 * Setter for the folderReference property.
	 * @param obj NotebookFolder
	 * @throws WTException
	 */
	public void setFolder(NotebookFolder obj)
		throws WTException
	{
		// Passing null clears the reference. Neither folder setter validates its argument.
		setFolderReference( (obj == null) ?  null : ObjectReference.newObjectReference(obj));
	}
	/**
	 * Setter for the folder property.
	 * @param ref ObjectReference
	 */
	public void setFolderReference(ObjectReference ref)
	{
		folderReference = ref ;
	}

	/**
	 *  the linked Notebook to which the Bookmark logically resides
	 */
	public static final String NOTEBOOK = "notebook";
	/**
	 * Getter for the notebook property.
	 * @return notebook
	 */
	public Notebook getNotebook()
	{
		return ( notebookReference != null ) ? (Notebook)((ObjectReference)notebookReference).getObject() : null;
	}
	/**
	 * Setter for the notebookReference property.
	 * @param obj Notebook
	 * @throws WTException
	 */
	public void setNotebook(Notebook obj)
		throws WTException
	{
		setNotebookReference( (obj == null) ? null : ObjectReference.newObjectReference(obj) );
	}
	/**
	 * Getter for the notebook property.
	 * @return notebookReference
	 */
	public ObjectReference getNotebookReference()
	{
		return notebookReference;
	}
	/**
	 * Holds the value of the notebook property
	 */
	public static final String NOTEBOOK_REFERENCE ="notebookReference";
	ObjectReference notebookReference ;

	/**
	 * Setter for the notebook property.
	 * @param ref ObjectReference
	 */
	public void setNotebookReference(ObjectReference ref)
	{
		notebookReference = ref ;
	}

	/**
	 * Returns Bookmark's name rather than _Bookmark's, so introspection describes the concrete
	 * class.
	 */
	public java.lang.String getConceptualClassname()
	{
		return CLASSNAME;
	}
	public ClassInfo getClassInfo()
		throws WTIntrospectionException
	{
		return WTIntrospector.getClassInfo(getConceptualClassname());
	}
	public java.lang.String getType()
	{
		String displayName;
		try
		{
			displayName = getClassInfo().getDisplayName();
		}
		catch (WTIntrospectionException wie)
		{
			// If introspection fails, the display name is the tail of the class name after '.'.
			displayName = WTStringUtilities.tail(getConceptualClassname(),'.');

		}
		return displayName;
	}

	/**
	 * Written at the head of every stream. readVersion accepts only an exact match, so any change
	 * to the stream layout needs a new value.
	 */
	public static final long EXTERNALIZATION_VERSION_UID = 218480053965703777L;

	/**
	 * Writes the externalization version followed by the superclass state and the fields.
	 */
  public void writeExternal(java.io.ObjectOutput output)
   	 throws java.io.IOException
   	 {

		// Stream layout: version, superclass state, then creator, description, folderReference,
		// modifier, notebookReference, url. readVersion218480053965703777L reads in exactly this
		// order.
		output.writeLong(EXTERNALIZATION_VERSION_UID);
		super.writeExternal( output );
		output.writeObject( creator );
		output.writeObject( description );
		output.writeObject( folderReference );
		output.writeObject( modifier );
		output.writeObject( notebookReference );
		output.writeObject( url );
	}
	protected void super_writeExternal_Bookmark( java.io.ObjectOutput output )
	    throws java.io.IOException
	{
		super.writeExternal( output );
	}
	/**
	 * Reads the externalization version and dispatches to the matching reader.
	 */
  public void readExternal(java.io.ObjectInput input)
   	 throws java.io.IOException, java.lang.ClassNotFoundException
   	 {
		long oldVersionUID = input.readLong();
		// setLoaded is false, so the superclass state is read from the stream as well.
		readVersion( (Bookmark) this, input, oldVersionUID, false, false);
	 }

	protected void super_readExternal_Bookmark( java.io.ObjectInput input )
        throws java.io.IOException, java.lang.ClassNotFoundException
    {
		super.readExternal( input );
    }

	/**
	 * Writes the raw fields to the datastore.
	 * @param store PersistentStoreIfc
	 * @throws SQLException
	 * @throws DatastoreException
	 */
	public void writeExternal( PersistentStoreIfc store )
		throws SQLException, DatastoreException
	{
		// Columns are keyed by the field-name constants. The datastore reader below must handle
		// the same names.
		super.writeExternal( store );
		store.writeObject( CREATOR, creator, WTPrincipalReference.class, true );
		store.setString( DESCRIPTION, description );
		store.writeObject( FOLDER_REFERENCE, folderReference, ObjectReference.class, true );
		store.writeObject( MODIFIER, modifier, WTPrincipalReference.class, true );
		store.writeObject( NOTEBOOK_REFERENCE, notebookReference, ObjectReference.class, true );
		store.setObject( URL, url );
	}
	/**
	 * Reads the raw fields from the datastore.
	 * @param store PersistentRetrieveIfc
	 * @throws SQLException
	 * @throws DatastoreException
	 */
	public void readExternal( PersistentRetrieveIfc store )
		throws SQLException, wt.pom.DatastoreException
	{
		super.readExternal( store );
		creator = (WTPrincipalReference)store.readObject(CREATOR, creator, WTPrincipalReference.class, true);
		description = store.getString( DESCRIPTION );
		folderReference = (ObjectReference)store.readObject(FOLDER_REFERENCE, folderReference, ObjectReference.class, true);
		modifier = (WTPrincipalReference)store.readObject(MODIFIER, modifier, WTPrincipalReference.class, true);
		notebookReference = (ObjectReference)store.readObject(NOTEBOOK_REFERENCE, notebookReference, ObjectReference.class, true);
		url = (java.net.URL)store.getObject( URL );
	}

	/**
	 * Reads the fields in the order writeExternal writes them. A true setLoaded skips the
	 * superclass state because the caller has already consumed it.
	 */
	boolean readVersion218480053965703777L(java.io.ObjectInput input,long oldVersionUID,boolean setLoaded)
    throws java.io.IOException, java.lang.ClassNotFoundException
	{
		if ( !setLoaded )
			super.readExternal( input );

		creator =(wt.org.WTPrincipalReference) input.readObject();
		description =(java.lang.String) input.readObject();
		folderReference =(wt.fc.ObjectReference) input.readObject();
		modifier =(wt.org.WTPrincipalReference) input.readObject();
		notebookReference =(wt.fc.ObjectReference) input.readObject();
		url =(java.net.URL) input.readObject();
		return true;
	}

	/**
	 * Reads the object state written with the given externalization version.
	 * Unknown versions are handed to readOldVersion.
	 */
	protected boolean readVersion( Bookmark classInstance, java.io.ObjectInput input, long oldVersionUID, boolean setLoaded, boolean calledByDB )
   	 throws java.io.IOException, java.lang.ClassNotFoundException
   	 {
		// Only the exact current version is read directly. Any other version goes to
		// readOldVersion, which throws in this class.
		if( oldVersionUID == 218480053965703777L )
		{
			return readVersion218480053965703777L( input, oldVersionUID, calledByDB );
		}
		if( oldVersionUID == 218480053965703777L )
		{
			return ((Bookmark) this).readVersion218480053965703777L( input, oldVersionUID, calledByDB );
		}

		boolean rewriteEvolvedObject = readOldVersion( input, oldVersionUID, setLoaded, calledByDB );

		// When reading from a datastore blob, an older-version read asks for the blob to be
		// rewritten in the current layout.
		if ( input instanceof wt.pds.PDSObjectInput )
			wt.fc.EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();

		return rewriteEvolvedObject;
	 }

	/**
	 * Exposes NotebookComponent's version reader so callers can bypass this class's override.
	 */
	protected boolean super_readVersion_Bookmark( _Bookmark classInstance, java.io.ObjectInput input,long oldVersionUID, boolean setLoaded, boolean calledByDB )
        throws java.io.IOException, java.lang.ClassNotFoundException
    {
		return super.readVersion( classInstance, input, oldVersionUID, setLoaded, calledByDB );
    }
	/**
	 * Rejects stream versions this class cannot read.
	 * @param input ObjectInput
	 */
	boolean readOldVersion(java.io.ObjectInput input, long oldVersionUID, boolean setLoaded, boolean calledByDB )
   		 throws java.io.IOException, java.lang.ClassNotFoundException
  	{
		// The message reports both the stream's version and the local version.
		throw new java.io.InvalidClassException(CLASSNAME,"Local class not compatible: stream classdesc externalizationVersionUID=" +
			oldVersionUID + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID );
	}
}
