package wt.team;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import org.apache.log4j.Logger;

import wt.access.AccessControlHelper;
import wt.access.AccessPermission;
import wt.fc.ObjectIdentifier;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
import wt.fc.collections.WTList;
import wt.identity.IdentityFactory;
import wt.inf.container.WTContained;
import wt.inf.container.WTContainer;
import wt.inf.container.WTContainerHelper;
import wt.inf.team.ContainerTeam;
import wt.inf.team.ContainerTeamHelper;
import wt.inf.team.ContainerTeamManaged;
import wt.lifecycle.LifeCycleManaged;
import wt.lifecycle.PhaseTemplate;
import wt.log4j.LogR;
import wt.org.OrganizationServicesHelper;
import wt.org.WTGroup;
import wt.org.WTPrincipal;
import wt.org.WTPrincipalReference;
import wt.pds.StatementSpec;
import wt.pom.Transaction;
import wt.project.Role;
import wt.query.ArrayExpression;
import wt.query.ClassAttribute;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.services.StandardManager;
import wt.session.SessionContext;
import wt.session.SessionHelper;
import wt.session.SessionServerHelper;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.vc.Iterated;
import wt.vc.VersionControlHelper;

/**
 * Team service implementation; the private helpers below build role-to-principal maps from
 * RolePrincipalMap rows and container team role groups.
 */
public class StandardTeamService extends StandardManager
    implements TeamServiceSvr, TeamService, Serializable {
  private static final Logger logger = LogR.getLogger("wt.team");
  /**
   * Number of holder ids put into one IN query by getRPMAndWTPrincipalAttrs.
   */
  private static int CHUNKSIZE;



  /** Returns a Map of the holder's roles to their principal references.<BR>
   *  References to disabled principals are dropped and their RolePrincipalMap
   *  entries deleted, unless the holder is a ContainerTeam; on a ContainerTeam
   *  they are kept only if keepDisabled is true.
   * 
   * @param holder - WTRoleHolder2 used to find PrincipalRoles
   * @param keepDisabled - boolean which decides whether to keep disabled principals of a ContainerTeam.
   * @return Map the resulting Map 
   */
  private Map populateRolePrincipalHash(WTRoleHolder2 holder, boolean keepDisabled) throws WTException {
    long start = 0;
    if (logger.isDebugEnabled()) {
      logger.debug("Entering populateRolePrincipalHash: for " + holder);
    }
    if (logger.isTraceEnabled()) {
      start = System.currentTimeMillis();
      logger.trace("=> Start Time - " + start);
    }
    Map ret = new HashMap();
    try {
      String PP_CLASSNAME = "principalParticipant.key.classname";
      String PP_ID = "principalParticipant.key.id";
      String WTRH2REF_ID = "theWTRoleHolder2Reference.key";
      QuerySpec qs = new QuerySpec();
      // Column order matters: rows are read back by index as role, principal class name, principal
      // id, row id.
      int pos0 = qs.addClassList(RolePrincipalMap.class, false);
      qs.appendSelectAttribute("role", pos0, false);
      qs.appendSelectAttribute(PP_CLASSNAME, pos0, false);
      qs.appendSelectAttribute(PP_ID, pos0, false);
      qs.appendSelectAttribute("thePersistInfo.theObjectIdentifier.id", pos0, false);
      SearchCondition sc0 = new SearchCondition(RolePrincipalMap.class, WTRH2REF_ID, "=", PersistenceHelper.getObjectIdentifier(holder));
      qs.appendWhere(sc0, new int[] {pos0});

      QueryResult qr = PersistenceHelper.manager.find(qs);
      Object ppReference;
      while (qr.hasMoreElements()) {
        Object objs[] = (Object [])qr.nextElement();
        Role pr = (Role)objs[0];
        ppReference = null;
        // A null principal id is a role row with no principal; the role still goes to addToMap,
        // with a null reference.
        if (objs[2] != null) {
          String ppClassName = (String)objs[1];
          BigDecimal ppID = (BigDecimal)objs[2];
          WTPrincipalReference prin = WTPrincipalReference.newWTPrincipalReference(ObjectIdentifier.newObjectIdentifier(Class.forName(ppClassName), ppID.longValue()));
          ppReference = prin;
          // Access enforcement is switched off so disabled principals can be checked and deleted
          // even if the session user cannot read them; the finally block restores the previous
          // setting, not simply true.
          boolean isEnforced = SessionServerHelper.manager.setAccessEnforced(false);
          try {
            if (prin.isDisabled()) {
              // container teams keep their entries for disabled principals
              if (!(holder instanceof ContainerTeam)) {
                deleteRolePrincipalMap(pr, (WTPrincipal)prin.getObject(), holder);
              }
              // The reference is kept only when keepDisabled is true and the holder is a
              // ContainerTeam.
              if (!keepDisabled || !(holder instanceof ContainerTeam)) {
                ppReference = null;
              }
            }
          }
          catch (RuntimeException re) {
            re.printStackTrace();
          }
          finally {
            SessionServerHelper.manager.setAccessEnforced(isEnforced);
          }
        }
        addToMap(ret, pr, ppReference);
      }
    } 
    catch (WTException wte) {
      logger.error("", wte);
    }
    catch (ClassNotFoundException cnfe) {
      logger.error("", cnfe);
    }

    if (logger.isTraceEnabled()) {
      long end = System.currentTimeMillis();
      logger.trace("=> End Time - " + end);
      logger.trace("=> Total Invocation Time - " + (end - start));
    }
    if (logger.isDebugEnabled()) {
      logger.debug("Exiting populateRolePrincipalHash: hash contains");
      printResults(ret);
    }
    return ret;
  }

  private Map findObjectsTeams(WTList list) throws WTException {
     if (logger.isTraceEnabled()) {
       logger.trace("Entering findObjectsTeams(WTList), size of List: " + list.size());
     }
     // Sized so list.size() entries fit under the default 0.75 load factor without rehashing, e.g.
     // 30 objects give a capacity of 41.
     Map ret = new HashMap((int)(list.size()/.75 + 1.0));
     try {
        QuerySpec qs = new QuerySpec();
        int pos0 = qs.appendClassList(Team.class, true);
        qs.appendSelectAttribute("thePersistInfo.theObjectIdentifier.id", pos0, true);

        // One equality condition per object, joined by OR; the i > 0 check keeps an OR from coming
        // before the first condition. An empty list appends no condition.
        int i = 0;
        for (Iterator it = list.persistableIterator();it.hasNext();) {
          if (i > 0)
            qs.appendOr();
          i++;
          LifeCycleManaged lcm = (LifeCycleManaged)it.next();
          TeamReference ti = lcm.getTeamId();
          // Every element must be LifeCycleManaged with a team id, or this throws.
          long id = ((ObjectIdentifier)ti.getKey()).getId();
          SearchCondition sc = new SearchCondition(Team.class, "thePersistInfo.theObjectIdentifier.id", "=", id);
          qs.appendSearchCondition(sc);
        }

        QueryResult qr = PersistenceServerHelper.manager.query(qs);
        while (qr.hasMoreElements()) {
          Object objs[] = (Object[])qr.nextElement();
          Team team = (Team)objs[0];
          ObjectIdentifier ok = (ObjectIdentifier)PersistenceHelper.getObjectIdentifier(team);
          // Keyed by the team's identifier, so objects sharing a team yield one entry.
          ret.put(ok, team);
        }
     }
     catch (WTException wte) {
       if (logger.isDebugEnabled()) {
         logger.debug(wte.getLocalizedMessage(), wte);
       }
       // Unlike the other lookups, this rethrows after logging.
       throw wte;
     }

     if (logger.isTraceEnabled()) {
       logger.trace("Exiting findObjectsTeams - size of map: " + ret.size()); 
     }
     return ret;
  }

  /** Given a Set of WTRoleHolder2 IDs, return a Map keyed by team identifier
    * whose values map each role to its PrincipalParticipants.
    * 
    * @param itids Set of Identities for WTRoleHolder2 
    * @return ret role/principal Maps per team
    */
  private Map getRolePrincipalMapsForTeams(Set itids) throws WTException {
    if (logger.isTraceEnabled()) {
      logger.trace("Entering find getRolePrincipalMapsForTeams(Set): " + itids.size());
    }
    Map ret = new HashMap((int)(itids.size()/.75 + 1.0));
    try {
      String PP_CLASSNAME = "principalParticipant.key.classname";
      String PP_ID = "principalParticipant.key.id";
      String WTRH2REF_ID = "theWTRoleHolder2Reference.key";
      QuerySpec qs = new QuerySpec();
      int pos0 = qs.appendClassList(RolePrincipalMap.class, false);
      qs.appendSelectAttribute("role", pos0, false);
      qs.appendSelectAttribute(PP_CLASSNAME, pos0, false);
      qs.appendSelectAttribute(PP_ID, pos0, false);
      // The holder id is read back as column 3 and used as the outer map key.
      qs.appendSelectAttribute(WTRH2REF_ID + ".id", pos0, false);
      Object[] ids = itids.toArray();
      for (int i = 0; i < ids.length; i++) {
        ObjectIdentifier ident = (ObjectIdentifier)ids[i];
        if (i > 0)
          qs.appendOr();
        SearchCondition sc0 = new SearchCondition(RolePrincipalMap.class, WTRH2REF_ID, "=", ident);
        qs.appendSearchCondition(sc0);
      }

      QueryResult qr = PersistenceHelper.manager.find(qs);
      Object ppReference, ppID2;
      while (qr.hasMoreElements()) {
        Object objs[] = (Object [])qr.nextElement();
        Role pr = (Role)objs[0];
        ppID2 = objs[3];
        // The key is always built with Team.class, whatever the holder's real class, so callers
        // must look up with Team identifiers.
        ObjectIdentifier ident = ObjectIdentifier.newObjectIdentifier(Team.class, ((BigDecimal)ppID2).longValue());
        ppReference = null;
        if (objs[2] != null) {
          String ppClassName = (String)objs[1];
          BigDecimal ppID = (BigDecimal)objs[2];
          WTPrincipalReference prin = WTPrincipalReference.newWTPrincipalReference(ObjectIdentifier.newObjectIdentifier(Class.forName(ppClassName), ppID.longValue()));
          ppReference = prin;
          // Disabled principals are deleted and dropped for every holder here, with no
          // ContainerTeam exception.
          if (prin.isDisabled()) {            
            boolean isEnforced = SessionServerHelper.manager.setAccessEnforced(false);
            try {
              TeamReference teamRef = (TeamReference)TeamReference.newTeamReference(ident);
              deleteRolePrincipalMap(pr, ((WTPrincipal)prin.getObject()), (Team)teamRef.getObject());
            }
            finally {
              SessionServerHelper.manager.setAccessEnforced(isEnforced);
            }
            ppReference = null;
          }
        }
        Map rolePrincMap = null;
        // Creates the inner role map the first time a row for that team is seen.
        if (ret.get(ident) != null) {
          rolePrincMap = (Map)ret.get(ident);
        }
        else {
          rolePrincMap = new HashMap();
          ret.put(ident, rolePrincMap);
        }
        this.addToMap(rolePrincMap, pr, ppReference);
      }
    } 
    catch (WTException wte) {
      if (logger.isDebugEnabled()) {
        logger.debug(wte.getLocalizedMessage(), wte);
      }
    }
    catch (ClassNotFoundException cnfe) {
      if (logger.isDebugEnabled()) {
        logger.debug(cnfe.getLocalizedMessage(), cnfe);
      }
    }
    if (logger.isTraceEnabled()) {
      logger.trace("Exiting find getRolePrincipalMapsForTeams(Set): " + ret.size());
    }
    return ret;
  }


  /** Removes all principals from the Map for which the current user does
    * not have READ permission.
    * 
    * @param rolePrins Map of roles to Lists of principal references
    */
  private static void removeSecuredPrincipals(Map rolePrins) throws WTException {
    // Keys are copied first; the lists are changed in place, so they must be mutable.
    Object[] roles = rolePrins.keySet().toArray();
    for (int i = 0; i < roles.length; i++) {
      List prins = (List)((Map)rolePrins).get((Role)roles[i]);
      // A null list is skipped and its role key stays in the map.
      if (prins == null)
        continue;
      //needs to go backwards
      for (int j = prins.size() -1; j >= 0; j--) {
        WTPrincipalReference prinRef = (WTPrincipalReference)prins.get(j);
        // Walking backwards keeps remove(j) from shifting elements not yet checked.
        if (!AccessControlHelper.manager.hasAccess(prinRef.getObject(), AccessPermission.READ))
          prins.remove(j);
      }
    }
  }

  /**
   * Returns the phase's roles that are not yet keys in the map, in the phase's order.
   */
  private Vector getNewRolesInPhase(Map map, PhaseTemplate phase) throws WTException {
    Vector newRoles = new Vector();
    for (Enumeration e = phase.getRoles(); e.hasMoreElements(); ) {
      Role role = (Role)e.nextElement();
      if (!map.containsKey(role))
        newRoles.add(role);
    }
    return newRoles;
  }

  private void resolveContainerTeamForNewRoles(Map map, Persistable obj, Vector newRoles) throws WTException {
    if (logger.isTraceEnabled()) {
      logger.trace("Entering resolveContainerTeamForNewRoles(map, object, newRoles)");
    }
    // Objects outside a container, in a classic container, or in a container that is not
    // ContainerTeamManaged leave the map unchanged.
    if (!(obj instanceof WTContained)) {
      if (logger.isTraceEnabled()) {
        logger.trace("Object is not contained, returning");
      }
      return;
    }
    WTContainer container = ((WTContained)obj).getContainer();
    if (WTContainerHelper.isClassicContainer(container) || !(container instanceof ContainerTeamManaged)) {
      if (logger.isTraceEnabled()) {
        logger.trace("Objects container does not use container team processing, returning");
      }
      return;
    }
    ContainerTeam containerTeam = ContainerTeamHelper.service.getContainerTeam((ContainerTeamManaged)container, true);
    for (Enumeration e = newRoles.elements(); e.hasMoreElements(); ) {
      Role role = (Role)e.nextElement();
      addMemebersOfSpecificRoleInContainerToMap((ContainerTeamManaged)container, containerTeam, role, map);
    }
    if (logger.isTraceEnabled()) {
      logger.trace("Exiting resolveContainerTeamRoles(map, object, newRoles)");
    }
  }

  /**
   * Copies the team template and team of the latest iteration onto the given
   * object and returns the restored object.
   */
  private TeamManaged restoreTeamAndTeamTemplate(TeamManaged managed, TeamTemplateReference ttr) throws WTException {
    if (logger.isTraceEnabled()) {
      logger.trace("Enter restoreTeamAndTeamTemplate:"+IdentityFactory.getDisplayIdentifier(managed));
    }
    // Basic lifecycle objects and non-Iterated objects are returned unchanged.
    if (managed instanceof LifeCycleManaged) {
      if (((LifeCycleManaged)managed).isLifeCycleBasic()){
        if (logger.isTraceEnabled()) {
          logger.trace("Exit restoreTeamAndTeamTemplate(): Object is basic lifecycle managed, object does not use a team.");
        }
        return managed;
      }
    }
    if (!(managed instanceof Iterated)) {
      if (logger.isTraceEnabled()) {
        logger.trace("Exit restoreTeamAndTeamTemplate(): "+managed+" in not Iterated");
      }
      return managed;
    }
    // Team and template are taken from the latest iteration and copied onto the given one.
    TeamManaged latest = (TeamManaged)VersionControlHelper.getLatestIteration((Iterated)managed, false);
    Transaction trx = new Transaction();
    // Runs as administrator so the update is not blocked by access checks; the previous principal
    // is restored in finally, after any rollback.
    WTPrincipal current = SessionContext.setEffectivePrincipal(SessionHelper.manager.getAdministrator());
    try {
      trx.start();
      TeamTemplateReference ttref = latest.getTeamTemplateId();
      TeamReference teamRef = latest.getTeamId();
      // lockAndRefresh makes the update apply to the current row, and locks it for the
      // transaction.
      managed = setTeamTemplate((TeamManaged)PersistenceHelper.manager.lockAndRefresh((Persistable)managed), ttref);
      managed = setTeam(managed, teamRef);
      PersistenceServerHelper.manager.update((Persistable)managed);
      trx.commit();
      // Clearing trx marks the commit as done so finally does not roll back.
      trx = null;
    }
    finally {
      if (trx != null) {
        trx.rollback();
      }
      SessionContext.setEffectivePrincipal(current);
    }
    // Re-read after commit so the caller gets the stored state.
    managed = (TeamManaged)PersistenceServerHelper.manager.restore((Persistable)managed);
    if (logger.isTraceEnabled()) {
      logger.trace("Exit restoreTeamAndTeamTemplate():");
    }
    return managed;
  }

  private TeamManaged setTeamTemplate(TeamManaged teamManaged, TeamTemplateReference ttref) throws WTException {
    try {
      // A null reference clears the template id.
      if (ttref == null) {
        teamManaged.setTeamTemplateId(null);
        if (logger.isTraceEnabled()) {
          logger.trace("setTeamTemplate(TeamManaged,TeamTemplateReference): Null TeamTemplateReference");
        }
      } 
      else {
        teamManaged.setTeamTemplateId(ttref);
        if (logger.isTraceEnabled()) {
          logger.trace("setTeamTemplate(TeamManaged,TeamTemplateReference): TeamTemplate Identity: "+ttref.getIdentity());
        }
      }
      return teamManaged;
    }
    catch (WTPropertyVetoException exception) {
      if (logger.isDebugEnabled()) {
        logger.debug(exception.getLocalizedMessage(), exception);
      }
      // A vetoed property change is wrapped in TeamException.
      throw new TeamException(exception);
    }
  }

  /** Given a ContainerTeamManaged obj, find and add the members of the role 
    * groups in the container team.
    * 
    * @param container
    * @param map
    */
  private void addContainerTeamRoleParticipantsToMap(ContainerTeamManaged container, Map map) throws WTException {
    Enumeration groups;
    groups = ContainerTeamHelper.service.findContainerTeamGroups(container, "roleGroups");
    addMembersOfGroupToMap(groups, map);
  }

  private void addContainerTeamRoleParticipantsToMap(ContainerTeam cteam, Map map) throws WTException {
    Enumeration groups;
    groups = ContainerTeamHelper.service.findContainerTeamGroups(cteam, "roleGroups");
    // Unlike the container overload, this also adds each role with a null reference first, so
    // roles whose group has no members still appear.
    addAllToMap(groups, map);
  }

  private void addMemebersOfSpecificRoleInContainerToMap(ContainerTeamManaged container, ContainerTeam cteam, Role role, Map map) throws WTException {
    WTGroup group = ContainerTeamHelper.service.findContainerTeamGroup(container, "roleGroups", role.toString());
    // Falls back to the container team's group when the container has none for the role; if
    // neither has one, nothing is added.
    if (cteam != null && group == null) {
      group = ContainerTeamHelper.service.findContainerTeamGroup(cteam, "roleGroups", role.toString());
    }
    if (group != null) {
      Vector vec = new Vector();
      vec.add(group);
      addMembersOfGroupToMap(vec.elements(), map);
    }
  }

  private void addMembersOfGroupToMap(Enumeration groups, Map map) throws WTException {
    for (Enumeration e = groups; e.hasMoreElements(); ) {
      WTGroup wtgroup = (WTGroup)e.nextElement();
      // The group name is taken as the role key.
      Role role = Role.toRole(wtgroup.getName());
      for (Enumeration e2 = OrganizationServicesHelper.manager.members(wtgroup, false, true); e2.hasMoreElements(); ) {
        addToMap(map, role, WTPrincipalReference.newWTPrincipalReference((WTPrincipal)e2.nextElement()));
      }
    }
  }

  private void addAllToMap(Enumeration groups, Map map) throws WTException {
    for (Enumeration e = groups; e.hasMoreElements(); ) {
      WTGroup wtgroup = (WTGroup)e.nextElement();
      Role role = Role.toRole(wtgroup.getName());
      addToMap(map, role, null);
      for (Enumeration e2 = OrganizationServicesHelper.manager.members(wtgroup, false, true); e2.hasMoreElements(); ) {
        addToMap(map, role, WTPrincipalReference.newWTPrincipalReference((WTPrincipal)e2.nextElement()));
      }
    }
  }

  /** Given a ContainerTeam team, find and add the members of the role 
    * groups in the container team - only for those roles in the Map.
    * 
    * @param team ContainerTeam
    * @param map role/principal Map
    */
  private void augmentSpecificRolesInTeam(ContainerTeam team, Map map) throws WTException {
    Enumeration groups = ContainerTeamHelper.service.findContainerTeamGroups(team, "roleGroups");
    while (groups.hasMoreElements()) {
      Role r = Role.toRole(((WTGroup)groups.nextElement()).getName());
      // Only roles whose map value is non-null are augmented; a key mapped to null is skipped.
      if (map.get(r) != null) {
        //found matching role, add members;
        List principals = team.getAllPrincipalsForTarget(r);
        // Assumes getAllPrincipalsForTarget returns an ArrayList; any other List type fails the
        // cast.
        for (WTPrincipalReference prin : (ArrayList<WTPrincipalReference>)principals) {
          addToMap(map, r, prin);
        }
      }
    }
  }

  private ArrayList getRPMAndWTPrincipalAttrs(ArrayList ids, boolean ignoreACL) throws WTException {
    ArrayList <Object[]>ret;
    // Ids are deduplicated through a HashSet, so query order follows the set, not the input list.
    long[] TAB = getLongArray(getLongCollecFromObjectIdentifiers(ids));
    int len = TAB.length;
    ret = new ArrayList <Object[]>(len);
    String ROLE = "role";
    String ROLEHOLDER_CLASSNAME = "principalParticipant.key.classname";
    String ROLEHOLDER_ID = "principalParticipant.key.id";
    String ROLEHOLDER2_ID = "theWTRoleHolder2Reference.key.id";
    String DISABLED = "disabled";

    //chunking
    for (int len1 = 0; len1 < len; len1 += CHUNKSIZE) {
      QueryResult qr;
      int len2 = Math.min(CHUNKSIZE, TAB.length - len1);
      long tab2[] = new long[len2];
      for (int i = 0; i < len2; i++) {
        tab2[i] = TAB[len1+i];
      }
      try {
        QuerySpec qs = new QuerySpec();
        qs.setAdvancedQueryEnabled(true);
        int pos0 = qs.appendClassList(RolePrincipalMap.class, false);
        int pos1 = qs.appendClassList(WTPrincipal.class, false);
        // Each result row is role, principal class name, principal id, holder id, disabled flag.
        qs.appendSelectAttribute(ROLE, pos0, false);
        qs.appendSelectAttribute(ROLEHOLDER_CLASSNAME, pos0, false);
        qs.appendSelectAttribute(ROLEHOLDER_ID, pos0, false);
        qs.appendSelectAttribute(ROLEHOLDER2_ID, pos0, false);
        qs.appendSelectAttribute(DISABLED, pos1, false);
        
        // ROLEHOLDER2_ID in [..]
        ClassAttribute ca0 = new ClassAttribute(RolePrincipalMap.class, ROLEHOLDER2_ID);
        SearchCondition whereIN = new SearchCondition(ca0, "IN", new ArrayExpression(tab2));
        // prin ID's are equal
        SearchCondition joinPRIN = new SearchCondition(RolePrincipalMap.class, ROLEHOLDER_ID, WTPrincipal.class,
              "thePersistInfo.theObjectIdentifier.id");
        qs.appendWhere(whereIN, new int[] { pos0 });
        qs.appendAnd();
        qs.appendWhere(joinPRIN, new int[] { pos0, pos1 });

        if (ignoreACL) {
          qr = PersistenceHelper.manager.find((StatementSpec) qs);
        } 
        else {
          qr = PersistenceServerHelper.manager.query(qs);
        }
        while (qr.hasMoreElements()) {
          ret.add((Object[])qr.nextElement());
        }
      }
      catch (WTException wte) {
        if (logger.isDebugEnabled()) {
          logger.debug(wte.getLocalizedMessage(), wte);
        }
      }
    }
    return ret;
  }

  private Collection getLongCollecFromObjectIdentifiers(ArrayList ids) throws WTException {
    // Each element must be an ObjectIdentifier; duplicate ids collapse.
    Collection <Long>ret = new HashSet <Long>(ids.size());
    for (int i = 0, len = ids.size(); i < len; i++) {
      ObjectIdentifier id = (ObjectIdentifier)ids.get(i);
      ret.add(new Long(id.getId()));
    }
    return ret;
  }

  /** Given a Collection of Longs return a long[]
    */
  private long[] getLongArray(Collection coll) {
    Set <Long>set = new HashSet <Long>(coll);
    Object[] objs = set.toArray();
    long ret[] = new long[objs.length];
    for (int i = 0, len = objs.length; i < len; i++) {
      ret[i] = ((Long)objs[i]).longValue();
    }
    return ret;
  }

  /** Temporary method used for processing.
    * Do not persist the result of this method.
    *
    * @param role
    * @param prin
    * @param team
    */
  private RolePrincipalMap createTempMap(Role role, WTPrincipalReference prin, Team team) throws WTException {
    try {
      RolePrincipalMap prm = RolePrincipalMap.newRolePrincipalMap();
      // A null principal leaves the participant unset.
      if (prin != null)
        prm.setPrincipalParticipant(prin);
      prm.setRole(role);
      prm.setWTRoleHolder2(team);
      return prm;
    }
    catch (WTPropertyVetoException wpve) {
      if (logger.isDebugEnabled()) {
        logger.debug(wpve.getLocalizedMessage(), wpve);
      }
      // A vetoed property change is wrapped in WTException.
      throw new WTException(wpve);
    }
  }

}
