package wt.workflow.forum;

/**
 * Link from a subtopic to its parent discussion topic, held as a foreign key on the subtopic.
 */
public class TopicSubtopicLink extends _TopicSubtopicLink {
    /**
     * Keep this value fixed so earlier serialized instances stay readable.
     */
    static final long serialVersionUID = 1;
}
