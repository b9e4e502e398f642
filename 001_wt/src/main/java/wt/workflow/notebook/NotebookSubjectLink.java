/*
 * Stores a notebook's tie to a non-iterated subject as a binary link row in table
 * NotebookSubjectLink, with the notebook as role A and the subject as role B. The factory
 * initializes both roles. The typed getters cast the stored role objects back. getObject lets code
 * that works through NotebookLink reach the subject without knowing the link class.
 */
package wt.workflow.notebook;

import com.ptc.windchill.annotations.metadata.GenAsBinaryLink;
import com.ptc.windchill.annotations.metadata.GeneratedRole;
import com.ptc.windchill.annotations.metadata.TableProperties;

import wt.fc.ObjectToObjectLink;
import wt.util.WTException;

/**
 * Links a notebook (role A) to a subject object (role B) that is not iterated.
 */
@GenAsBinaryLink(superClass = ObjectToObjectLink.class, interfaces = NotebookLink.class,
        roleA = @GeneratedRole(name = "notebook", type = NotebookIfc.class),
        roleB = @GeneratedRole(name = "subject", type = SubjectOfNotebook.class),
        tableProperties = @TableProperties(tableName = "NotebookSubjectLink"))
public class NotebookSubjectLink extends ObjectToObjectLink implements NotebookLink {
    static final long serialVersionUID = 1;

    public static final String NOTEBOOK_ROLE = "notebook";
    public static final String SUBJECT_ROLE = "subject";

    public static NotebookSubjectLink newNotebookSubjectLink(NotebookIfc notebook, SubjectOfNotebook subject) throws WTException {
        NotebookSubjectLink link = new NotebookSubjectLink();
        link.initialize(notebook, subject);
        return link;
    }

    public NotebookIfc getNotebook() {
        // The cast relies on role A holding a NotebookIfc, as the factory sets it. Any other
        // object there raises ClassCastException.
        return (NotebookIfc) getRoleAObject();
    }

    public SubjectOfNotebook getSubject() {
        return (SubjectOfNotebook) getRoleBObject();
    }

    public Object getObject() {
        return getSubject();
    }
}
