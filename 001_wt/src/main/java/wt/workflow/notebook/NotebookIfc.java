package wt.workflow.notebook;

import wt.workflow.collaboration.CollaborationContainer;

/**
 * A notebook as the notebook service and its links see it: the top container of the folders
 * and bookmarks kept for a subject.
 */
public interface NotebookIfc extends CollaborationContainer {
}
