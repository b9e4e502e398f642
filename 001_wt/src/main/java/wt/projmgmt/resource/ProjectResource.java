package wt.projmgmt.resource;

/**
 * A resource of a project (a person, a material or a piece of time).
 */
public class ProjectResource extends _ProjectResource {

    /**
     * Changing this id stops reading instances serialized before the change.
     */
    static final long serialVersionUID = 1L;
}
