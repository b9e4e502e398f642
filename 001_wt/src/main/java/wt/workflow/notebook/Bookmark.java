package wt.workflow.notebook;

import com.ptc.windchill.annotations.metadata.GenAsPersistable;

import java.net.URL;

import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.workflow.collaboration.CollaborationContainer;

/**
 * A bookmark in a notebook: a link to a web address or to an object.
 */
@GenAsPersistable
public class Bookmark extends _Bookmark {
    /**
     * Keep this value fixed so earlier serialized bookmarks stay readable.
     */
    static final long serialVersionUID = 1;

    /**
     * Returns a new bookmark of the web address, filed at the top of a notebook or in a notebook
     * folder; it is not stored here.
     */
    public static Bookmark newBookmark(String name, URL url, CollaborationContainer container) throws WTException {
        Bookmark bookmark = new Bookmark();
        try {
            bookmark.setName(name);
            bookmark.setUrl(url);
            // A null container, or one that is neither a notebook nor a notebook folder, leaves
            // the bookmark unfiled without error.
            if (container instanceof Notebook) {
                bookmark.setNotebook((Notebook) container);
            } else if (container instanceof NotebookFolder) {
                bookmark.setFolder((NotebookFolder) container);
            }
        } catch (WTPropertyVetoException e) {
            // Property vetoes are rethrown as WTException, so callers handle one exception type.
            throw new WTException(e);
        }
        return bookmark;
    }

    /**
     * Returns the collaboration container the bookmark is filed in: its notebook, else its folder.
     */
    public CollaborationContainer getParent() throws WTException {
        // The notebook wins if both are set; null when the bookmark is filed in neither.
        if (getNotebook() != null) {
            return getNotebook();
        }
        return getFolder();
    }
}
