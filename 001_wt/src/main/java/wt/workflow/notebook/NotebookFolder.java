/*
 * Models a persistent notebook folder that sits either directly under a Notebook or under another
 * NotebookFolder, and holds subfolders and bookmarks. The factory builds an instance, and
 * initialize links it to its parent, gives ownership to the session principal and copies the
 * parent's container and domain. Child lookups query persistence by this folder's object
 * identifier against the children's parent or folder reference key. getChildren merges name-sorted
 * folders and bookmarks and by default drops workflow bookmarks whose target cannot be resolved. A
 * static initializer reads a local property that can force debug logging for the class logger.
 */
package wt.workflow.notebook;

import com.ptc.windchill.annotations.metadata.ForeignKeyRole;
import com.ptc.windchill.annotations.metadata.GenAsPersistable;
import com.ptc.windchill.annotations.metadata.GeneratedForeignKey;
import com.ptc.windchill.annotations.metadata.GeneratedProperty;
import com.ptc.windchill.annotations.metadata.MyRole;
import com.ptc.windchill.annotations.metadata.PropertyConstraints;
import com.ptc.windchill.annotations.metadata.TableProperties;

import java.io.IOException;
import java.io.ObjectInput;
import java.util.Enumeration;
import java.util.Vector;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

import wt.access.AccessControlServerHelper;
import wt.fc.ObjectReference;
import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.fc.WTStringSet;
import wt.log4j.LogR;
import wt.notify.NotificationSubscription;
import wt.ownership.Ownership;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.session.SessionHelper;
import wt.util.WTException;
import wt.util.WTProperties;
import wt.util.WTPropertyVetoException;
import wt.util.WTRuntimeException;
import wt.workflow.collaboration.CollaborationContainer;

/**
 * <B> A Class to represent the a Folder hierarchy that insures us the ability of saving the notebook hierarchy.</B>
 * <OL>
 * 	<LI>The Notebook  is a NotebookComponent.</LI>
 * 	<LI>The NotebookFolder  is a NotebookComponent also.</LI>
 * 	<LI>The NotebookFolders can be subfolders of Notebook or subFolders of NotebookFolders</LI>
 * </OL>
 **/
@GenAsPersistable(superClass = NotebookComponent.class,
   interfaces = { CollaborationContainer.class },
   versions = 5591990906392241428L,
   properties = {
      @GeneratedProperty(name = "description", type = String.class),
      @GeneratedProperty(name = "hotlist", type = boolean.class)
   },
   foreignKeys = {
      @GeneratedForeignKey(name = "NotebookFolderLink",
         foreignKeyRole = @ForeignKeyRole(
            name = "notebook",
            type = Notebook.class,
            constraints = @PropertyConstraints(required = true)
         ),
      myRole = @MyRole(name = "folder", cascade = true)),
      @GeneratedForeignKey(name = "FolderSubFolderLink",
         foreignKeyRole = @ForeignKeyRole(
            name = "parentFolder",
            type = NotebookFolder.class,
            constraints = @PropertyConstraints(required = true)
         ),
         myRole = @MyRole(name = "subFolder", cascade = true)
      )
   },
   tableProperties = @TableProperties(compositeUnique1 = "+notebookReference.key.id+parentFolderReference.key.id+name")
)

public class NotebookFolder extends _NotebookFolder
{
	// Fixed serial version; the persisted field layout is handled by the versioned readVersion
	// method below.
	static final long serialVersionUID = 1L;

	private static final Logger logger = LogR.getLogger(CLASSNAME);
	// Set once in the static block from the local property, which defaults to false when it is
	// absent.
	private static final boolean VERBOSE;

//########################## STATIC INITIALIZER ################################
  static {
	  try
	  {
		  VERBOSE = WTProperties.getLocalProperties().getProperty("wt.workflow.notebook.verbose", false);
		  if(VERBOSE == true) {
			  if(!logger.isDebugEnabled()) {
				  // Raises the level only when debug is not already on, so verbose mode never
				  // lowers an existing level.
				  logger.setLevel(Level.DEBUG);
			     }
		     }
	  }
	  catch (Throwable t)
	  {
		  logger.error("Error initializing " + StandardNotebookService.class.getName(), t);
		  // Any failure while reading properties aborts class loading, and later uses of the class
		  // fail.
		  throw new ExceptionInInitializerError(t);
	  }
  }

//########################## FACTORY ################################
public static NotebookFolder newNotebookFolder(String folderName, CollaborationContainer parent) throws WTException {
	NotebookFolder tmp = new NotebookFolder();
	// The instance is only initialized here, not stored; persisting it is left to the caller.
	tmp.initialize(folderName, parent);
	return (tmp);
	}
//########################## INSTANCE CONSTRUCTOR ################################

protected void initialize(String folderName, CollaborationContainer parent) throws WTException {
	if (logger.isDebugEnabled()) {logger.debug("NotebookFolder.initialize: folderName == "+folderName);}

	try {
		setName(folderName);
		// Exactly one parent link is set: notebookReference for a top-level folder,
		// parentFolderReference for a subfolder. With the composite unique key on notebook, parent
		// folder and name, sibling folders cannot share a name.
		if (parent instanceof Notebook) { setNotebook((Notebook)parent);}
		else if (parent instanceof NotebookFolder) { setParentFolder((NotebookFolder)parent);}
		else throw new RuntimeException ("parent extected to be either Notebook or NotebookFolder");
		// The folder is owned by whichever principal the current session reports.
		Ownership owner = Ownership.newOwnership(SessionHelper.manager.getPrincipal());
		setOwnership(owner);
		// The casts assume both parent types are NotebookComponents, so the folder inherits the
		// parent's container and access domain.
		setContainerReference(((NotebookComponent)parent).getContainerReference());
		setDomainRef(((NotebookComponent)parent).getDomainRef());
		}
	catch (WTPropertyVetoException e) { throw new WTException(e); }
	}
//########################## PUBLIC METHODS ################################
/**
 * Returns an Enumeration of subfolders.
 * @throws WTException
 */

public Enumeration getFolders() throws WTException {
	// Unlike getQR_Folders, this query adds no ordering, so subfolders come back in whatever order
	// the database returns.
	QuerySpec qs = new QuerySpec(NotebookFolder.class);
	qs.appendWhere(new SearchCondition(NotebookFolder.class, "parentFolderReference.key", "=",
			PersistenceHelper.getObjectIdentifier(this)), 0);
	return(PersistenceHelper.manager.find(qs));
 	}
/**
 * Returns an Enumeration of contained Bookmarks.
 * @throws WTException
 */

public Enumeration getBookmarks() throws WTException {
	// Bookmarks are matched on their folderReference key; the result is unordered.
	QuerySpec qs = new QuerySpec(Bookmark.class);
	qs.appendWhere(new SearchCondition(Bookmark.class, "folderReference.key", "=",
			PersistenceHelper.getObjectIdentifier(this)), 0);
	return(PersistenceHelper.manager.find(qs));
 	}


 /**
  * Returns a Vector of the subfolders and bookmarks in this folder.
  */
@Override
public Vector getChildren() throws WTException {
	// The default path validates workflow bookmarks and removes those that cannot be resolved.
	return(getChildren(false));
	}


 /**
  * Returns a Vector of the subfolders and bookmarks in this folder.
  * @param private_means_privately_stored_only true to skip the validation of workflow bookmarks.
  */
public Vector getChildren(boolean private_means_privately_stored_only) throws WTException {
	logger.debug(" Enter NotebookFolder.getChildren(boolean) : IN");

	QueryResult qr1 = getQR_Folders();
	QueryResult qr2 = getQR_Bookmarks();
	// Bookmarks are appended after folders, so the combined list holds all folders by name, then
	// all bookmarks by name.
	qr1.getObjectVectorIfc().append(qr2.getObjectVectorIfc());


	if (logger.isDebugEnabled()) { logger.debug(" Enter NotebookFolder.getChildren(boolean) : OUT");logger.debug(" qr1.size() == "+ qr1.size());}

	// With true, the merged vector is returned with no bookmark validation.
	if(private_means_privately_stored_only) { return(qr1.getObjectVectorIfc().getVector()); }

	else { return(validateWfBookmarkObject((qr1.getObjectVectorIfc().getVector()))); }

	}

 /**
  * Gets the collaboration container in which this object is stored.
  * @return container either a folder or a notebook.
  */
@Override
public CollaborationContainer getParent() throws WTException {

	   CollaborationContainer container = null;

	   // The notebook link is checked first; if neither link is set, for example before
	   // initialize, null is returned.
	   if (this.getNotebook() != null)
	   {
	     container = this.getNotebook();
	   }
	   else if (this.getParentFolder() != null)
	   {
		   container = this.getParentFolder();
	   }
	   return (container);
	 }

@Override
public NotificationSubscription populateSubscription(NotificationSubscription localetch ) throws WTException {
	 try {
		 	// The subscription takes this folder's name as both message and name and is sent
		 	// immediately.
		 	localetch.setSubject(" Subcription Notification");
			localetch.setMessage(this.getName());
			localetch.setName(this.getName());
	        localetch.setSendImmediate(true);
	        // The subscription is marked immutable after its fields are filled in.
	        localetch.setMutable(false);
				}
		catch (WTPropertyVetoException e) {
			throw new WTException(e);
				}
	return(localetch);
	 }
/**
* Returns the event key used for notebook component events.
*/
@Override
public String getEventKey() {
	 // A constant, so every NotebookFolder reports the same event key.
	 return "NEW_NOTEBOOKCOMPONENT";
	 }

//##########################################

@Override
boolean readVersion5591990906392241428L(ObjectInput input, long readSerialVersionUID, boolean superRead) throws IOException, ClassNotFoundException {
	// When superRead is true the caller has already consumed the superclass fields, so they are
	// not read again.
	if ( !superRead )
	{
super_readExternal_NotebookFolder(input);
}
// Fields must be read in exactly the order they were written; changing this sequence corrupts
// deserialization of stored data.
definitionReference = (ObjectReference)input.readObject();
description = (String)input.readObject();
eventSet = (WTStringSet)input.readObject();
hotlist = input.readBoolean();
notebookReference = (ObjectReference)input.readObject();
parentFolderReference = (ObjectReference)input.readObject();
  return true;
}

public QueryResult getQR_Folders() throws WTException {
	QuerySpec qs = new QuerySpec(NotebookFolder.class);
	qs.appendWhere(new SearchCondition(NotebookFolder.class, "parentFolderReference.key", "=",
			PersistenceHelper.getObjectIdentifier(this)), 0);

	// The false flag asks for ascending order by name.
	qs.appendOrderBy(NotebookFolder.class, "name", false);

	QueryResult qr = PersistenceHelper.manager.find(qs);

	if (logger.isDebugEnabled()) logger.debug(" result.size() == "+ qr.size());

	return(qr);
 	}
public QueryResult getQR_Bookmarks() throws WTException {
	QuerySpec qs = new QuerySpec(Bookmark.class);
	qs.appendWhere(new SearchCondition(Bookmark.class, "folderReference.key", "=",
			PersistenceHelper.getObjectIdentifier(this)), 0);

	// Bookmarks are sorted by name the same way, so getChildren yields a stable order.
	qs.appendOrderBy(Bookmark.class, "name", false);

	QueryResult qr = PersistenceHelper.manager.find(qs);

	if (logger.isDebugEnabled()) logger.debug(" result.size() == "+ qr.size());

	return(qr);
 	}

	// Counts how many folder levels lie between the given folder and its notebook: a folder
	// directly under a notebook gives 0, and its subfolder gives 1. The argument is measured, not
	// this instance.
	public int getDepthLevel(NotebookFolder folder) throws WTException{

		logger.debug("NotebookFolder.getDepthLevel() : IN ");
		int depth = 0;
		CollaborationContainer tmpFolder = folder;

		// walk up the parents until the owning notebook is reached
		while(true){
			// Each step moves one level up through getParent until a Notebook is returned.
			CollaborationContainer parent = tmpFolder.getParent();
			if(parent instanceof Notebook){
				return depth;
			}
			depth++;
			tmpFolder = parent;
		}
	}
	/**
	 * Purpose : To validate each Bookmark obejct retrieved from Notebook Folder.
	 * Subsequently, if it is found associated with invalid Workflow, remove it from Bookmark List.
	 *
	 @param vector :  of wf bookmarks from this notebook folder.
	 * @return validated vector object.
	 */
	private Vector validateWfBookmarkObject(Vector vector) {

		// Null input yields an empty vector rather than null, so callers can always iterate.
		if(vector == null) return new Vector();

		boolean debugMode = logger.isDebugEnabled();

		if(debugMode){
			logger.debug("validateWfBookmarkObject => vector size=" + vector.size());
		}

		Vector removal = new Vector();
		try{

			// Not-authorized auditing is suspended while bookmark targets are resolved; the
			// finally block restores it even if resolution throws.
			AccessControlServerHelper.disableNotAuthorizedAudit();

			for(Object bm : vector){
				if(bm instanceof WfBookmark){
					WfBookmark wfBookmark = (WfBookmark) bm;
					ObjectReference wfo = wfBookmark.getObjectReference();

					try {
						// A workflow bookmark is kept only if its reference is non-null and
						// resolves to an object; other bookmark types are never removed.
						if(wfo != null && wfo.getObject() != null){
							//valid
						}else{
							//invalid
							removal.add(bm);
						}
					} catch (WTRuntimeException e) {
						//invalid
						if(debugMode){
							logger.debug("Removing " + bm + " from childrens list" );
						}
						// A WTRuntimeException during resolution also marks the bookmark invalid
						// instead of failing the whole listing.
						removal.add(bm);
					}
				}
			}
		}finally{
			AccessControlServerHelper.reenableNotAuthorizedAudit();
		}

		// Removal happens after the loop so the vector is not modified while it is being iterated;
		// the same vector is changed in place and returned.
		vector.removeAll(removal);

		if(debugMode){
			logger.debug("validateWfBookmarkObject <= vector size=" + vector.size());
		}

		return vector;
	}

	
}
