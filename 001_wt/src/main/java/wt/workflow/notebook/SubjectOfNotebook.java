package wt.workflow.notebook;

import wt.fc.Persistable;

/**
 * An object that can have notebooks.
 */
public interface SubjectOfNotebook extends Persistable {
}
