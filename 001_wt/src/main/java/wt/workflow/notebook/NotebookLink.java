package wt.workflow.notebook;

/**
 * The link of a notebook to the object it is kept for (its subject), iterated or not.
 */
public interface NotebookLink extends NotebookSubject {

    /**
     * Returns the subject object.
     */
    public Object getObject();
}
