package wt.inf.library;

import wt.inf.team.ContainerTeamManaged;

/**
 * A library: a container that holds shared documents and parts.
 */
public interface WTLibrary extends ContainerTeamManaged {

    /** Whether this library is of the quality management type (filed apart in the recent lists). */
    boolean isQMSTypeContainer();
}
