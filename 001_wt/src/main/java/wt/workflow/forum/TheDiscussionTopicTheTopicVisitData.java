package wt.workflow.forum;

/**
 * Link from the visit data of a user to the discussion topic visited, held as a foreign key.
 */
public class TheDiscussionTopicTheTopicVisitData extends _TheDiscussionTopicTheTopicVisitData {
    /**
     * Keep this value fixed so earlier serialized instances stay readable.
     */
    static final long serialVersionUID = 1;
}
