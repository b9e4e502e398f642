package wt.inf.team;

/**
 * The state of a team-managed container: a project or program is defined, running, suspended,
 * cancelled or completed; another container (a product) is defined until it is activated, then active.
 */
public final class ContainerTeamManagedState implements java.io.Serializable {

    static final long serialVersionUID = 1L;

    public static final ContainerTeamManagedState DEFINED = new ContainerTeamManagedState("DEFINED");
    public static final ContainerTeamManagedState RUNNING = new ContainerTeamManagedState("RUNNING");
    public static final ContainerTeamManagedState SUSPENDED = new ContainerTeamManagedState("SUSPENDED");
    public static final ContainerTeamManagedState CANCELLED = new ContainerTeamManagedState("CANCELLED");
    public static final ContainerTeamManagedState COMPLETED = new ContainerTeamManagedState("COMPLETED");
    public static final ContainerTeamManagedState ACTIVE = new ContainerTeamManagedState("ACTIVE");

    private final String key;

    /**
     * Private, so these six constants are the only states made in code.
     */
    private ContainerTeamManagedState(String key) {
        this.key = key;
    }

    public String toString() {
        return key;
    }

    /**
     * Compares keys, not identity: a deserialized state is a different instance from its constant.
     */
    public boolean equals(Object obj) {
        return (obj instanceof ContainerTeamManagedState) && ((ContainerTeamManagedState) obj).key.equals(key);
    }

    public int hashCode() {
        // Hashes the key to agree with equals.
        return key.hashCode();
    }
}
