/*
 * Serves both the client and the server container team interfaces from the persistence layer.
 * getContainerTeam resolves a container's team through its reference and, on request, creates and
 * stores a team and records it in the container's info; activate builds on this. Team groups are
 * found by a query on internal groups of the team's container, filtered by group set and name, and
 * group() creates a missing one. Member changes update role-principal maps through TeamHelper and
 * copy them into the role groups; replaceUsers can also dispatch the REPLACE_MEMBER event
 * registered at startup. isMember and findUsers read the team's all-members map.
 */
package wt.inf.team;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.apache.log4j.Logger;

import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.inf.container.OrgContainer;
import wt.inf.container.WTContainerRef;
import wt.log4j.LogR;
import wt.org.OrganizationServicesHelper;
import wt.org.WTGroup;
import wt.org.WTPrincipal;
import wt.org.WTPrincipalReference;
import wt.org.WTUser;
import wt.project.Role;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.services.ManagerService;
import wt.services.StandardManager;
import wt.session.SessionHelper;
import wt.team.RolePrincipalMap;
import wt.team.TeamHelper;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

/**
 * The container team service over the persistence layer. A team-managed container points at its
 * ContainerTeam, which holds the role-principal maps. The groups of a team are kept as internal
 * groups of the team's container whose description names their group set ("roleGroups" holds a
 * group per role, named by the role; "GUEST" holds the group "GUEST" of the guests).
 */
public class StandardContainerTeamService extends StandardManager implements ContainerTeamService, ContainerTeamServiceSvr, Serializable {

    static final long serialVersionUID = 1L;

    private static final String CLASSNAME = StandardContainerTeamService.class.getName();
    private static final Logger logger = LogR.getLogger(CLASSNAME);

    /**
     * Values of the group description: "roleGroups" marks a group per role, and "GUEST" is both
     * the group set and the name of the one guest group.
     */
    private static final String ROLE_GROUPS = "roleGroups";
    private static final String GUEST = "GUEST";

    @Override
    public String getConceptualClassname() {
        return CLASSNAME;
    }

    /**
     * The factory runs StandardManager.initialize on the new instance, which the bare constructor
     * does not.
     */
    public static StandardContainerTeamService newStandardContainerTeamService() throws WTException {
        StandardContainerTeamService instance = new StandardContainerTeamService();
        instance.initialize();
        return instance;
    }

    @Override
    public void registerEvents(ManagerService managerService) {
        // REPLACE_MEMBER is the only event that this service dispatches (in replaceUsers), and it
        // is registered here under the key that generateEventKey builds.
        managerService.addEventBranch(ContainerTeamServiceEvent.generateEventKey("REPLACE_MEMBER"), ContainerTeamServiceEvent.class.getName(),
                "REPLACE_MEMBER");
    }

    // ------------------------------------------------------------------ teams

    public ContainerTeam getContainerTeam(ContainerTeamManaged container) throws WTException {
        // Lookup only: no team is created, so a container without a team gives null.
        return getContainerTeam(container, false);
    }

    public ContainerTeam getContainerTeam(ContainerTeamManaged container, boolean create) throws WTException {
        ContainerTeamReference ref = container.getContainerTeamReference();
        // A reference without an object id counts as no team, so when create is true a new team is
        // made instead of the empty reference being resolved.
        if (ref != null && ref.getObjectId() != null) {
            return (ContainerTeam) ref.getObject();
        }
        if (!create) {
            return null;
        }
        // The team takes the container's name and points back at the container through a container
        // reference.
        ContainerTeam team = ContainerTeam.newContainerTeam(container.getName(), WTContainerRef.newWTContainerRef(container));
        // The team is stored before the reference is built, so the reference is made from the
        // stored team.
        team = (ContainerTeam) PersistenceHelper.manager.store(team);
        try {
            // teamInfo gives a fresh info to a container that has none yet, so this also works for
            // a new container.
            ContainerTeamHelper.teamInfo(container).setContainerTeamId(ContainerTeamReference.newContainerTeamReference(team));
        } catch (WTPropertyVetoException e) {
            throw new WTException(e);
        }
        // Only a container that is already stored is modified here to save the new team link; a
        // container that is not yet persistent is saved by whoever stores it.
        if (PersistenceHelper.isPersistent(container)) {
            PersistenceHelper.manager.modify(container);
        }
        logger.debug("created the team of " + container.getName());
        return team;
    }

    /**
     * Makes the container's team, and a container other than a project goes from DEFINED to ACTIVE.
     * A project stays DEFINED: its own states follow its plan (the project service's STATE_CHANGE
     * listener takes DEFINED to RUNNING as its start, and the project loader activates a new one).
     */
    public ContainerTeamManaged activate(ContainerTeamManaged container) throws WTException {
        // The team is made first, so a project, which keeps its state, still leaves with a team.
        getContainerTeam(container, true);
        // Only a DEFINED container changes state: an ACTIVE, RUNNING or other container comes back
        // with its team ensured and its state unchanged.
        if (ContainerTeamManagedState.DEFINED.equals(container.getCtmState()) && !(container instanceof wt.projmgmt.admin.Project2)) {
            try {
                container.getContainerTeamManagedInfo().setState(ContainerTeamManagedState.ACTIVE);
            } catch (WTPropertyVetoException e) {
                throw new WTException(e);
            }
            if (PersistenceHelper.isPersistent(container)) {
                // The stored copy that modify returns is the result, so callers should go on with
                // the return value and not with the argument.
                container = (ContainerTeamManaged) PersistenceHelper.manager.modify(container);
            }
        }
        return container;
    }

    /**
     * Finds the teams whose container reference is the organization container, with exactly that
     * name when a name is given. Each team gives a pair { team, list of containers using it }.
     * With usedOnly true, a team that no container uses is dropped; with usedOnly false it is kept
     * with an empty list.
     */
    public Enumeration findSharedTeams(OrgContainer container, boolean usedOnly, String name) throws WTException {
        QuerySpec spec = new QuerySpec(ContainerTeam.class);
        spec.appendWhere(new SearchCondition(ContainerTeam.class, "containerReference.key.id", SearchCondition.EQUAL,
                PersistenceHelper.getObjectIdentifier(container).getId()), new int[] { 0 });
        if (name != null) {
            spec.appendAnd();
            spec.appendWhere(new SearchCondition(ContainerTeam.class, "name", SearchCondition.EQUAL, name), new int[] { 0 });
        }
        Vector pairs = new Vector();
        for (QueryResult qr = PersistenceHelper.manager.find(spec); qr.hasMoreElements();) {
            ContainerTeam team = (ContainerTeam) qr.nextElement();
            List users = findContainersForTeam(team);
            if (!usedOnly || !users.isEmpty()) {
                pairs.add(new Object[] { team, users });
            }
        }
        return pairs.elements();
    }

    public ContainerTeam findSharedContainerTeamForGroup(WTGroup group, OrgContainer container) throws WTException {
        QuerySpec spec = new QuerySpec(ContainerTeam.class);
        spec.appendWhere(new SearchCondition(ContainerTeam.class, "containerReference.key.id", SearchCondition.EQUAL,
                PersistenceHelper.getObjectIdentifier(container).getId()), new int[] { 0 });
        // Teams are checked in query order, and the first team in which the group holds any role
        // (role null) is returned.
        for (QueryResult qr = PersistenceHelper.manager.find(spec); qr.hasMoreElements();) {
            ContainerTeam team = (ContainerTeam) qr.nextElement();
            if (findRolePrincipalMap(null, group, team).hasMoreElements()) {
                return team;
            }
        }
        return null;
    }

    /**
     * A single query with OR matches the team against both the own-team column and the shared-team
     * column of the container info.
     */
    public List findContainersForTeam(ContainerTeam team) throws WTException {
        long id = PersistenceHelper.getObjectIdentifier(team).getId();
        QuerySpec spec = new QuerySpec(ContainerTeamManaged.class);
        spec.appendWhere(new SearchCondition(ContainerTeamManaged.class, "containerTeamManagedInfo.containerTeamId.key.id",
                SearchCondition.EQUAL, id), new int[] { 0 });
        spec.appendOr();
        spec.appendWhere(new SearchCondition(ContainerTeamManaged.class, "containerTeamManagedInfo.sharedTeamId.key.id",
                SearchCondition.EQUAL, id), new int[] { 0 });
        List result = new ArrayList();
        for (QueryResult qr = PersistenceHelper.manager.find(spec); qr.hasMoreElements();) {
            result.add(qr.nextElement());
        }
        return result;
    }

    // ------------------------------------------------------------------ groups

    public Enumeration findContainerTeamGroups(ContainerTeamManaged container, String groupSet) throws WTException {
        // A container without a team gives an empty enumeration, not null.
        ContainerTeam team = getContainerTeam(container);
        return (team == null) ? new Vector().elements() : findContainerTeamGroups(team, groupSet);
    }

    public Enumeration findContainerTeamGroups(ContainerTeam team, String groupSet) throws WTException {
        return findGroups(team, groupSet, null).elements();
    }

    public WTGroup findContainerTeamGroup(ContainerTeamManaged container, String groupSet, String name) throws WTException {
        ContainerTeam team = getContainerTeam(container);
        return (team == null) ? null : findContainerTeamGroup(team, groupSet, name);
    }

    public WTGroup findContainerTeamGroup(ContainerTeam team, String groupSet, String name) throws WTException {
        Vector groups = findGroups(team, groupSet, name);
        // When several groups match, the first in query order is returned.
        return groups.isEmpty() ? null : (WTGroup) groups.firstElement();
    }

    /**
     * Returns nothing for a team without a container reference. Otherwise it returns the internal
     * groups of the team's container whose description equals the group set, narrowed to the given
     * name when one is given.
     */
    private static Vector findGroups(ContainerTeam team, String groupSet, String name) throws WTException {
        Vector groups = new Vector();
        if (team.getContainerReference() == null) {
            return groups;
        }
        QuerySpec spec = new QuerySpec(WTGroup.class);
        spec.appendWhere(new SearchCondition(WTGroup.class, "containerReference.key.id", SearchCondition.EQUAL,
                team.getContainerReference().getObjectId().getId()), new int[] { 0 });
        spec.appendAnd();
        spec.appendWhere(new SearchCondition(WTGroup.class, "description", SearchCondition.EQUAL, groupSet), new int[] { 0 });
        spec.appendAnd();
        spec.appendWhere(new SearchCondition(WTGroup.class, WTGroup.INTERNAL, SearchCondition.IS_TRUE), new int[] { 0 });
        if (name != null) {
            spec.appendAnd();
            spec.appendWhere(new SearchCondition(WTGroup.class, WTGroup.NAME, SearchCondition.EQUAL, name), new int[] { 0 });
        }
        for (QueryResult qr = PersistenceHelper.manager.find(spec); qr.hasMoreElements();) {
            groups.add(qr.nextElement());
        }
        return groups;
    }

    /** The group of that name in the group set of the team, made when missing. */
    private WTGroup group(ContainerTeam team, String groupSet, String name) throws WTException {
        WTGroup group = findContainerTeamGroup(team, groupSet, name);
        if (group == null) {
            group = WTGroup.newWTGroup(name);
            try {
                // A new group gets the three properties that findGroups queries on (the team's
                // container, the group set as description, internal), so the next lookup finds it
                // and does not create a second one.
                group.setContainerReference(team.getContainerReference());
                group.setDescription(groupSet);
                group.setInternal(true);
            } catch (WTPropertyVetoException e) {
                throw new WTException(e);
            }
            // createPrincipal stores the group, and its returned copy is the one used as the
            // group.
            group = (WTGroup) OrganizationServicesHelper.manager.createPrincipal(group);
        }
        return group;
    }

    // ------------------------------------------------------------------ members

    public Enumeration findRolePrincipalMap(Role role, WTPrincipal principal, ContainerTeam team) throws WTException {
        // Passed on to the team service; per the interface, a null role or principal matches any.
        return TeamHelper.service.findRolePrincipalMap(role, principal, team);
    }

    public void addMembers(ContainerTeam team, Role role, List principals) throws WTException {
        List<WTPrincipal> added = new ArrayList<WTPrincipal>();
        for (Object p : principals) {
            // The list may mix principals and principal references; a reference is resolved to its
            // principal.
            WTPrincipal principal = (p instanceof WTPrincipalReference) ? ((WTPrincipalReference) p).getPrincipal() : (WTPrincipal) p;
            // An existing map for this role and principal is not added again, yet the principal
            // still goes into the role group below. For example, with [A, B] where A already holds
            // the role, a map is added only for B, and both A and B join the group.
            if (!findRolePrincipalMap(role, principal, team).hasMoreElements()) {
                TeamHelper.service.addRolePrincipalMap(role, principal, team);
            }
            added.add(principal);
        }
        // The role group is named by role.toString(). It is skipped when the team has no container
        // to hold it, or when the list is empty.
        if (team.getContainerReference() != null && !added.isEmpty()) {
            OrganizationServicesHelper.manager.addMembers(group(team, ROLE_GROUPS, role.toString()), added.toArray(new WTPrincipal[added.size()]));
        }
    }

    /**
     * Guests get no role map, only membership in the GUEST group; isMember checks that group
     * separately.
     */
    public void addGuestMembers(ContainerTeam team, List principals) throws WTException {
        List<WTPrincipal> added = new ArrayList<WTPrincipal>();
        for (Object p : principals) {
            added.add((p instanceof WTPrincipalReference) ? ((WTPrincipalReference) p).getPrincipal() : (WTPrincipal) p);
        }
        // An empty list creates no guest group.
        if (!added.isEmpty()) {
            OrganizationServicesHelper.manager.addMembers(group(team, GUEST, GUEST), added.toArray(new WTPrincipal[added.size()]));
        }
    }

    public void addGuestMember(ContainerTeam team, WTPrincipal principal) throws WTException {
        List principals = new ArrayList();
        principals.add(principal);
        addGuestMembers(team, principals);
    }

    public void replaceUsers(ContainerTeamReference teamRef, ArrayList users, WTUser newUser, boolean remove, boolean notify)
            throws WTException {
        ContainerTeam team = (ContainerTeam) teamRef.getObject();
        for (Object u : users) {
            WTUser user = (u instanceof WTPrincipalReference) ? (WTUser) ((WTPrincipalReference) u).getPrincipal() : (WTUser) u;
            // The maps are collected before any change, so deleting them below does not disturb
            // the enumeration being read.
            List<RolePrincipalMap> maps = new ArrayList<RolePrincipalMap>();
            for (Enumeration e = findRolePrincipalMap(null, user, team); e.hasMoreElements();) {
                maps.add((RolePrincipalMap) e.nextElement());
            }
            for (RolePrincipalMap map : maps) {
                // The new user gets each role once: if the old user holds roles A and B and the
                // new user already holds A, only B is added.
                if (!findRolePrincipalMap(map.getRole(), newUser, team).hasMoreElements()) {
                    TeamHelper.service.addRolePrincipalMap(map.getRole(), newUser, team);
                }
                if (remove) {
                    TeamHelper.service.deleteRolePrincipalMap(map.getRole(), user, team);
                }
            }
            // Only role groups are copied: the new user joins each role group that the old user is
            // in, and the old user leaves it when remove is true. The GUEST group is left as it
            // is.
            for (Iterator i = findGroups(team, ROLE_GROUPS, null).iterator(); i.hasNext();) {
                WTGroup group = (WTGroup) i.next();
                if (OrganizationServicesHelper.manager.isMember(group, user)) {
                    OrganizationServicesHelper.manager.addMember(group, newUser);
                    if (remove) {
                        OrganizationServicesHelper.manager.removeMember(group, user);
                    }
                }
            }
            // One vetoable event is sent per replaced user, with the team as target, the new user
            // as user, the old user as removed user and no previous state.
            if (notify) {
                ContainerTeamServiceEvent event = new ContainerTeamServiceEvent("REPLACE_MEMBER", team, newUser, user, null);
                getManagerService().dispatchVetoableEvent(event, event.getEventKey());
            }
        }
    }

    // ------------------------------------------------------------------ server side

    public boolean isMember(ContainerTeamManaged container, WTPrincipal principal) throws WTException {
        ContainerTeam team = getContainerTeam(container);
        if (team == null) {
            return false;
        }
        // The all-members map is keyed by principal reference. Guests are not role members, so the
        // GUEST group is checked next.
        if (team.getAllMembers().containsKey(WTPrincipalReference.newWTPrincipalReference(principal))) {
            return true;
        }
        WTGroup guests = findContainerTeamGroup(team, GUEST, GUEST);
        return guests != null && OrganizationServicesHelper.manager.isMember(guests, principal);
    }

    public Enumeration findUsers(ContainerTeamManaged container) throws WTException {
        Vector users = new Vector();
        ContainerTeam team = getContainerTeam(container);
        if (team != null) {
            for (Object ref : team.getAllMembers().keySet()) {
                WTPrincipal principal = ((WTPrincipalReference) ref).getPrincipal();
                // Only users are collected; groups among the members are skipped, and contains
                // drops duplicates. Guests are not included.
                if (principal instanceof WTUser && !users.contains(principal)) {
                    users.add(principal);
                }
            }
        }
        return users.elements();
    }
}
