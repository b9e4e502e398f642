package wt.workflow.notebook;

import java.io.Externalizable;
import java.sql.SQLException;

import wt.folder.CabinetReference;
import wt.folder.FolderingInfo;
import wt.folder.SubFolderReference;
import wt.introspection.ClassInfo;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTStringUtilities;

/**
 * Provides the mechanism for storing and accessing the attributes of the
 * FolderedBookmark class
 */
public abstract class _FolderedBookmark 
	extends Bookmark 
	implements wt.folder.Foldered,wt.admin.DomainAdministered,Externalizable 
{
	/**
	 * Adds folderingInfo on top of the Bookmark state. This placement is separate from the
	 * NotebookFolder reference inherited from _Bookmark.
	 */
	static final long serialVersionUID = 1;

	static final String RESOURCE = "wt.workflow.notebook.notebookResource";
	static final String CLASSNAME = FolderedBookmark.class.getName();

	/**
	 * Folder organizational information for object
	 */
	FolderingInfo folderingInfo ;
				
				
	/**
	 * Retrieves the FolderingInfo of this object
	 *
	 * @see #setFolderingInfo( FolderingInfo )
	 */
	public FolderingInfo getFolderingInfo ()
	{
		return folderingInfo;
	}

	/**
	 * Sets the FolderingInfo of this object
	 *
	 * @param newFolderingInfo The new FolderingInfo of this object.
	 * @see #getFolderingInfo
	 */
	public void setFolderingInfo(FolderingInfo newFolderingInfo)
	{
		
		// No validation is done. A null value makes the cabinet and parent-folder accessors return
		// null.
		folderingInfo = newFolderingInfo ;
	}
	
	/**
	 * Retrieves the name of the cabinet that this object is stored into,
	 * or null if there is no foldering information.
	 * 
	 * @see #getCabinet
	 * @see #getFolderingInfo
	 */
	public String  getCabinetName()
	{
	  try
	  {
		// A NullPointerException anywhere in the chain, whether from missing foldering info or a
		// missing cabinet, is turned into null.
		return getFolderingInfo().getCabinet().getName() ;
	  }
	  catch(NullPointerException e)
	  {
		return null ;
	  }
	}

	/**
	 * Retrieves the cabinet that this object is stored into,
	 * or null if there is no foldering information.
	 * 
	 * @see wt.folder.CabinetReference
	 * @see #getCabinetName
	 * @see #getFolderingInfo
	 */
	public CabinetReference  getCabinet()
	{
	  try
	  {
		// A missing folderingInfo yields null instead of an exception.
		return getFolderingInfo().getCabinet() ;
	  }
	  catch(NullPointerException e)
	  {
		return null ;
	  }
	}

	/**
	 * Retrieves the parent folder that this object is stored into,
	 * or null if there is no foldering information.
	 * 
	 * @see wt.folder.SubFolderReference
	 * @see #getFolderingInfo
	 */
	public SubFolderReference  getParentFolder()
	{
	  try
	  {
		// A missing folderingInfo yields null. Otherwise the parent folder comes from
		// folderingInfo and may itself be null.
		return getFolderingInfo().getParentFolder() ;
	  }
	  catch(NullPointerException e)
	  {
		return null ;
	  }
	}

  /**
   * Introspection uses the concrete FolderedBookmark name.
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
   * The matching reader's name writes the minus sign as an underscore:
   * readVersion_3504074601831480515L.
   */
  public static final long EXTERNALIZATION_VERSION_UID = -3504074601831480515L;

  /**
   * Writes the externalization version followed by the superclass state and the fields.
   */
  public void writeExternal(java.io.ObjectOutput output)
   	 throws java.io.IOException
   	 {

		// Layout: this version, then the full Bookmark stream with its own version, then
		// folderingInfo. The reader must consume them in the same order.
		output.writeLong(EXTERNALIZATION_VERSION_UID);
		super.writeExternal( output );
		output.writeObject( folderingInfo );
	}
	protected void super_writeExternal_FolderedBookmark( java.io.ObjectOutput output )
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
		readVersion( (FolderedBookmark) this, input, oldVersionUID, false, false);
	 }

	protected void super_readExternal_FolderedBookmark( java.io.ObjectInput input )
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
		super.writeExternal( store );
		// The column name is a literal and must match the one used in
		// readExternal(PersistentRetrieveIfc).
		store.writeObject( "folderingInfo", folderingInfo, FolderingInfo.class, true );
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
		folderingInfo = (FolderingInfo)store.readObject("folderingInfo", folderingInfo, FolderingInfo.class, true);
	}

	boolean readVersion_3504074601831480515L(java.io.ObjectInput input,long oldVersionUID,boolean setLoaded)
    throws java.io.IOException, java.lang.ClassNotFoundException
	{
		if ( !setLoaded )
			super.readExternal( input );

		// folderingInfo comes after the superclass state, as writeExternal writes it.
		folderingInfo =(wt.folder.FolderingInfo) input.readObject();
		return true;
	}

	/**
	 * Reads the object state written with the given externalization version.
	 * Unknown versions are handed to readOldVersion.
	 */
	protected boolean readVersion( FolderedBookmark classInstance, java.io.ObjectInput input, long oldVersionUID, boolean setLoaded, boolean calledByDB )
   	 throws java.io.IOException, java.lang.ClassNotFoundException
   	 {
		// Only the exact current version is read. Other versions go to readOldVersion, which
		// throws here.
		if( oldVersionUID == -3504074601831480515L )
		{
			return readVersion_3504074601831480515L( input, oldVersionUID, calledByDB );
		}
		if( oldVersionUID == -3504074601831480515L )
		{
			return ((FolderedBookmark) this).readVersion_3504074601831480515L( input, oldVersionUID, calledByDB );
		}

		boolean rewriteEvolvedObject = readOldVersion( input, oldVersionUID, setLoaded, calledByDB );

		// For datastore blobs, an older-version read requests a rewrite in the current layout.
		if ( input instanceof wt.pds.PDSObjectInput )
			wt.fc.EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();

		return rewriteEvolvedObject;
	 }

	protected boolean super_readVersion_FolderedBookmark( _FolderedBookmark classInstance, java.io.ObjectInput input,long oldVersionUID, boolean setLoaded, boolean calledByDB )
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
		// The message includes both the stream version and the local version.
		throw new java.io.InvalidClassException(CLASSNAME,"Local class not compatible: stream classdesc externalizationVersionUID=" + 
			oldVersionUID + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID );
	}
}
