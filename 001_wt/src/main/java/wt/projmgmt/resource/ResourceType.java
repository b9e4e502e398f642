package wt.projmgmt.resource;

/**
 * The kind of a project resource. The values are read from ResourceTypeRB.
 */
public class ResourceType extends _ResourceType {

    /**
     * Changing this id stops reading instances serialized before the change.
     */
    static final long serialVersionUID = 1L;
}
