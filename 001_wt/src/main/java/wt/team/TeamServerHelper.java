package wt.team;

import wt.services.ServiceFactory;

/**
 * Entry point to the server-side team service.
 */
public class TeamServerHelper {

    /** The server-side team service. */
    public static final TeamServiceSvr service = ServiceFactory.getService(TeamServiceSvr.class);
}
