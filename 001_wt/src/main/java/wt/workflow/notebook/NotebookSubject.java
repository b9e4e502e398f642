package wt.workflow.notebook;

import com.ptc.windchill.annotations.metadata.GenAsBinaryLink;
import com.ptc.windchill.annotations.metadata.GeneratedRole;

import wt.fc.Persistable;

/**
 * The link of a notebook (role "notebook") to its subject (role "subject"), to the subject object
 * itself or to the version of an iterated subject.
 */
@GenAsBinaryLink(roleA = @GeneratedRole(name = "notebook", type = NotebookIfc.class),
        roleB = @GeneratedRole(name = "subject", type = SubjectOfNotebook.class))
public interface NotebookSubject extends Persistable {
}
