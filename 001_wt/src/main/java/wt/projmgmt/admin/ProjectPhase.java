package wt.projmgmt.admin;

/**
 * The phase a project is in.
 */
public class ProjectPhase extends _ProjectPhase {

    static final long serialVersionUID = 1L;

    /**
     * Resolved when the class loads and must match the KICKOFF value in ProjectPhaseRB.
     */
    public static final ProjectPhase KICKOFF = toProjectPhase("KICKOFF");
}
