package wt.projmgmt.resource;

/**
 * The category of a project resource.
 */
public class ResourceCategory extends _ResourceCategory {

    static final long serialVersionUID = 1L;

    /**
     * Built from the internal value, which must match DEFAULT_VALUE in ResourceCategoryRB.
     */
    public static final ResourceCategory DEFAULT = toResourceCategory("DEFAULT");
}
