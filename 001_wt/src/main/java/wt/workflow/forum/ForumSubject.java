package wt.workflow.forum;

import wt.fc.Persistable;
import wt.util.WTPropertyVetoException;

/**
 * The link of a forum to one of its subjects; one subject is the primary one.
 */
public interface ForumSubject extends Persistable {

    public boolean isPrimary();

    public void setPrimary(boolean primary) throws WTPropertyVetoException;

    public SubjectOfForum getSubject();

    /**
     * Returns the forum the subject is linked to.
     */
    public DiscussionForum getDiscussion();
}
