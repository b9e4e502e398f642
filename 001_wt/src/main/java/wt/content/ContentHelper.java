package wt.content;

import java.net.URL;

import wt.httpgw.GatewayServletHelper;
import wt.httpgw.URLFactory;
import wt.util.WTException;

/**
 * Helpers for the content of content holders.
 */
public class ContentHelper {

    /** The content service. */
    public static final ContentService service = wt.services.ServiceFactory.getService(ContentService.class);

    /**
     * The content items of the holder, as a Vector of ContentItem: every stored item, oldest
     * first; for a holder not stored yet, its primary item (for a holder with a primary content).
     */
    public static java.util.Vector getContentList(ContentHolder holder) throws WTException {
        // Empty for a holder that is not stored, since items() queries only stored holders.
        java.util.Vector items = StandardContentService.items(holder);
        // The primary set on the holder is used only when the store yields no item, such as for a
        // new holder before it is first saved.
        if (items.isEmpty() && holder instanceof FormatContentHolder && ((FormatContentHolder) holder).getPrimary() != null) {
            items.addElement(((FormatContentHolder) holder).getPrimary());
        }
        return items;
    }

    /**
     * The content items of the holder (getContentList) whose role is none of the roles named in
     * the comma separated list.
     */
    public static java.util.Vector getContentListExcludeRoles(ContentHolder holder, String excludedRoles) throws WTException {
        // Role names are split on commas with the blanks around them dropped, so "PRIMARY,
        // THUMBNAIL" excludes both roles. A null list excludes nothing.
        java.util.List<String> excluded = java.util.Arrays.asList((excludedRoles == null) ? new String[0] : excludedRoles.split("\\s*,\\s*"));
        java.util.Vector items = new java.util.Vector();
        for (Object item : getContentList(holder)) {
            ContentRoleType role = ((ContentItem) item).getRole();
            // An item with no role is always kept.
            if (role == null || !excluded.contains(role.toString())) {
                items.addElement(item);
            }
        }
        return items;
    }

    /**
     * The URL that uploads the primary content of the holder, through the authenticated
     * gateway's content upload method.
     */
    public static URL getUploadURL(FormatContentHolder holder) throws WTException {
        java.util.HashMap<String, String> params = new java.util.HashMap<String, String>();
        // The gateway upload method finds the holder again by the string form of its object
        // identifier.
        params.put("holder", String.valueOf(wt.fc.PersistenceHelper.getObjectIdentifier(holder)));
        return GatewayServletHelper.buildAuthenticatedURL(new URLFactory(), ContentHelper.class.getName(), "upload", params);
    }

    /** Whether the holder's content items are still to be read in (by ContentService.getContents): true for a stored holder. */
    public static boolean needToGetContent(ContentHolder holder) {
        // Only stored holders have items to read in; a new holder has none yet.
        return wt.fc.PersistenceHelper.isPersistent(holder);
    }

    /** The primary content item of the holder (read in by ContentService.getContents), or null. */
    public static ContentItem getPrimary(FormatContentHolder holder) {
        return holder.getPrimary();
    }

    /**
     * The URL that downloads the content item of the holder, through the authenticated gateway's
     * content download method.
     */
    public static URL getDownloadURL(ContentHolder holder, ApplicationData content) throws WTException {
        java.util.HashMap<String, String> params = new java.util.HashMap<String, String>();
        // The download method gets both the holder and the file, each named by the string form of
        // its object identifier.
        params.put("holder", String.valueOf(wt.fc.PersistenceHelper.getObjectIdentifier((wt.fc.Persistable) holder)));
        params.put("content", String.valueOf(wt.fc.PersistenceHelper.getObjectIdentifier(content)));
        return GatewayServletHelper.buildAuthenticatedURL(new URLFactory(), ContentHelper.class.getName(), "download", params);
    }
}
