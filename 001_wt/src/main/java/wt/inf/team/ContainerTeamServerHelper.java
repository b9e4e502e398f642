package wt.inf.team;

import wt.services.ServiceFactory;

/**
 * Entry point to the server-side container team service.
 */
public class ContainerTeamServerHelper {

    /** The server-side container team service. */
    public static final ContainerTeamServiceSvr service = ServiceFactory.getService(ContainerTeamServiceSvr.class);
}
