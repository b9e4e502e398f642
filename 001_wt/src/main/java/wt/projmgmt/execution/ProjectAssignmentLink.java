package wt.projmgmt.execution;

/**
 * Links a project plan to one of its assignments.
 */
public class ProjectAssignmentLink extends _ProjectAssignmentLink {

    /**
     * Changing this value stops earlier serialized links from being read back.
     */
    static final long serialVersionUID = 1L;
}
