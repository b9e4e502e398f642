package wt.workflow.collaboration;

/**
 * Link from a collaboration container to the template it was made from, held as a foreign key.
 */
public class CollaborationDefInstanceLink extends _CollaborationDefInstanceLink {
    /**
     * This value fixes the serial form; changing it breaks reading older streams.
     */
    static final long serialVersionUID = 1;
}
