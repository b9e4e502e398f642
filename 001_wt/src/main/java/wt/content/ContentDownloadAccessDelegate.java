package wt.content;

import wt.access.AccessControlHelper;
import wt.access.AccessControlled;
import wt.access.AccessPermission;
import wt.util.WTException;

/**
 * Decides whether the session user may download a content item of a kind of content holder; a
 * subclass is registered for the holder class and picks the object whose access counts.
 */
public abstract class ContentDownloadAccessDelegate {

    /**
     * Whether the session user may download the content item, held by the holder among the given
     * holders.
     */
    public abstract boolean hasAccess(ApplicationData data, ContentHolder[] holders, ContentHolder holder) throws WTException;

    /**
     * Whether the session user has download permission on the object whose access governs the
     * content item.
     */
    protected boolean hasDownloadAccess(AccessControlled object, ApplicationData data) throws WTException {
        return AccessControlHelper.manager.hasAccess(object, AccessPermission.DOWNLOAD);
    }
}
