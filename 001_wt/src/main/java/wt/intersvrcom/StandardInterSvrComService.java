package wt.intersvrcom;

import java.io.IOException;
import java.io.Serializable;
import java.util.Enumeration;

import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.services.StandardManager;
import wt.util.WTException;
import wt.util.WTProperties;

/**
 * The inter-server communication service: the sites are stored objects; this installation is
 * the site at wt.intersvrcom.localSiteUrl (made on first use, named wt.intersvrcom.localSiteName).
 * The URLs are settings that point at localhost by default.
 */
public class StandardInterSvrComService extends StandardManager implements InterSvrComService, Serializable {

    static final long serialVersionUID = 1;

    private static final String CLASSNAME = StandardInterSvrComService.class.getName();

    /** The URL of this installation's site. */
    public static final String LOCAL_URL;

    /** The URL of the master site of the replication (wt.intersvrcom.masterUrl, else this site's). */
    public static final String MASTER_URL;

    /** wt.intersvrcom.ultraLight: the sites exchange requests without signing them. */
    public static final boolean ULTRA_LIGHT;

    private static final String LOCAL_NAME;
    private static final String COMPRESSED_URLS;

    static {
        // Read once when the class loads, so changed settings apply only after a reload. If the
        // properties cannot be read, the class fails to initialize.
        WTProperties props;
        try {
            props = WTProperties.getLocalProperties();
        }
        catch (IOException e) {
            throw new ExceptionInInitializerError(e);
        }
        LOCAL_URL = props.getProperty("wt.intersvrcom.localSiteUrl", "http://localhost/");
        LOCAL_NAME = props.getProperty("wt.intersvrcom.localSiteName", "local");
        // Defaults to the local URL, so without the setting this site is the master.
        MASTER_URL = props.getProperty("wt.intersvrcom.masterUrl", LOCAL_URL);
        ULTRA_LIGHT = props.getProperty("wt.intersvrcom.ultraLight", false);
        // Empty by default, so no URL is compressed.
        COMPRESSED_URLS = props.getProperty("wt.intersvrcom.compressContentFor", "");
    }

    public String getConceptualClassname() {
        return CLASSNAME;
    }

    public static StandardInterSvrComService newStandardInterSvrComService() throws WTException {
        StandardInterSvrComService instance = new StandardInterSvrComService();
        instance.initialize();
        return instance;
    }

    /**
     * True when content sent to that URL is compressed: the URL starts with one of the
     * comma-separated prefixes of wt.intersvrcom.compressContentFor.
     */
    public static boolean compressContentFor(String url) {
        // A null URL is never compressed.
        if (url == null) {
            return false;
        }
        for (String prefix : COMPRESSED_URLS.split(",")) {
            // Blank entries are skipped because every string starts with "". Without this, an
            // empty setting or a trailing comma would compress everything.
            if (prefix.trim().length() > 0 && url.startsWith(prefix.trim())) {
                return true;
            }
        }
        return false;
    }

    public Enumeration getAllSites() throws WTException {
        return PersistenceHelper.manager.find(new QuerySpec(Site.class));
    }

    public Site getLocalSite() throws WTException {
        // Found by URL, not name. Renaming the site keeps it local, while changing localSiteUrl
        // leads to a new site being made.
        Site site = find(Site.URL, LOCAL_URL);
        // When no site has the local URL, this getter saves a new one.
        return (site != null) ? site : (Site) PersistenceHelper.manager.save(Site.newSite(LOCAL_NAME, LOCAL_URL));
    }

    public Site getSite(String name) throws WTException {
        return find(Site.NAME, name);
    }

    private static Site find(String attribute, String value) throws WTException {
        QuerySpec spec = new QuerySpec(Site.class);
        // Index 0 refers to Site, the only class in the spec.
        spec.appendWhere(new SearchCondition(Site.class, attribute, SearchCondition.EQUAL, value), new int[] { 0 });
        QueryResult qr = PersistenceHelper.manager.find(spec);
        // When several sites share the value, only the first match is returned.
        return qr.hasMoreElements() ? (Site) qr.nextElement() : null;
    }
}
