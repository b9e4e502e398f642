package wt.workflow.templates;

/**
 * Link from a task form template master (role A) to one of its iterations (role B), held as a
 * foreign key on the iteration.
 */
public class MasterIteration extends _MasterIteration {
    /**
     * Fixed at 1; changing it breaks reading links that were serialized before.
     */
    static final long serialVersionUID = 1;
}
