/*
 * Binary link from a site (role A) to a principal (role B). The factory passes the site and the
 * principal to initialize in that order. getSite and getPrincipal cast the role A and role B
 * objects back, so the link depends on that order.
 */
package wt.intersvrcom;

import com.ptc.windchill.annotations.metadata.GenAsBinaryLink;
import com.ptc.windchill.annotations.metadata.GeneratedRole;

import wt.fc.ObjectToObjectLink;
import wt.org.WTPrincipal;
import wt.util.WTException;

/**
 * Links a site to the principal that the requests coming from it run as.
 */
@GenAsBinaryLink(superClass = ObjectToObjectLink.class,
        roleA = @GeneratedRole(name = "site", type = Site.class),
        roleB = @GeneratedRole(name = "principal", type = WTPrincipal.class))
public class SitePrincipal extends ObjectToObjectLink {

    static final long serialVersionUID = 1L;

    /**
     * These role names match the roles declared in the GenAsBinaryLink annotation.
     */
    public static final String SITE_ROLE = "site";
    public static final String PRINCIPAL_ROLE = "principal";

    public static SitePrincipal newSitePrincipal(Site site, WTPrincipal principal) throws WTException {
        SitePrincipal link = new SitePrincipal();
        link.initialize(site, principal);
        return link;
    }

    public Site getSite() {
        return (Site) getRoleAObject();
    }

    public WTPrincipal getPrincipal() {
        return (WTPrincipal) getRoleBObject();
    }
}
