package wt.workflow.notebook;

/**
 * Link from a notebook folder to its parent folder, held as a foreign key on the subfolder.
 */
public class FolderSubFolderLink extends _FolderSubFolderLink {
    /**
     * Keep this value fixed so earlier serialized instances stay readable.
     */
    static final long serialVersionUID = 1;
}
