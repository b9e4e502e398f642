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
     * The content items of the holder read in by ContentService.getContents: its primary item
     * (for a holder with a primary content), as a Vector of ContentItem.
     */
    public static java.util.Vector getContentList(ContentHolder holder) throws WTException {
        java.util.Vector items = new java.util.Vector();
        if (holder instanceof FormatContentHolder && ((FormatContentHolder) holder).getPrimary() != null) {
            items.addElement(((FormatContentHolder) holder).getPrimary());
        }
        return items;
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
        params.put("holder", String.valueOf(wt.fc.PersistenceHelper.getObjectIdentifier((wt.fc.Persistable) holder)));
        params.put("content", String.valueOf(wt.fc.PersistenceHelper.getObjectIdentifier(content)));
        return GatewayServletHelper.buildAuthenticatedURL(new URLFactory(), ContentHelper.class.getName(), "download", params);
    }
}
