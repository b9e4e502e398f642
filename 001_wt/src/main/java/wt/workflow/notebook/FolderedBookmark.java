package wt.workflow.notebook;

import com.ptc.windchill.annotations.metadata.GenAsPersistable;
import com.ptc.windchill.annotations.metadata.IconProperties;

import java.io.IOException;
import java.io.ObjectInput;

import wt.admin.DomainAdministered;
import wt.folder.CabinetBased;
import wt.folder.CabinetReference;
import wt.folder.FolderEntry;
import wt.folder.FolderHelper;
import wt.folder.Foldered;
import wt.folder.FolderingInfo;
import wt.folder.folderResource;
import wt.ownership.Ownership;
import wt.session.SessionHelper;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.util.WTRuntimeException;

/**
 *
 * A FolderedBookmark is a folderEntry inside of a folder that points to an
 * object. FolderedBookmarks represent links to objects that can exhibited in a
 * web browser.
 * 
 */

@GenAsPersistable(superClass = Bookmark.class, interfaces =
    { Foldered.class, DomainAdministered.class }
    , versions = -3504074601831480515L
    ,iconProperties=@IconProperties(  standardIcon="netmarkets/images/link_large.gif", openIcon="netmarkets/images/link_large.gif" )
    )
public class FolderedBookmark extends _FolderedBookmark {

	// The generated versions value, not this field, selects readVersion_3504074601831480515L
	// during deserialization.
	static final long serialVersionUID = 1;
    /**
     * Creates a new foldered bookmark object.
     * 
     * @throws WTException
     */
    public static FolderedBookmark newFolderedBookmark()
            throws WTException {
        // initialize() must run after construction so that creator, modifier and ownership come
        // from the current session principal.
        FolderedBookmark bookmark = new FolderedBookmark();
        bookmark.initialize();
        return bookmark;
    }

    @Override
    public String getName() {
        return super.getName();
    }

    public String getFolderPath() {
        try {
            // The cabinet folder path already includes the entry name.
            return FolderHelper.getFolderPath((CabinetBased) this);
        } catch (WTException e) {
            throw new WTRuntimeException(e);
        }
    }

    @Override
    public String getLocation() {
        try {
            return FolderHelper.getLocation((CabinetBased) this);
        } catch (WTException e) {
            throw new WTRuntimeException(e);
        }
    }

    @Override
    public CabinetReference getCabinetReference() {
        try {
            return FolderHelper.getCabinetReference((FolderEntry) this);
        } catch (WTException e) {
            // Unlike the other getters, this wraps the failure with folderResource message key 41.
            throw new WTRuntimeException(e,folderResource.class.getName(),"41", null );
        }
    }

    
	/**
	 * Receive the content elements of this object serialized by writeExternal()
	 * @see #writeExternal
	 * @throws IOException Super class throws error or I/O error.
	 * @throws ClassNotFoundException
	 */
	@Override
	boolean readVersion_3504074601831480515L(ObjectInput input, long serializationVersion, boolean baseClassDone)
			throws IOException, ClassNotFoundException {

			// The base class fields are read first when they are not already done; the stream
			// order must match writeExternal.
			if (!baseClassDone) {
				super_readExternal_FolderedBookmark(input);
			}
			folderingInfo = (FolderingInfo)input.readObject();
			return true;
	}

	/**
	 * Sets the creator, modifier, and ownership attributes of the bookmark instance.
	 *
	 * @exception WTException
	 */
	
	@Override
	protected void initialize() throws WTException {
		try {
			setCreator(SessionHelper.manager.getPrincipalReference());
			setModifier(SessionHelper.manager.getPrincipalReference());
			// Ownership goes to the session principal, the same principal recorded as creator and
			// modifier.
			setOwnership(Ownership.newOwnership(SessionHelper.manager.getPrincipal()));
		} catch (WTPropertyVetoException wtpve) {
			throw new WTException(wtpve);
		}
	}
}
