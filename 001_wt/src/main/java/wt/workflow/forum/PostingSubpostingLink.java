package wt.workflow.forum;

/**
 * Link from a reply posting to the posting it answers, held as a foreign key on the reply.
 */
public class PostingSubpostingLink extends _PostingSubpostingLink {
    /**
     * Changing this value breaks reading instances serialized under the old one.
     */
    static final long serialVersionUID = 1;
}
