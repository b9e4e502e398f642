package wt.workflow.forum;

import wt.vc.Iterated;

/**
 * An iterated object that can have discussion forums; its forums follow its latest iteration.
 */
public interface IteratedSubjectOfForum extends SubjectOfForum, Iterated {
}
