package wt.projmgmt.resource;

/**
 * Links a project plan to one of its deliverables.
 */
public class ProjectDeliverableLink extends _ProjectDeliverableLink {

    /**
     * Changing this id stops reading instances serialized before the change.
     */
    static final long serialVersionUID = 1L;
}
