package wt.projmgmt.resource;

/**
 * The kind of a resource's working calendar. The values are read from CalendarTypeRB.
 */
public class CalendarType extends _CalendarType {

    /**
     * Fixed, so stored or sent values stay readable across builds.
     */
    static final long serialVersionUID = 1L;
}
