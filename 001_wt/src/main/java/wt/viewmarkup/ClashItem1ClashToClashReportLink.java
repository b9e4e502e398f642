package wt.viewmarkup;

/**
 * Concrete class of the link from an interference report entry to its first item.
 */
public class ClashItem1ClashToClashReportLink extends _ClashItem1ClashToClashReportLink {

    /**
     * Fixed at 1, so the UID does not change with each edit of the class.
     */
    static final long serialVersionUID = 1L;
}
