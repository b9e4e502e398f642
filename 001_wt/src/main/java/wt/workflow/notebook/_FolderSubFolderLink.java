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
 * Link between a NotebookFolder (role A, subFolder) and its parent NotebookFolder (role B, parentFolder).
 */
public abstract class _FolderSubFolderLink
	extends wt.fc.ForeignKeyLink
	implements Externalizable{
	
	static final long serialVersionUID=1;
	static final String RESOURCE="wt.workflow.notebook.notebookResource";
	static final String CLASSNAME=FolderSubFolderLink.class.getName();
	
	/**
	 * The subfolder is role A and its parent is role B. Both getters cast to NotebookFolder, so
	 * any other role type throws ClassCastException.
	 */
	public static final String SUB_FOLDER_ROLE = "subFolder";
	public static final String PARENT_FOLDER_ROLE = "parentFolder";
	
	/**
	 * Retrieves the subFolder reference(s)
	 *
	 * @return the NotebookFolder(subFolder)
	 *
	 * @see #setSubFolder
	 * @see #SUB_FOLDER_ROLE
	 */
	public NotebookFolder getSubFolder(){
		return (NotebookFolder)getRoleAObject();
	}
	
	/**
	 * Sets the value for the subFolder reference(s) after it has been validated
	 * To prevent the setting of invalid data, prefer using this method
	 * over local API.
	 *
	 * @see #getSubFolder()
	 * @see #SUB_FOLDER_ROLE
	 */
	public void setSubFolder(NotebookFolder subFolder)
		throws WTPropertyVetoException{
		// Both role setters declare WTPropertyVetoException and pass the folder through unchanged.
		setRoleAObject( subFolder);
	}
	
	/**
	 * Retrieves the parentFolder reference(s)
	 *
	 * @return the NotebookFolder(parentFolder)
	 *
	 * @see #setParentFolder
	 * @see #PARENT_FOLDER_ROLE
	 */
	public NotebookFolder getParentFolder(){
		return (NotebookFolder)getRoleBObject();
	}
	
	/**
	 * Sets the value for the parentFolder reference(s) after it has been validated
	 * To prevent the setting of invalid data, prefer using this method
	 * over local API.
	 *
	 * @see #getParentFolder()
	 * @see #PARENT_FOLDER_ROLE
	 */
	public void setParentFolder(NotebookFolder parentFolder)
		throws WTPropertyVetoException{
		setRoleBObject( parentFolder);
	}
	
  /**
   * Returns FolderSubFolderLink's name, so display names and class info describe the concrete
   * link.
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
   * The value is equal to _FolderBookmarkLink's. Each class compares only against its own
   * constant.
   */
  public static final long EXTERNALIZATION_VERSION_UID = 2454203546147727912L;
  
  /**
   * Writes the externalization version followed by the superclass state.
   */
  public void writeExternal(java.io.ObjectOutput output)
    throws java.io.IOException
  {
    
    // The stream holds only the version and the superclass state. Adding a field here means a new
    // version and a matching reader.
    output.writeLong(EXTERNALIZATION_VERSION_UID);
    super.writeExternal(output);
  }
  
  protected void super_writeExternal_FolderSubFolderLink(java.io.ObjectOutput output)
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
      readVersion((FolderSubFolderLink) this, input, oldVersionUID,false,false);
    }
  
  protected void super_readExternal_FolderSubFolderLink(java.io.ObjectInput input)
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
    // Nothing is added to the store beyond the superclass columns.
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
   * With setLoaded true, nothing is read. Otherwise only the superclass state is read.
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
  protected boolean readVersion( FolderSubFolderLink classInstance, java.io.ObjectInput input, long oldVersionUID, boolean setLoaded, boolean calledByDB )
    throws java.io.IOException, java.lang.ClassNotFoundException
    {
      // Only this exact version is accepted; all others reach readOldVersion, which throws.
      if( oldVersionUID == 2454203546147727912L )
      {
        return readVersion2454203546147727912L( input, oldVersionUID, calledByDB );
      }
      
      boolean rewriteEvolvedObject = readOldVersion( input, oldVersionUID, setLoaded, calledByDB );
      
      // For input from a datastore blob, an older-version read requests rewriting the blob in the
      // current layout.
      if ( input instanceof wt.pds.PDSObjectInput )
        wt.fc.EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
      
      return rewriteEvolvedObject;
    }
  
  protected boolean super_readVersion_FolderSubFolderLink( _FolderSubFolderLink classInstance, java.io.ObjectInput input,long oldVersionUID, boolean setLoaded, boolean calledByDB )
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
    // The exception names both the stream version and the local version.
    throw new java.io.InvalidClassException(CLASSNAME,"Local class not compatible: stream classdesc externalizationVersionUID=" + 
                                            oldVersionUID + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID );
  }
}
