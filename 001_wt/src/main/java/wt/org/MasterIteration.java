package wt.org;

/**
 * The foreign-key link between an organization-owned master (role A) and one of its versions
 * (role B).
 */
public class MasterIteration extends _MasterIteration {
    /**
     * Every field and all persistence behaviour come from _MasterIteration.
     */
    static final long serialVersionUID = 1;
}
