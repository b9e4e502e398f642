package wt.projmgmt.execution;

/**
 * Links a project to its plan.
 */
public class ProjectPlanLink extends _ProjectPlanLink {

    /**
     * Changing this value stops earlier serialized links from being read back.
     */
    static final long serialVersionUID = 1L;
}
