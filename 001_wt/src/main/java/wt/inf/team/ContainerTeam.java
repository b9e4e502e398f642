/*
 * Holds a container team's name and container reference and answers membership queries from the
 * team's RolePrincipalMap rows, read through ContainerTeamHelper.service. Both queries pass each
 * map's principal through addExpanded, which adds a user once and, for a group, adds each
 * non-group member that OrganizationServicesHelper lists. The name also serves as the team's
 * identity. Both external forms write and read the fields in the same order, so a field added to
 * one method must be added to its pair.
 */
package wt.inf.team;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import wt.inf.container.WTContainerRef;
import wt.org.OrganizationServicesHelper;
import wt.org.WTGroup;
import wt.org.WTPrincipal;
import wt.org.WTPrincipalReference;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.project.Role;
import wt.team.RolePrincipalMap;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

/**
 * The team of a container: its roles and the principals that play them (RolePrincipalMaps held by
 * the team), and the container it belongs to.
 */
public class ContainerTeam extends wt.team.WTActorRoleHolder2 {

    static final long serialVersionUID = 1L;

    private static final String CLASSNAME = ContainerTeam.class.getName();

    private String name;
    private WTContainerRef containerReference;

    public ContainerTeam() {
    }

    public static ContainerTeam newContainerTeam(String name, WTContainerRef container) throws WTException {
        ContainerTeam team = new ContainerTeam();
        // The factory initializes the team before setting its name and container; the public
        // constructor does neither.
        team.initialize();
        team.name = name;
        team.containerReference = container;
        return team;
    }

    public String getConceptualClassname() {
        return CLASSNAME;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) throws WTPropertyVetoException {
        this.name = name;
    }

    /** The container the team belongs to. */
    public WTContainerRef getContainerReference() {
        return containerReference;
    }

    public void setContainerReference(WTContainerRef containerReference) throws WTPropertyVetoException {
        this.containerReference = containerReference;
    }

    public String getIdentity() {
        // The identity is the name alone, so it is null until a name is set.
        return name;
    }

    /** The principals playing the role, groups being expanded to their members at any depth. */
    public ArrayList getAllPrincipalsForTarget(Role role) throws WTException {
        ArrayList<WTPrincipalReference> result = new ArrayList<WTPrincipalReference>();
        for (Enumeration e = ContainerTeamHelper.service.findRolePrincipalMap(role, null, this); e.hasMoreElements();) {
            WTPrincipalReference ref = ((RolePrincipalMap) e.nextElement()).getPrincipalParticipant();
            // A map with no principal participant passes null, which addExpanded ignores.
            addExpanded(ref == null ? null : ref.getPrincipal(), result);
        }
        return result;
    }

    private static void addExpanded(WTPrincipal principal, List<WTPrincipalReference> result) throws WTException {
        if (principal instanceof WTGroup) {
            for (Enumeration m = OrganizationServicesHelper.manager.members((WTGroup) principal, true); m.hasMoreElements();) {
                Object member = m.nextElement();
                // Group entries of the enumeration are skipped, not expanded; each other member
                // reaches the branch below and is added once.
                if (!(member instanceof WTGroup)) {
                    addExpanded((WTPrincipal) member, result);
                }
            }
        }
        else if (principal != null) {
            WTPrincipalReference ref = WTPrincipalReference.newWTPrincipalReference(principal);
            // Duplicates are dropped with contains, which relies on WTPrincipalReference equality;
            // the list keeps the order principals are first met.
            if (!result.contains(ref)) {
                result.add(ref);
            }
        }
    }

    /** The members of the team: each principal (a WTPrincipalReference) mapped to the roles it plays. */
    public Map getAllMembers() throws WTException {
        // A LinkedHashMap keeps the principals in the order they are first met across maps.
        Map<WTPrincipalReference, List<Role>> members = new LinkedHashMap<WTPrincipalReference, List<Role>>();
        for (Enumeration e = ContainerTeamHelper.service.findRolePrincipalMap(null, null, this); e.hasMoreElements();) {
            RolePrincipalMap map = (RolePrincipalMap) e.nextElement();
            List<WTPrincipalReference> principals = new ArrayList<WTPrincipalReference>();
            // A map's principal is expanded the same way as in getAllPrincipalsForTarget; a map
            // with no principal adds nothing.
            addExpanded(map.getPrincipalParticipant() == null ? null : map.getPrincipalParticipant().getPrincipal(), principals);
            for (WTPrincipalReference ref : principals) {
                if (!members.containsKey(ref)) {
                    members.put(ref, new ArrayList<Role>());
                }
                // A role is listed once per principal even when several maps grant it; for
                // example, a user mapped directly to a role and also holding it through a group
                // gets that role once.
                if (!members.get(ref).contains(map.getRole())) {
                    members.get(ref).add(map.getRole());
                }
            }
        }
        return members;
    }

    public void writeExternal(ObjectOutput output) throws IOException {
        super.writeExternal(output);
        // The order of these writes must match the reads in readExternal(ObjectInput).
        output.writeObject(name);
        output.writeObject(containerReference);
    }

    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        super.readExternal(input);
        name = (String) input.readObject();
        containerReference = (WTContainerRef) input.readObject();
    }

    public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
        super.writeExternal(output);
        // The column names must match those read back in readExternal(PersistentRetrieveIfc).
        output.setString("name", name);
        output.writeObject("containerReference", containerReference, WTContainerRef.class, true);
    }

    public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
        super.readExternal(input);
        name = input.getString("name");
        containerReference = (WTContainerRef) input.readObject("containerReference", containerReference, WTContainerRef.class, true);
    }
}
