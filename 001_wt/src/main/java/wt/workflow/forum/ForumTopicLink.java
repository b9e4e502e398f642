package wt.workflow.forum;

/**
 * Link from a discussion topic to its forum, held as a foreign key on the topic.
 */
public class ForumTopicLink extends _ForumTopicLink {
    /**
     * Changing this value breaks reading instances serialized under the old one.
     */
    static final long serialVersionUID = 1;
}
