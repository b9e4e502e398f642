package wt.projmgmt.definer;

/**
 * How two project nodes are linked (finish to start, start to start).
 */
public class ProjectLinkType extends _ProjectLinkType {

    static final long serialVersionUID = 1L;

    /**
     * Both constants are looked up when the class loads and must match values in
     * ProjectLinkTypeRB.
     */
    public static final ProjectLinkType FINISH_START = toProjectLinkType("FINISH_START");
    public static final ProjectLinkType START_START = toProjectLinkType("START_START");
}
