package wt.workflow.notebook;

/**
 * Link from a notebook folder to its notebook, held as a foreign key on the folder.
 */
public class NotebookFolderLink extends _NotebookFolderLink {
    /**
     * Keep this value fixed so earlier serialized instances stay readable.
     */
    static final long serialVersionUID = 1;
}
