package wt.inf.team;

import java.util.Enumeration;

import wt.org.WTPrincipal;
import wt.util.WTException;

/**
 * The server-side container team service.
 */
public interface ContainerTeamServiceSvr {

    /** Tells whether the principal is a member of the container's team. */
    boolean isMember(ContainerTeamManaged container, WTPrincipal principal) throws WTException;

    /** The users of the container's team. */
    Enumeration findUsers(ContainerTeamManaged container) throws WTException;
}
