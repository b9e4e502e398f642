package wt.projmgmt.monitor;

/**
 * Links a project object to an event of its history.
 */
public class ProjectHistoryLink extends _ProjectHistoryLink {

    /**
     * No members of its own; it has only what _ProjectHistoryLink gives.
     */
    static final long serialVersionUID = 1L;
}
