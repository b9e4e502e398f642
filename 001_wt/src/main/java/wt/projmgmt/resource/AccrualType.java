package wt.projmgmt.resource;

/**
 * How the cost of a resource accrues over an activity. The values are read from AccrualTypeRB.
 */
public class AccrualType extends _AccrualType {

    /**
     * Fixed, so stored or sent values stay readable across builds.
     */
    static final long serialVersionUID = 1L;
}
