package wt.workflow.notebook;

/**
 * Link from a foldered workflow bookmark to the object it marks, held as a foreign key on the bookmark.
 */
public class WfFolderedBookmarkObjectLink extends _WfFolderedBookmarkObjectLink {
    /**
     * Changing this value makes streams written with the old value unreadable.
     */
    static final long serialVersionUID = 1;
}
