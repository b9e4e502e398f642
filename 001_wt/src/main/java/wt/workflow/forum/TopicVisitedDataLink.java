package wt.workflow.forum;

/**
 * Link from a topic's visit data to the topic, held as a foreign key.
 */
public class TopicVisitedDataLink extends _TopicVisitedDataLink {
    /**
     * Changing this value breaks reading instances serialized under the old one.
     */
    static final long serialVersionUID = 1;
}
