package wt.team;

import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;

/**
 * A team: named roles and the principals playing them, used by team-managed objects such as
 * workflow processes.
 */
public class Team extends _Team {

    static final long serialVersionUID = 1L;

    public static Team newTeam() throws wt.util.WTException {
        Team team = new Team();
        // Sets up the new team's fields before it is returned, which a bare new Team() does not
        // do.
        team.initialize();
        return team;
    }

    /** Names the team through its identity (TeamIdentity). */
    public void setTeamIdentity(String identity) throws wt.util.WTException {
        // The name changes through the identity service, not through a setter on the team.
        wt.fc.IdentityHelper.setIdentity(this, TeamIdentity.newTeamIdentity(identity));
    }

    /**
     * Reads the stream layout -2766141608808744137L. That earlier layout is not supported by this
     * release, so the stream is rejected.
     */
    boolean readVersion_2766141608808744137L(ObjectInput input, long versionId, boolean passedOver)
            throws IOException, ClassNotFoundException {
        throw new InvalidClassException(CLASSNAME, "Stream layout " + versionId + " is no longer supported");
    }

    /** The identity of the team: its name. */
    public wt.fc.IdentificationObject getIdentificationObject() throws wt.util.WTException {
        // A new identity object is built from the current name on each call.
        return TeamIdentity.newTeamIdentity(getName());
    }
}
