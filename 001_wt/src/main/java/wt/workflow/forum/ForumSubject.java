package wt.workflow.forum;

import com.ptc.windchill.annotations.metadata.GenAsBinaryLink;
import com.ptc.windchill.annotations.metadata.GeneratedProperty;
import com.ptc.windchill.annotations.metadata.GeneratedRole;

import wt.fc.Persistable;
import wt.util.WTPropertyVetoException;

/**
 * The link of a forum to one of its subjects; one subject is the primary one.
 */
@GenAsBinaryLink(roleA = @GeneratedRole(name = "discussion", type = DiscussionForum.class),
        roleB = @GeneratedRole(name = "subject", type = SubjectOfForum.class),
        properties = @GeneratedProperty(name = "primary", type = boolean.class))
public interface ForumSubject extends Persistable {

    /**
     * At most one subject of a forum is meant to carry this mark. Forum.getSubject returns that
     * subject.
     */
    public boolean isPrimary();

    public void setPrimary(boolean primary) throws WTPropertyVetoException;

    /**
     * The subject is role B of the link, and the discussion is role A.
     */
    public SubjectOfForum getSubject();

    /**
     * Returns the forum the subject is linked to.
     */
    public DiscussionForum getDiscussion();
}
