/*
 * Builds typed references to container teams, either from a team object or from an object
 * identifier; both factories create an empty reference and initialize it through ObjectReference.
 * ContainerTeamManagedInfo keeps these references to link a container to its own team and to a
 * shared team.
 */
package wt.inf.team;

import wt.fc.ObjectReference;
import wt.util.WTException;

/**
 * A reference to a container team.
 */
public class ContainerTeamReference extends ObjectReference {

    static final long serialVersionUID = 1L;

    public ContainerTeamReference() {
    }

    public static ContainerTeamReference newContainerTeamReference(ContainerTeam team) throws WTException {
        ContainerTeamReference ref = new ContainerTeamReference();
        ref.initialize(team);
        return ref;
    }

    public static ContainerTeamReference newContainerTeamReference(wt.fc.ObjectIdentifier oid) throws WTException {
        ContainerTeamReference ref = new ContainerTeamReference();
        ref.initialize(oid);
        return ref;
    }
}
