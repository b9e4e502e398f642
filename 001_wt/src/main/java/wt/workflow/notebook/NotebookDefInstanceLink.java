package wt.workflow.notebook;

/**
 * Link from a notebook to the notebook template it was made from, held as a foreign key.
 */
public class NotebookDefInstanceLink extends _NotebookDefInstanceLink {
    /**
     * Changing this value breaks reading instances serialized under the old one.
     */
    static final long serialVersionUID = 1;
}
