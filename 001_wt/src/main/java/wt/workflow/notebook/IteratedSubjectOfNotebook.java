package wt.workflow.notebook;

import wt.vc.Iterated;

/**
 * An iterated object that can have notebooks; its notebooks follow its latest iteration.
 */
public interface IteratedSubjectOfNotebook extends SubjectOfNotebook, Iterated {
}
