package wt.fv;

import wt.content.ApplicationData;
import wt.intersvrcom.InterSvrComHelper;
import wt.intersvrcom.Site;
import wt.util.WTException;

/**
 * Server-side helpers of the file vaults.
 */
public class FvServerHelper {

    /**
     * The site whose vault holds the file of the content item. Files are kept in the local
     * server's vault (see wt.content.StandardContentService), so it is the local site; null when
     * no local site is defined.
     */
    public static Site findSite(ApplicationData data) throws WTException {
        // The content item is not consulted, so every item maps to the same local site.
        return InterSvrComHelper.service.getLocalSite();
    }
}
