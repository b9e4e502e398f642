/*
 * Collects roles and their member references for a team export, keeping roles in first-added order
 * and each member at most once per role.
 */
package wt.ixb.handlers.netmarkets;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import wt.team.RolePrincipalMap;
import wt.org.WTPrincipalReference;
import wt.project.Role;

/**
 * Holds the roles of a team and their members while the team is exported, so that each role and
 * member is written once.
 */
public class TeamExportHolder {

   private final Map<Role, List<WTPrincipalReference>> roles = new LinkedHashMap<Role, List<WTPrincipalReference>>();

   /**
    * Adding a role already present keeps its member list.
    */
   public void addRole(Role role) {
      if (!roles.containsKey(role))
         roles.put(role, new ArrayList<WTPrincipalReference>());
   }

   public boolean hasRole(Role role) {
      return roles.containsKey(role);
   }

   public void addMembersToRole(Role role, List members) {
      addRole(role);
      // Members are compared by equals, so addMembersToRole(r, [a, b, a]) leaves r with [a, b]. An
      // element that is not a WTPrincipalReference fails the cast.
      for (Object m : members)
         if (!roles.get(role).contains(m))
            roles.get(role).add((WTPrincipalReference) m);
   }

   public void addRoleMemberMap(RolePrincipalMap map) {
      addRole(map.getRole());
      // The role is registered even when the map has no participant.
      if (map.getPrincipalParticipant() != null && !roleHasMember(map.getRole(), map.getPrincipalParticipant()))
         roles.get(map.getRole()).add(map.getPrincipalParticipant());
   }

   public boolean roleHasMember(Role role, WTPrincipalReference member) {
      List<WTPrincipalReference> l = roles.get(role);
      // False for a role never added.
      return l != null && l.contains(member);
   }

   public Map<Role, List<WTPrincipalReference>> getRoles() {
      // Returns the live map, not a copy, so changes made through it show in the holder.
      return roles;
   }
}
