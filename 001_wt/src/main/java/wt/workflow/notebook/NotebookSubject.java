package wt.workflow.notebook;

import wt.fc.Persistable;

/**
 * The link of a notebook (role "notebook") to its subject (role "subject"), to the subject object
 * itself or to the version of an iterated subject.
 */
public interface NotebookSubject extends Persistable {
}
