/*
 * Holds the team data that a team-managed container keeps in line with itself: its state, its
 * invitation and access settings, its active and extendable flags, its actual start and end times,
 * and references to its own team and to a shared team. The setters only assign fields.
 * writeExternal and readExternal move every field through the same named columns. The state is
 * stored as its key string, and toState turns that string back into one of the known state
 * constants.
 */
package wt.inf.team;

import java.io.Serializable;
import java.sql.SQLException;
import java.sql.Timestamp;

import wt.fc.ObjectMappable;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

/**
 * The information a team-managed container keeps about its team: its state, the teams it uses,
 * its invitation settings and when it actually started and ended. Stored in line with the
 * container.
 */
public class ContainerTeamManagedInfo implements ObjectMappable, Serializable {

    static final long serialVersionUID = 1L;

    /**
     * A new info starts DEFINED; StandardContainerTeamService.activate moves a container other
     * than a project from DEFINED to ACTIVE.
     */
    private ContainerTeamManagedState state = ContainerTeamManagedState.DEFINED;
    /**
     * Invitations are on by default; ContainerTeamHelper.setSendInvitations changes this on a
     * container's info.
     */
    private boolean sendInvitations = true;
    private boolean allowUserToConfigureAccess;
    private String invitationMsg;
    private boolean activeFlag = true;
    private boolean extendable;
    private Timestamp actualStart;
    private Timestamp actualEnd;
    /**
     * findContainersForTeam matches a team against either of these two columns, so a container
     * counts as using a team whether it is its own team or its shared team.
     */
    private ContainerTeamReference containerTeamId;
    private ContainerTeamReference sharedTeamId;

    public ContainerTeamManagedInfo() {
    }

    /**
     * ContainerTeamHelper.teamInfo calls this when a container has no info yet, so the container
     * starts from the field defaults above.
     */
    public static ContainerTeamManagedInfo newContainerTeamManagedInfo() throws WTException {
        return new ContainerTeamManagedInfo();
    }

    public ContainerTeamManagedState getState() {
        return state;
    }

    public void setState(ContainerTeamManagedState state) throws WTPropertyVetoException {
        this.state = state;
    }

    public boolean isSendInvitations() {
        return sendInvitations;
    }

    public boolean isAllowUserToConfigureAccess() {
        return allowUserToConfigureAccess;
    }

    public String getInvitationMsg() {
        return invitationMsg;
    }

    public void setInvitationMsg(String invitationMsg) throws WTPropertyVetoException {
        this.invitationMsg = invitationMsg;
    }

    public void setSendInvitations(boolean sendInvitations) throws WTPropertyVetoException {
        this.sendInvitations = sendInvitations;
    }

    public void setAllowUserToConfigureAccess(boolean allowUserToConfigureAccess) throws WTPropertyVetoException {
        this.allowUserToConfigureAccess = allowUserToConfigureAccess;
    }

    public void setActiveFlag(boolean activeFlag) throws WTPropertyVetoException {
        this.activeFlag = activeFlag;
    }

    public void setActualStart(Timestamp actualStart) throws WTPropertyVetoException {
        this.actualStart = actualStart;
    }

    public void setActualEnd(Timestamp actualEnd) throws WTPropertyVetoException {
        this.actualEnd = actualEnd;
    }

    public boolean isActiveFlag() {
        return activeFlag;
    }

    public boolean isExtendable() {
        return extendable;
    }

    public Timestamp getActualStart() {
        return actualStart;
    }

    public Timestamp getActualEnd() {
        return actualEnd;
    }

    public ContainerTeamReference getContainerTeamId() {
        return containerTeamId;
    }

    public ContainerTeamReference getSharedTeamId() {
        return sharedTeamId;
    }

    public void setContainerTeamId(ContainerTeamReference containerTeamId) throws WTPropertyVetoException {
        this.containerTeamId = containerTeamId;
    }

    public void setSharedTeamId(ContainerTeamReference sharedTeamId) throws WTPropertyVetoException {
        this.sharedTeamId = sharedTeamId;
    }

    /**
     * The column names here must stay the same as those read in readExternal. The state goes out
     * as its key, for example "DEFINED", or null when no state is set.
     */
    public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
        output.setString("state", state == null ? null : state.toString());
        output.setBoolean("sendInvitations", sendInvitations);
        output.setBoolean("allowUserToConfigureAccess", allowUserToConfigureAccess);
        output.setString("invitationMsg", invitationMsg);
        output.setBoolean("activeFlag", activeFlag);
        output.setBoolean("extendable", extendable);
        output.setTimestamp("actualStart", actualStart);
        output.setTimestamp("actualEnd", actualEnd);
        output.writeObject("containerTeamId", containerTeamId, ContainerTeamReference.class, true);
        output.writeObject("sharedTeamId", sharedTeamId, ContainerTeamReference.class, true);
    }

    public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
        String stateName = input.getString("state");
        // A null column gives a null state. A key that is not in toState's list also gives null,
        // not an error.
        state = (stateName == null) ? null : toState(stateName);
        sendInvitations = input.getBoolean("sendInvitations");
        allowUserToConfigureAccess = input.getBoolean("allowUserToConfigureAccess");
        invitationMsg = input.getString("invitationMsg");
        activeFlag = input.getBoolean("activeFlag");
        extendable = input.getBoolean("extendable");
        actualStart = input.getTimestamp("actualStart");
        actualEnd = input.getTimestamp("actualEnd");
        containerTeamId = (ContainerTeamReference) input.readObject("containerTeamId", containerTeamId, ContainerTeamReference.class, true);
        sharedTeamId = (ContainerTeamReference) input.readObject("sharedTeamId", sharedTeamId, ContainerTeamReference.class, true);
    }

    /**
     * Linear search over the known states by key: "RUNNING" matches the second entry, and any
     * other string returns null. A state constant left out of this array reads back from storage
     * as null.
     */
    private static ContainerTeamManagedState toState(String key) {
        ContainerTeamManagedState[] all = { ContainerTeamManagedState.DEFINED, ContainerTeamManagedState.RUNNING,
                ContainerTeamManagedState.SUSPENDED, ContainerTeamManagedState.CANCELLED, ContainerTeamManagedState.COMPLETED,
                ContainerTeamManagedState.ACTIVE };
        for (int i = 0; i < all.length; i++) {
            if (all[i].toString().equals(key)) {
                return all[i];
            }
        }
        return null;
    }
}
