package wt.wrmf.delivery;

import wt.util.WTException;

/**
 * The address (URL) of the site an item is delivered to.
 */
public class SiteAddress extends _SiteAddress {
    static final long serialVersionUID = 1;

    /**
     * Returns an empty address; the URL is set afterwards.
     */
    public static SiteAddress newSiteAddress() throws WTException {
        return new SiteAddress();
    }
}
