package wt.replication.sender;

import wt.util.WTException;

/**
 * A team template known at a remote site (its domain and name), kept here to choose from when
 * sending a unit to that site.
 */
public class RemoteSiteTeamTemplate extends _RemoteSiteTeamTemplate {
    static final long serialVersionUID = 1;

    /**
     * Use this factory rather than the constructor, so that initialize runs before the template is
     * used or saved.
     */
    public static RemoteSiteTeamTemplate newRemoteSiteTeamTemplate() throws WTException {
        RemoteSiteTeamTemplate template = new RemoteSiteTeamTemplate();
        template.initialize();
        return template;
    }
}
