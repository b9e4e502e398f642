package wt.viewmarkup;

/**
 * Concrete class of the link from an interference report entry to its second item.
 */
public class ClashItem2ClashToClashReportLink extends _ClashItem2ClashToClashReportLink {

    /**
     * Fixed at 1, so the UID does not change with each edit of the class.
     */
    static final long serialVersionUID = 1L;
}
