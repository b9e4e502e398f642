package wt.projmgmt.resource;

/**
 * Links a project plan to one of its resources.
 */
public class ProjectResourceLink extends _ProjectResourceLink {

    /**
     * Changing this id stops reading instances serialized before the change.
     */
    static final long serialVersionUID = 1L;
}
