package wt.workflow.forum;

/**
 * Link from a discussion forum to the forum template it was made from, held as a foreign key.
 */
public class ForumDefInstanceLink extends _ForumDefInstanceLink {
    /**
     * This value must stay fixed, or objects serialized earlier can no longer be read.
     */
    static final long serialVersionUID = 1;
}
