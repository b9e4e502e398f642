package wt.projmgmt.execution;

/**
 * Links a project plan to one of its nodes.
 */
public class ProjectNodeLink extends _ProjectNodeLink {

    /**
     * Changing this value stops earlier serialized links from being read back.
     */
    static final long serialVersionUID = 1L;
}
