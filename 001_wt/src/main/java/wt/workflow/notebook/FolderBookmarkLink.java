package wt.workflow.notebook;

/**
 * Link from a bookmark to the notebook folder that holds it, held as a foreign key on the bookmark.
 */
public class FolderBookmarkLink extends _FolderBookmarkLink {
    /**
     * Changing this value breaks reading instances serialized under the old one.
     */
    static final long serialVersionUID = 1;
}
