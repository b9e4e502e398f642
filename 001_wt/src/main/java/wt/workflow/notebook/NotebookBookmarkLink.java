package wt.workflow.notebook;

/**
 * Link from a bookmark to the notebook that holds it, held as a foreign key on the bookmark.
 */
public class NotebookBookmarkLink extends _NotebookBookmarkLink {
    /**
     * Changing this value breaks reading instances serialized under the old one.
     */
    static final long serialVersionUID = 1;
}
