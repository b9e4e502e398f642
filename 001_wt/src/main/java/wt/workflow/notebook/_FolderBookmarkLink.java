package wt.workflow.notebook;

import java.io.Externalizable;
import java.sql.SQLException;

import wt.introspection.ClassInfo;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTPropertyVetoException;
import wt.util.WTStringUtilities;

/**
 * Link between a Bookmark (role A, bookmark) and a NotebookFolder (role B, folder).
 */
public abstract class _FolderBookmarkLink
	extends wt.fc.ForeignKeyLink
	implements Externalizable
{
	static final long serialVersionUID = 1;
	static final String RESOURCE = "wt.workflow.notebook.notebookResource";
	static final String CLASSNAME = FolderBookmarkLink.class.getName();

	/**
	 * Bookmark is role A and the folder is role B. The getters cast the role objects, so a role
	 * holding another type throws ClassCastException.
	 */
	public static final String BOOKMARK_ROLE = "bookmark";
	public static final String FOLDER_ROLE = "folder";

	/**
	 * Retrieves the bookmark reference(s)
	 *
	 * @return the Bookmark(bookmark)
	 *
	 * @see #setBookmark
	 * @see #BOOKMARK_ROLE
	 */
	public Bookmark getBookmark() {
		return (Bookmark)getRoleAObject();
	}

	/**
	 * Sets the value for the bookmark reference(s) after it has been validated
	 * To prevent the setting of invalid data, prefer using this method
	 * over local API.
	 *
	 * @see #getBookmark()
	 * @see #BOOKMARK_ROLE
	 */
	public void setBookmark( Bookmark bookmark)
		throws WTPropertyVetoException
	{
		setRoleAObject( bookmark);
	}

	/**
	 * Retrieves the folder reference(s)
	 *
	 * @return the NotebookFolder(folder)
	 *
	 * @see #setFolder
	 * @see #FOLDER_ROLE
	 */
	public NotebookFolder getFolder() {
		return (NotebookFolder)getRoleBObject();
	}

	/**
	 * Sets the value for the folder reference(s) after it has been validated
	 * To prevent the setting of invalid data, prefer using this method
	 * over local API.
	 *
	 * @see #getFolder()
	 * @see #FOLDER_ROLE
	 */
	public void setFolder( NotebookFolder folder)
		throws WTPropertyVetoException
	{
		setRoleBObject( folder);
	}

  /**
   * Introspection uses the concrete FolderBookmarkLink name.
   */
  public java.lang.String getConceptualClassname(){
    return CLASSNAME;
  }

  public ClassInfo getClassInfo()
    throws WTIntrospectionException{
    return WTIntrospector.getClassInfo(getConceptualClassname());
  }

  public java.lang.String getType(){
    String displayName;
    try
    {
      displayName=getClassInfo().getDisplayName();
    }
    catch(WTIntrospectionException wie)
    {
      displayName=WTStringUtilities.tail(getConceptualClassname(),'.');
    }
    return displayName;
  }

  /**
   * The value is equal to _FolderSubFolderLink's. Each class checks only its own constant.
   */
  public static final long EXTERNALIZATION_VERSION_UID = 2454203546147727912L;
  
  /**
   * Writes the externalization version followed by the superclass state.
   */
  public void writeExternal(java.io.ObjectOutput output)
    throws java.io.IOException
  {
    
    // The link has no fields of its own, so its stream is just the version followed by the
    // superclass state, which carries the roles.
    output.writeLong(EXTERNALIZATION_VERSION_UID);
    super.writeExternal(output);
  }

  protected void super_writeExternal_FolderBookmarkLink(java.io.ObjectOutput output)
    throws java.io.IOException
  {
    super.writeExternal(output);
  }
  /**
   * Reads the externalization version and dispatches to the matching reader.
   */
  public void readExternal(java.io.ObjectInput input)
    throws java.io.IOException, java.lang.ClassNotFoundException 
    {
      long oldVersionUID=input.readLong();
      readVersion((FolderBookmarkLink) this, input, oldVersionUID,false,false);
    }
  
  protected void super_readExternal_FolderBookmarkLink(java.io.ObjectInput input)
    throws java.io.IOException, java.lang.ClassNotFoundException
  {
    super.readExternal(input);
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
    // No columns of its own. The role references are stored by the superclass.
    super.writeExternal( store );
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
  }
  
  /**
   * Nothing beyond superclass state is read. With setLoaded true the method reads nothing.
   */
  boolean readVersion2454203546147727912L(java.io.ObjectInput input,long oldVersionUID,boolean setLoaded)
    throws java.io.IOException, java.lang.ClassNotFoundException
  {
    if ( !setLoaded )
      super.readExternal( input );
    return true;
  }
  
  /**
   * Reads the object state written with the given externalization version.
   * Unknown versions are handed to readOldVersion.
   */
  protected boolean readVersion( FolderBookmarkLink classInstance, java.io.ObjectInput input, long oldVersionUID, boolean setLoaded, boolean calledByDB )
    throws java.io.IOException, java.lang.ClassNotFoundException
    {
      // Any version other than this exact one is rejected by readOldVersion.
      if( oldVersionUID == 2454203546147727912L )
      {
        return readVersion2454203546147727912L( input, oldVersionUID, calledByDB );
      }
      
      boolean rewriteEvolvedObject = readOldVersion( input, oldVersionUID, setLoaded, calledByDB );
      
      // Reached only if readOldVersion returns. For datastore blobs it requests a rewrite in the
      // current layout.
      if ( input instanceof wt.pds.PDSObjectInput )
        wt.fc.EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
      
      return rewriteEvolvedObject;
    }
  
  protected boolean super_readVersion_FolderBookmarkLink( _FolderBookmarkLink classInstance, java.io.ObjectInput input,long oldVersionUID, boolean setLoaded, boolean calledByDB )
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
    // Both versions appear in the message to identify the mismatch.
    throw new java.io.InvalidClassException(CLASSNAME,"Local class not compatible: stream classdesc externalizationVersionUID=" + 
                                            oldVersionUID + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID );
  }
}
