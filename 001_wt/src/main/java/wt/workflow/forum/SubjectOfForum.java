package wt.workflow.forum;

import wt.fc.Persistable;

/**
 * An object that can have discussion forums.
 */
public interface SubjectOfForum extends Persistable {
}
