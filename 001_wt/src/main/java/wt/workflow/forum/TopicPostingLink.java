package wt.workflow.forum;

/**
 * Link from a posting to its discussion topic, held as a foreign key on the posting.
 */
public class TopicPostingLink extends _TopicPostingLink {
    /**
     * Changing this value breaks reading instances serialized under the old one.
     */
    static final long serialVersionUID = 1;
}
