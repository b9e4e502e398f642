/*
 * Links a notebook to an iterated subject by a version reference in the
 * IteratedNotebookSubjectLink table. It implements NotebookLink so it can be handled alongside
 * other notebook links. The factory sets both roles, and the accessors cast them back to their
 * types.
 */
package wt.workflow.notebook;

import com.ptc.windchill.annotations.metadata.GenAsBinaryLink;
import com.ptc.windchill.annotations.metadata.GeneratedRole;
import com.ptc.windchill.annotations.metadata.TableProperties;

import wt.util.WTException;
import wt.vc.ObjectToVersionLink;
import wt.vc.VersionReference;

/**
 * Links a notebook (role A) to the version of an iterated subject (role B), so that the notebook
 * follows the latest iteration of that version.
 */
@GenAsBinaryLink(superClass = ObjectToVersionLink.class, interfaces = NotebookLink.class,
        roleA = @GeneratedRole(name = "notebook", type = NotebookIfc.class),
        roleB = @GeneratedRole(name = "subject", type = IteratedSubjectOfNotebook.class, referenceType = VersionReference.class),
        tableProperties = @TableProperties(tableName = "IteratedNotebookSubjectLink"))
public class IteratedNotebookSubjectLink extends ObjectToVersionLink implements NotebookLink {
    static final long serialVersionUID = 1;

    /**
     * These values match the role names in the GenAsBinaryLink annotation.
     */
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

    /**
     * Gives NotebookLink callers the subject at the far end of the link, the same object
     * getSubject returns.
     */
    public Object getObject() {
        return getSubject();
    }
}
