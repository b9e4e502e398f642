package wt.workflow.forum;

/**
 * Link from a forum cookie to the forum it belongs to, held as a foreign key.
 */
public class ForumCookieLink extends _ForumCookieLink {
    /**
     * This value must stay fixed, or objects serialized earlier can no longer be read.
     */
    static final long serialVersionUID = 1;
}
