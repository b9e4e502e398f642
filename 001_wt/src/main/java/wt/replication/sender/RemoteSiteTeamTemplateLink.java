package wt.replication.sender;

import com.ptc.windchill.annotations.metadata.GenAsBinaryLink;
import com.ptc.windchill.annotations.metadata.GeneratedRole;

import wt.fc.ObjectToObjectLink;
import wt.intersvrcom.Site;
import wt.util.WTException;

/**
 * Links a site to a team template known there.
 */
@GenAsBinaryLink(superClass = ObjectToObjectLink.class,
        roleA = @GeneratedRole(name = "site", type = Site.class),
        roleB = @GeneratedRole(name = "teamTemplate", type = RemoteSiteTeamTemplate.class))
public class RemoteSiteTeamTemplateLink extends ObjectToObjectLink {

    static final long serialVersionUID = 1L;

    /**
     * These names must match the role names declared in the annotation above.
     */
    public static final String SITE_ROLE = "site";
    public static final String TEAM_TEMPLATE_ROLE = "teamTemplate";

    public static RemoteSiteTeamTemplateLink newRemoteSiteTeamTemplateLink(Site site, RemoteSiteTeamTemplate template) throws WTException {
        RemoteSiteTeamTemplateLink link = new RemoteSiteTeamTemplateLink();
        link.initialize(site, template);
        return link;
    }

    public Site getSite() {
        // Role A is always the site and role B the template, as the factory passes them; the casts
        // rely on that order.
        return (Site) getRoleAObject();
    }

    public RemoteSiteTeamTemplate getTeamTemplate() {
        return (RemoteSiteTeamTemplate) getRoleBObject();
    }
}
