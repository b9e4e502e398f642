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
    public boolean hasAccess(ApplicationData data, ContentHolder[] holders, ContentHolder holder) throws WTException {
        // Wraps the one item in a list, so a subclass that overrides only the list form also
        // answers this form.
        java.util.List<ContentDownloadAccessDelegateInfo> infos = new java.util.ArrayList<ContentDownloadAccessDelegateInfo>();
        infos.add(new ContentDownloadAccessDelegateInfo(data, holders, holder));
        // An item missing from the map, or mapped to anything but Boolean.TRUE, counts as no
        // access.
        return Boolean.TRUE.equals(hasAccess(infos).get(data));
    }

    /**
     * Whether the session user may download each content item of the list: a map of each item to
     * Boolean. A subclass overrides this or the one-item form.
     */
    public wt.fc.collections.WTKeyedMap hasAccess(java.util.List<ContentDownloadAccessDelegateInfo> infos) throws WTException {
        wt.fc.collections.WTKeyedMap result = new wt.fc.collections.WTKeyedHashMap();
        for (ContentDownloadAccessDelegateInfo info : infos) {
            // Answers are keyed by the ApplicationData, so two infos for the same item keep only
            // the last answer.
            result.put(info.getAppData(), hasAccess(info.getAppData(), info.getTargetObjects(), info.getGuardian()));
        }
        return result;
    }

    /**
     * Whether the session user has download permission on the object whose access governs the
     * content item.
     */
    protected boolean hasDownloadAccess(AccessControlled object, ApplicationData data) throws WTException {
        // The content item plays no part here; only DOWNLOAD permission on the object is checked.
        return AccessControlHelper.manager.hasAccess(object, AccessPermission.DOWNLOAD);
    }
}
