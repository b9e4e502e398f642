package wt.workflow.notebook;

import wt.util.WTException;
import wt.vc.ObjectToVersionLink;

/**
 * Links a notebook (role A) to the version of an iterated subject (role B), so that the notebook
 * follows the latest iteration of that version.
 */
public class IteratedNotebookSubjectLink extends ObjectToVersionLink implements NotebookLink {
    static final long serialVersionUID = 1;

    public static final String NOTEBOOK_ROLE = "notebook";
    public static final String SUBJECT_ROLE = "subject";

    public static IteratedNotebookSubjectLink newIteratedNotebookSubjectLink(NotebookIfc notebook, IteratedSubjectOfNotebook subject)
        throws WTException {
        IteratedNotebookSubjectLink link = new IteratedNotebookSubjectLink();
        link.initialize(notebook, subject);
        return link;
    }

    public NotebookIfc getNotebook() {
        return (NotebookIfc) getRoleAObject();
    }

    public IteratedSubjectOfNotebook getSubject() {
        return (IteratedSubjectOfNotebook) getRoleBObject();
    }

    public Object getObject() {
        return getSubject();
    }
}
