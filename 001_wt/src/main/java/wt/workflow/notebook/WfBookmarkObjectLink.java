package wt.workflow.notebook;

/**
 * Link from a workflow bookmark to the object it marks, held as a foreign key on the bookmark.
 */
public class WfBookmarkObjectLink extends _WfBookmarkObjectLink {
    /**
     * Changing this value breaks reading instances serialized under the old one.
     */
    static final long serialVersionUID = 1;
}
