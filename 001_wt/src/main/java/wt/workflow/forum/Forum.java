package wt.workflow.forum;

import wt.fc.Persistable;
import wt.util.WTException;

/**
 * A discussion forum.
 */
public interface Forum extends Persistable {

    /**
     * Returns whether one of the forum's subjects is marked as its primary subject.
     */
    public boolean hasPrimary() throws WTException;

    /**
     * Returns the primary subject of the forum, or null when it has none.
     */
    public SubjectOfForum getSubject() throws WTException;
}
