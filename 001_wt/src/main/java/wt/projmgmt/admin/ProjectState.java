package wt.projmgmt.admin;

/**
 * The execution state of a project, plan or activity.
 */
public class ProjectState extends _ProjectState {

    static final long serialVersionUID = 1L;

    /**
     * Each constant is looked up when the class loads and must match a value in ProjectStateRB.
     */
    public static final ProjectState DEFINED = toProjectState("DEFINED");
    public static final ProjectState RUNNING = toProjectState("RUNNING");
    public static final ProjectState SUSPENDED = toProjectState("SUSPENDED");
    public static final ProjectState CANCELLED = toProjectState("CANCELLED");
    public static final ProjectState COMPLETED = toProjectState("COMPLETED");

    /** The project state of the same name as the container state; null for a null state. */
    public static ProjectState getProjectState(wt.inf.team.ContainerTeamManagedState state) throws wt.util.WTInvalidParameterException {
        // Matched by name, so the container state must carry one of the project state names for
        // the lookup to succeed.
        return (state == null) ? null : toProjectState(state.toString());
    }

    /** The container state of the same name (projects keep their state in their container info). */
    public wt.inf.team.ContainerTeamManagedState asCtmState() {
        // The five states are listed by hand. A state added to ProjectStateRB but not here
        // converts to null.
        wt.inf.team.ContainerTeamManagedState[] all = { wt.inf.team.ContainerTeamManagedState.DEFINED,
                wt.inf.team.ContainerTeamManagedState.RUNNING, wt.inf.team.ContainerTeamManagedState.SUSPENDED,
                wt.inf.team.ContainerTeamManagedState.CANCELLED, wt.inf.team.ContainerTeamManagedState.COMPLETED };
        for (int i = 0; i < all.length; i++) {
            if (all[i].toString().equals(toString())) {
                return all[i];
            }
        }
        // Reached only when no container state has this state's name.
        return null;
    }
}
