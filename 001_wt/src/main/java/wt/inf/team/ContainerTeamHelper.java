package wt.inf.team;

import java.util.Locale;

import wt.org.WTGroup;
import wt.project.Role;
import wt.services.ServiceFactory;
import wt.util.WTInvalidParameterException;

/**
 * Entry point to the container team service.
 */
public class ContainerTeamHelper {

    /** The container team service. */
    public static final ContainerTeamService service = ServiceFactory.getService(ContainerTeamService.class);

    /**
     * The name of a group as shown to a user: a group that holds a team role is shown by the
     * role's localized name, any other group by its own name.
     */
    public static String getDisplayName(WTGroup group, Locale locale) {
        String name = group.getName();
        try {
            // A group name that is not a role key makes toRole throw, and the group's own name is
            // shown.
            return Role.toRole(name).getDisplay(locale);
        }
        catch (WTInvalidParameterException e) {
            return name;
        }
    }

    /** The role a member joins a container team in when no role is named: team members. */
    public static Role getDefaultRole() {
        // The key must stay a valid Role key, or toRole throws.
        return Role.toRole("teamMembers");
    }

    /**
     * Whether the organizations (and their divisions) of team-managed containers are kept as
     * groups of their teams (the "orgs" group set): the wt.inf.team.useOrgGroups property, false
     * by default.
     */
    public static boolean useOrgGroups() {
        try {
            // Only "true", in any letter case, turns it on; any other value reads as false.
            return Boolean.parseBoolean(wt.util.WTProperties.getLocalProperties().getProperty("wt.inf.team.useOrgGroups", "false"));
        }
        catch (java.io.IOException e) {
            // Unreadable properties give the default, false.
            return false;
        }
    }

    /** Sets whether the users of the container may configure its access. */
    public static void setAllowUserToConfigureAccess(ContainerTeamManaged container, boolean allow) throws wt.util.WTException {
        try {
            // Only the in-memory information changes; the container is not stored here.
            teamInfo(container).setAllowUserToConfigureAccess(allow);
        }
        catch (wt.util.WTPropertyVetoException e) {
            throw new wt.util.WTException(e);
        }
    }

    /** Sets whether invitations are sent to the users added to the container's team. */
    public static void setSendInvitations(ContainerTeamManaged container, boolean send) throws wt.util.WTException {
        try {
            teamInfo(container).setSendInvitations(send);
        }
        catch (wt.util.WTPropertyVetoException e) {
            throw new wt.util.WTException(e);
        }
    }

    /** The team information of the container, given a new one when it has none yet (a new container). */
    static ContainerTeamManagedInfo teamInfo(ContainerTeamManaged container) throws wt.util.WTException, wt.util.WTPropertyVetoException {
        // Never returns null, so callers may set fields on the result directly.
        if (container.getContainerTeamManagedInfo() == null) {
            container.setContainerTeamManagedInfo(ContainerTeamManagedInfo.newContainerTeamManagedInfo());
        }
        return container.getContainerTeamManagedInfo();
    }
}
