package wt.team;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.apache.log4j.Logger;

import wt.access.AccessControlHelper;
import wt.access.AccessPermission;
import wt.admin.AdminDomainRef;
import wt.admin.AdministrativeDomain;
import wt.admin.DomainAdministeredHelper;
import wt.events.summary.ModifyTeamSummaryEvent;
import wt.fc.ObjectReference;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
import wt.fc.WTObject;
import wt.fc.batch.DeleteBatchSpec;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTHashSet;
import wt.identity.IdentityFactory;
import wt.inf.container.WTContainerHelper;
import wt.inf.team.ContainerTeam;
import wt.log4j.LogR;
import wt.org.WTPrincipal;
import wt.org.WTPrincipalReference;
import wt.ownership.OwnershipHelper;
import wt.pom.Transaction;
import wt.project.ActorRole;
import wt.project.Role;
import wt.query.ClassTableExpression;
import wt.query.CompositeWhereExpression;
import wt.query.LogicalOperator;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.services.StandardManager;
import wt.session.SessionContext;
import wt.session.SessionHelper;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.util.WTPropertyVetoException;

/**
 * <p>
 * This class will provide an implementation of the <code>TeamService interface</code>.
 * </p>
 * @see wt.team.TeamService
 *
 */
public class StandardTeamService extends StandardManager implements TeamServiceSvr,TeamService,Serializable {
    private static final Logger logger = LogR.getLogger("wt.team");

    /**
     * Method to retrieve members of teams (i.e. TeamTemplate/ContainerTeam/Team) specified by holder.
     * Disabled principals found in a holder that is not a ContainerTeam are removed from their role.
     * @param holder the RoleHolder2 to get the members of.
     * @return a Vector of WTPrincipalReference members of the holder.
     * @exception WTException
     */
    public Vector getMembers(RoleHolder2 holder) throws WTException {
        Vector membersVector = new Vector();
        // Container teams are delegated whole; the disabled-principal removal below applies only
        // to other holders.
        if (holder instanceof ContainerTeam) {
            membersVector = getContainerTeamMembers((ContainerTeam)holder);
        }else{
            WTPrincipalReference wpr = null;
            for (Enumeration enumt = holder.getRoles().elements(); enumt.hasMoreElements();) {

              Role role = (Role)enumt.nextElement();

                // A principal in several roles appears once in the result, in first-seen order.
                for (Enumeration e = holder.getPrincipalTarget(role); e.hasMoreElements();) {
                    wpr = (WTPrincipalReference)e.nextElement();

                    // Null targets are skipped rather than added.
                    if (wpr == null)
                        continue;

                    // A disabled principal is deleted from this role of the holder and is not
                    // returned, so calling this method can change the holder.
                    if ((wpr.isDisabled())&&(!(holder instanceof ContainerTeam))) {
                        holder.deletePrincipalTarget(role, (WTPrincipal)wpr.getObject());
                    }
                    else if (!membersVector.contains(wpr)) {
                        membersVector.addElement(wpr);
                    }
                }
            }
        }
        return membersVector;
    }

    /**
     * Create an instance of TeamTemplate from an existing instance of TeamTemplate
     * @param tt TeamTemplate object to copy.
     * @param name Name of the resulting Team Template object.
     * @param description Description of the resulting Team Template object.
     * @param cu indicates whether the role mappings are to be copied from the source.
     * @return Object of type <code>TeamTemplate</code>.
     */
    public TeamTemplate copyTeamTemplate ( TeamTemplate tt , String name , String description , boolean cu ) throws WTException {
      // Copies into the exchange container.
      return copyTeamTemplate(WTContainerHelper.service.getExchangeRef(), tt ,name, description, cu);
    }

    /**
     * Retrieve team template from the exchange with the specified name.
     * @param templeteId Name of the team template.
     * @return Object of type <code>TeamTemplate</code>
     */
    public TeamTemplate getTeamTemplate ( String templeteId ) throws WTException, TeamException {
        // Looks the template up in the exchange container.
        return getTeamTemplate ( WTContainerHelper.service.getExchangeRef() , templeteId );
    }

    /**
     * Creates a <code>Team</code> object associated with the business object.
     * @param  roleHolder reference to the team template the team is based on, may be null.
     * @param  name The name used to create the team.
     * @param  folderpath not used.
     * @param  obj The object the team will be associated with.
     * @return Object of type <code>TeamReference</code>.
     */
    public TeamReference createTeam(TeamTemplateReference roleHolder, String name, String folderpath, Persistable obj)
        throws WTException {
        if (logger.isTraceEnabled())
            logger.trace("Entering createTeam for object " + obj);

        WTRoleHolder2 rh;
            // A null template reference becomes a null holder for the team; folderpath is never
            // read.
            rh = (roleHolder != null) ? (WTRoleHolder2)roleHolder.getObject() : null;

        TeamReference teamRef = createTeam(rh, name , obj);

        return teamRef;
    }


    /****************************************************************
     * Method to determine which business objects the team is used
     * within.
     * @param team TeamReference associated with Business Object(s)
     * @return A Vector of ObjectReference associated within
     * TeamManaged relationship to team.
     */
    public Vector whereUsed(TeamReference team) throws WTException, TeamException {
        if (logger.isTraceEnabled())
            logger.trace("Enter whereUsed:" + team.getName());
        Vector results = null;
        QueryResult qr = null;
        try {
            QuerySpec qs = new QuerySpec(TeamManaged.class);
            // Matches TeamManaged objects whose team reference key is this team's object
            // identifier.
            SearchCondition sc = new SearchCondition(TeamManaged.class, "teamId.key", "=",
                                                     PersistenceHelper.getObjectIdentifier((Team)team.getObject ()));
            qs.appendWhere(sc);
            qr = PersistenceServerHelper.manager.query(qs);
        } catch (WTException wte) {
            if (logger.isDebugEnabled())
                logger.debug(wte.getLocalizedMessage(), wte);
            throw new TeamException(wte);
        }
        // No matching objects yield an empty Vector, never null.
        results = new Vector();
        while (qr.hasMoreElements()) {
            results.addElement(ObjectReference.newObjectReference((Persistable)qr.nextElement()));

        }
        if (logger.isTraceEnabled())
            logger.trace("Exit whereUsed:" + team.getName());
        return results;
    }

    /**
     * Method to find all <b>enabled</b> teams.
     * @return Collection of <b>team</b> references that are enabled.
     * @exception WTException
     */
    public Vector findCandidateTeams() throws WTException {
        if (logger.isTraceEnabled()) {
            logger.trace("Enter findCandidateTeams()");
        }
        Vector teams = new Vector();
        QuerySpec qs_teams = new QuerySpec(Team.class);
        // Only teams whose enabled flag is TRUE are returned.
        SearchCondition sc_team_enabled = new SearchCondition(Team.class, "enabled", "TRUE");
        qs_teams.appendSearchCondition(sc_team_enabled);
        QueryResult qr = PersistenceHelper.manager.find(qs_teams);
        teams = teamQRtoTeamRefVector(qr);

        if (logger.isTraceEnabled()) {
            logger.trace("Exit findCandidateTeams()");
        }
        return teams;
    }

    /**
     * Method to find the all <b>enabled</b> teams in the specified domain.
     * @param domainRef The admin domain constraining the search
     * @return Collection of enabled <b>team</b> references in the specified domain
     * @exception WTException
     */
    public Vector findCandidateTeams(AdminDomainRef domainRef) throws WTException {
        if (logger.isTraceEnabled()) {
            logger.trace("Enter findCandidateTeams(domainRef)");
        }

        Vector teams = new Vector();
        AdministrativeDomain domain = null;

        // A null domainRef passes a null domain to the lookup.
        if (domainRef != null) {
            domain = (AdministrativeDomain)domainRef.getObject();
        }

        teams = findEnabledTeamsByDomain(domain);

        if (logger.isTraceEnabled()) {
            logger.trace("Exit findCandidateTeams");
        }
        return teams;
    }

    /**
     * Method to copy an existing team and its mappings.
     * @param basedOn The team to be used as the base for the copy.
     * @param name The name of the copied team, if null or empty the name
     * will be a localized copy prefix followed by the name of the team being copied.
     * @param domain The admin domain for the copied team, if a <code>null</code> value is passed
     * <code>domain(basedOn)</code> will assumed.
     * @param cu indicates whether the role mappings are to be copied from the source.
     * @return The newly created team.
     * @exception WTException
     */
    public Team copyTeam(Team basedOn, String name, AdminDomainRef domain, boolean cu) throws WTException {
        if (logger.isTraceEnabled()) {
            logger.trace("Enter copyTeam");
        }

        Transaction tx = null;
        Team rTeam = null;
        try {
            rTeam = (Team)basedOn.duplicate();

            // A null or empty name becomes the localized copy prefix, a space and basedOn's name.
            if ((name == null) || (name.length() <= 0)) {
                name = WTMessage.getLocalizedMessage("wt.team.teamResource", "21", null) + " " + basedOn.getName();
            }
            rTeam.setName(name);
            // The given domain is used only when it resolves to an object; otherwise the copy
            // takes basedOn's domain.
            if ((domain != null) && (domain.getObject() != null)) {
                DomainAdministeredHelper.setAdminDomain(rTeam, domain);
            } else {
                DomainAdministeredHelper.setAdminDomain(rTeam, DomainAdministeredHelper.getAdminDomain(basedOn));
            }
            // The copy is owned by the session principal, not by basedOn's owner.
            OwnershipHelper.setOwner(rTeam, SessionHelper.manager.getPrincipal());
            // Only this branch persists anything; when cu is false the duplicate is returned
            // without being saved here.
            if (cu) {
                tx = null;
                tx = new Transaction();
                try {
                    tx.start();
                    WTHashSet set = new WTHashSet();
                    Map rpMap = cloneMap(basedOn.getRolePrincipalMap());
                    // Secured principals are dropped from the map before role mappings are built
                    // for the copy.
                    removeSecuredPrincipals(rpMap);
                    Team mappedTeam = (Team)createRolePrincipalMaps(set, rTeam, rpMap);
                    // The team save and the mapping store below run with the administrator as
                    // effective principal.
                    SessionContext.setEffectivePrincipal(SessionHelper.manager.getAdministrator());
                    // The team is saved before the mapping set is stored, in one transaction, so a
                    // failure in either rolls both back.
                    PersistenceHelper.manager.save(mappedTeam);
                    PersistenceHelper.manager.store(set);
                    tx.commit();
                    tx = null;
                } finally {
                    if (tx != null) {
                        tx.rollback();
                    }
                }
            }

        } catch (WTPropertyVetoException wtpve) {
            if (logger.isDebugEnabled())
                logger.debug(wtpve.getLocalizedMessage(), wtpve);
            // Only property vetoes are wrapped as TeamException; other WTExceptions propagate
            // unchanged.
            throw new TeamException(wtpve);
        }

        if (logger.isTraceEnabled()) {
            logger.trace("Exit copyTeam");
        }
        return rTeam;
    }

    /**
     * Find any team(s) with the specified name in the specified admin domain.
     * @param domain The admin domain
     * @param name The name of the team we are looking for.
     * @return Collection of team references.
     * @exception WTException.
     */
    public Vector findTeams(AdminDomainRef domain, String name) throws WTException {
        if (logger.isTraceEnabled()) {
            logger.trace("Enter getTeam:" + name);
        }
        Vector teams = new Vector();
        try {
            QuerySpec qs_teams = new QuerySpec(Team.class);
            // domain must not be null, since it is dereferenced here; the name must match exactly.
            SearchCondition adminConstraints =
                DomainAdministeredHelper.getSearchCondition((AdministrativeDomain)domain.getObject());
            qs_teams.appendWhere(adminConstraints);
            qs_teams.appendAnd();

            SearchCondition sc_team_name = new SearchCondition(Team.class, "name", "=", name);
            qs_teams.appendWhere(sc_team_name);
            QueryResult qr_teams = PersistenceHelper.manager.find(qs_teams);
            teams = teamQRtoTeamRefVector(qr_teams);
        } catch (WTException wte) {
            if (logger.isDebugEnabled())
                logger.debug(wte.getLocalizedMessage(), wte);
            throw new TeamException(wte);
        }
        if (logger.isTraceEnabled()) {
            logger.trace("Exit getTeam, found " + teams.size());
        }
        return teams;
    }

    /**
     * Find  all teams.
     * @return A <code>Vector</code> of team references.
     */
    public Vector findTeams() throws WTException {
        if (logger.isTraceEnabled()) {
            logger.trace("Enter getTeams()");
        }
        Vector teams = new Vector();
        QueryResult qr_teams = null;

        QuerySpec qs_teams = new QuerySpec(Team.class);
        qr_teams = PersistenceHelper.manager.find(qs_teams);
        teams = teamQRtoTeamRefVector(qr_teams);

        if (logger.isTraceEnabled()) {
            logger.trace("Exit getTeams()");
        }
        return teams;
    }

    /**
     * Return all the teams in the specified domain.
     * @param domain The domain to find teams in
     * @return A Vector of teams in the specified domain.
     */
    public Vector findTeams(AdminDomainRef domain) throws WTException {
        if (logger.isTraceEnabled()) {
            logger.trace("Enter getTeams(domain)");
        }

        // domain must not be null, since it is dereferenced here.
        AdministrativeDomain dom = (AdministrativeDomain)domain.getObject();

        Vector teams = findTeamsByDomain(dom);

        if (logger.isTraceEnabled()) {
            logger.trace("Exit getTeams()");
        }
        return teams;
    }

    /**
     * Service management method that assigns the specified WTPrincipal
     * to a specific Role for the team holder.
     * @param role role to assign member to
     * @param member the WTPrincipal to assign to the role.
     * @param holder  team MemberHolder.
     * @exception WTException when data persistence fails.
     */
    public void addRolePrincipalMap(Role role, WTPrincipal member, WTRoleHolder2 holder) throws WTException {

        if (logger.isTraceEnabled()) {
            logger.trace("Enter addRolePrincipalMap:" + role.getDisplay() + " " +
                         ((member == null) ? " " : member.getName()));
        }

        // The holder is refreshed first so the mapping is added to its current persisted state.
        WTRoleHolder2 rh = (WTRoleHolder2)PersistenceHelper.manager.refresh(holder);

        HashMap rpMap = new HashMap();

        HashSet principals = new HashSet();

        // The map holds exactly one entry, role to a one-element set; a null member is put into
        // the set as is.
        principals.add(member);

        rpMap.put(role, principals);

        addRolePrincipalMap(rpMap, rh);

        if (logger.isTraceEnabled()) {
            logger.trace("Exit addRolePrincipalMap");
        }
    }

    /**
     * Service management method that performs a create operation on
     * the <code>RoleActorRoleMap</code> relationship.
     * @param role the <code>Role</code> for the map.
     * @param actorRole the <code>ActorRole</code> for the map.
     * @param roleHolder2 the <code>WTActorRoleHolder2</code> that the map is added to.
     * @exception WTException if you do not have permission to modify roleHolder2
     */
    public void addRoleActorRoleMap(Role role, ActorRole actorRole, WTActorRoleHolder2 roleHolder2) throws WTException {
        if (logger.isTraceEnabled()) {
            logger.trace("Enter addRoleActorRoleMap:" + role.getDisplay() + " " + actorRole.getDisplay());
        }
        // Denied access emits a NOT_AUTHORIZED event and throws the same message key, before
        // anything is stored.
        if (!AccessControlHelper.manager.hasAccess(roleHolder2, AccessPermission.MODIFY)) {
            Object args[] = {IdentityFactory.getDisplayIdentity(roleHolder2)};
            AccessControlHelper.manager.emitAccessEvent("NOT_AUTHORIZED", roleHolder2, AccessPermission.MODIFY,
                                                        new WTMessage("wt.team.teamResource", "3", args));

            throw new WTException("wt.team.teamResource", "3", args);
        }

        // The duplicate check applies only to team templates. If the cached map already lists the
        // role, the cache alone decides; only a role missing from the cache leads to a database
        // query.
        if (roleHolder2 instanceof TeamTemplate) {
            Map roleActorRoleMap = ((TeamTemplate)roleHolder2).getRoleActorRoleMap();
            if (roleActorRoleMap.containsKey(role)) {
                List arRoleList = (List)roleActorRoleMap.get(role);
                // Adding an actor role that is already mapped is a no-op and returns without a
                // transaction.
                if (arRoleList.contains(actorRole)) {
                    if (logger.isTraceEnabled()) {
                        logger.trace("Actor already exists for role, returning");
                    }
                    return;
                }
            } else {
              QueryResult qr = findRoleActorRoleMap(role, actorRole, roleHolder2);
                if (qr.hasMoreElements()) {
                    if (logger.isTraceEnabled()) {
                        logger.trace("Actor already exists for role, returning");
                    }
                    return;
                }
            }
        }

        Transaction tx = null;
        try {
            tx = null;
            tx = new Transaction();
            tx.start();

            RoleActorRoleMap im = RoleActorRoleMap.newRoleActorRoleMap();
            im.setRole(role);
            im.setActorRole(actorRole);
            // The map is stored before the link because the link refers to the stored map.
            im = (RoleActorRoleMap)PersistenceHelper.manager.store(im);

            RoleActorRoleLink iml = RoleActorRoleLink.newRoleActorRoleLink(im, roleHolder2);
            iml = (RoleActorRoleLink)PersistenceHelper.manager.store(iml);


            if (roleHolder2 instanceof TeamTemplate) {
                if (logger.isTraceEnabled()) {
                    logger.trace("addRoleActorRoleMap: add ram to cache " + im);
                }
                  // Updates the template's cached maps inside the same transaction, so a rollback
                  // leaves the database and cache change tied to one outcome.
                  updateReadOnlyTeamTemplate((TeamTemplate)roleHolder2, im, role, true);
            }

            tx.commit();
            tx = null;
        } catch (WTPropertyVetoException wtpve) {
            if (logger.isDebugEnabled())
                logger.debug(wtpve.getLocalizedMessage(), wtpve);
            throw new WTException(wtpve);
        } finally {
            if (tx != null) {
                tx.rollback();
            }
        }

        if (logger.isTraceEnabled()) {
            logger.trace("Exit addRoleActorRoleMap");
        }
    }

    /**
     * Service management method that performs a create operation on the
     * <code>RoleRoleMap</code> relationship.
     * @param role the <code>Role</code> for the map.
     * @param indirectRole The <code>Role</code> used indirectly.
     * @param roleHolder2 the <code>WTIndirectRoleHolder2</code> that the map is added to.
     * @exception WTException if you do not have permission to modify roleHolder2
     */
    public void addRoleRoleMap(Role role, Role indirectRole, WTIndirectRoleHolder2 roleHolder2) throws WTException {
        if (logger.isTraceEnabled()) {
            logger.trace("Enter addRoleRoleMap:" + role.getDisplay() + " " + indirectRole.getDisplay());
        }
        if (!AccessControlHelper.manager.hasAccess(roleHolder2, AccessPermission.MODIFY)) {
            Object args[] = {IdentityFactory.getDisplayIdentity(roleHolder2)};
            AccessControlHelper.manager.emitAccessEvent("NOT_AUTHORIZED", roleHolder2, AccessPermission.MODIFY,
                                                        new WTMessage("wt.team.teamResource", "3", args));

            throw new WTException("wt.team.teamResource", "3", args);
        }

        Transaction tx = null;
        try {
            tx = null;
            tx = new Transaction();
            tx.start();

            // Map first, then the link pointing at the stored map, all in one transaction.
            RoleRoleMap im = RoleRoleMap.newRoleRoleMap();
            im.setRole(role);
            im.setIndirectRole(indirectRole);
            im = (RoleRoleMap)PersistenceHelper.manager.store(im);

            RoleRoleLink iml = RoleRoleLink.newRoleRoleLink(im, roleHolder2);
            iml = (RoleRoleLink)PersistenceHelper.manager.store(iml);

            tx.commit();
            tx = null;
        } catch (WTPropertyVetoException wtpve) {
            if (logger.isDebugEnabled()) {
                logger.debug(wtpve.getLocalizedMessage(), wtpve);
            }
            throw new WTException(wtpve);
        } finally {
            if (tx != null) {
                tx.rollback();
            }
        }

        if (logger.isTraceEnabled()) {
            logger.trace("Exit addRoleRoleMap");
        }
    }

    /**
     * Service management method that performs a create operation on the
     * <code>RolePoolMap</code> relationship.
     * @param role the <code>Role</code> for the map.
     * @param pool the pool member, a <code>Team</code> or a <code>WTPrincipal</code>.
     * @param roleHolder2 the <code>WTRoleHolder2</code> that the map is added to.
     * @exception WTException if you do not have permission to modify roleHolder2
     * or the pool is neither a team nor a principal
     */
    public void addRolePoolMap(Role role, WTObject pool, WTRoleHolder2 roleHolder2) throws WTException {
        if (logger.isTraceEnabled()) {
            logger.trace("Enter addRolePoolMap:" + role.getDisplay());
        }
        if (!AccessControlHelper.manager.hasAccess(roleHolder2, AccessPermission.MODIFY)) {
            Object args[] = {IdentityFactory.getDisplayIdentity(roleHolder2)};
            AccessControlHelper.manager.emitAccessEvent("NOT_AUTHORIZED", roleHolder2, AccessPermission.MODIFY,
                                                        new WTMessage("wt.team.teamResource", "3", args));

            throw new WTException("wt.team.teamResource", "3", args);
        }

        // Only a Team or a WTPrincipal may be a pool member; the type check runs after the access
        // check.
        if (!(pool instanceof Team || pool instanceof WTPrincipal)) {
            Object args[] = {IdentityFactory.getDisplayIdentity(pool)};
            throw new WTException("wt.team.teamResource", "36", args);
        }

        Transaction tx = null;
        try {
            tx = null;
            tx = new Transaction();
            tx.start();

            RolePoolMap im = RolePoolMap.newRolePoolMap();
            im.setRole(role);
            // The pool is held by reference, not embedded in the map.
            im.setPoolMember(ObjectReference.newObjectReference(pool));
            im = (RolePoolMap)PersistenceHelper.manager.store(im);

            RolePoolLink iml = RolePoolLink.newRolePoolLink(im, roleHolder2);
            iml = (RolePoolLink)PersistenceHelper.manager.store(iml);

            tx.commit();
            tx = null;
        } catch (WTPropertyVetoException wtpve) {
            if (logger.isDebugEnabled())
                logger.debug(wtpve.getLocalizedMessage(), wtpve);
            throw new WTException(wtpve);
        } finally {
            if (tx != null) {
                tx.rollback();
            }
        }

        if (logger.isTraceEnabled()) {
            logger.trace("Exit addRolePoolMap");
        }
    }

    /**
     * Service management method that performs a delete operation on the
     * <code>Role</code> relationship to the container for the map.
     * @param role the <code>Role</code> for the map.
     * @param roleHolder2 the <code>WTRoleHolder2</code> that the map is being deleted from.
     * @exception WTException if you do not have permission to modify roleHolder2
     */
    public void deleteRole(Role role, WTRoleHolder2 roleHolder2) throws WTException {
        if (logger.isTraceEnabled()) {
            logger.trace("Enter delete:" + role.getDisplay());
        }
        // Denied access emits a NOT_AUTHORIZED event and throws before the transaction starts, so
        // nothing has been deleted.
        if (!AccessControlHelper.manager.hasAccess(roleHolder2, AccessPermission.MODIFY)) {

            Object args[] = {IdentityFactory.getDisplayIdentity(roleHolder2)};

            AccessControlHelper.manager.emitAccessEvent("NOT_AUTHORIZED", roleHolder2, AccessPermission.MODIFY,
                                                        new WTMessage("wt.team.teamResource", "3", args));

            throw new WTException("wt.team.teamResource", "3", args);
        }

        Transaction tx = null;
        try{
          tx = new Transaction();
          tx.start();

          QueryResult qr = null;
          WTArrayList arrayList = new WTArrayList();
          // Holds the same maps as arrayList; this plain list is what the summary-event loops cast
          // from.
          ArrayList arrayList1 = new ArrayList();
          qr = findRolePrincipalMap(role, null, roleHolder2);
          // Existing principal maps are read before the batch delete, because the batch removes
          // rows without returning them; the copies feed the REMOVE_ROLE event and the per-map
          // summary contributions below.
          while (qr.hasMoreElements()) {
              Object deletedMap = qr.nextElement();
              arrayList.add(deletedMap);
              arrayList1.add(deletedMap);
          }
          //Using batch delete facility to delete role Principal map.
          CompositeWhereExpression wc = new CompositeWhereExpression();
          wc.setOperator(wt.query.LogicalOperator.AND);
          SearchCondition sc =
              new SearchCondition(RolePrincipalMap.class, "theWTRoleHolder2Reference" + ".key", SearchCondition.EQUAL,
                                  PersistenceHelper.getObjectIdentifier(roleHolder2));
          wc.append(sc);
          sc = new SearchCondition(RolePrincipalMap.class, "role", SearchCondition.EQUAL, role);
          wc.append(sc);
          DeleteBatchSpec deletepolicypochain = null;
          try {
              deletepolicypochain = new DeleteBatchSpec();
              deletepolicypochain.setTarget(new ClassTableExpression(RolePrincipalMap.class));
              deletepolicypochain.appendWhere(wc, LogicalOperator.OR);
              PersistenceServerHelper.manager.execute(deletepolicypochain);
          } catch (WTPropertyVetoException wtpve) {
              if (logger.isDebugEnabled())
                  logger.debug(wtpve.getLocalizedMessage(), wtpve);
              throw new WTException(wtpve);
          }
          if (roleHolder2 instanceof WTActorRoleHolder2) {
              wc = new CompositeWhereExpression();
              wc.setOperator(wt.query.LogicalOperator.AND);
              sc =
                  new SearchCondition(RoleActorRoleMap.class, "theWTActorRoleHolder2Reference" + ".key", SearchCondition.EQUAL,
                                      PersistenceHelper.getObjectIdentifier(roleHolder2));
              wc.append(sc);
              sc = new SearchCondition(RoleActorRoleMap.class, "role", SearchCondition.EQUAL, role);
              wc.append(sc);
              try {
                  deletepolicypochain = new DeleteBatchSpec();
                  deletepolicypochain.setTarget(new ClassTableExpression(RoleActorRoleMap.class));
                  deletepolicypochain.appendWhere(wc, LogicalOperator.OR);
                  PersistenceServerHelper.manager.execute(deletepolicypochain);
                  // The REMOVE_ROLE event is dispatched only for actor-role holders, after both
                  // batch deletes. A WTPropertyVetoException raised here is wrapped, and the
                  // finally block then rolls back both deletes.
                  wt.team.TeamServiceEvent teamEvent =
                      new wt.team.TeamServiceEvent("REMOVE_ROLE", arrayList);
                  this.getManagerService().dispatchVetoableMultiObjectEvent(teamEvent, teamEvent.getEventKey());
              } catch (WTPropertyVetoException wtpve) {
                  if (logger.isDebugEnabled())
                      logger.debug(wtpve.getLocalizedMessage(), wtpve);
                  throw new WTException(wtpve);
              }
          }
          if (roleHolder2 instanceof WTIndirectRoleHolder2) {
              // Indirect role maps are found and deleted one at a time. This happens only when the
              // holder also implements WTIndirectRoleHolder2.
              qr = findRoleRoleMap(role, null, (WTIndirectRoleHolder2)roleHolder2);
              while (qr.hasMoreElements()) {
                  RoleRoleMap iml = (RoleRoleMap)qr.nextElement();
                  PersistenceHelper.manager.delete(iml);
              }

          }
          // Pool maps are removed for every holder type.
          qr = findRolePoolMap(role, null, roleHolder2);
          while (qr.hasMoreElements()) {
              RolePoolMap iml = (RolePoolMap)qr.nextElement();
              PersistenceHelper.manager.delete(iml);
          }
          ModifyTeamSummaryEvent teamSummaryEvent = ModifyTeamSummaryEvent.getSummaryEvent();
          // A false flag with a null map clears the role from both cached map kinds of the
          // template, so the cache matches the deleted rows.
          if (roleHolder2 instanceof TeamTemplate) {
              updateReadOnlyTeamTemplate((TeamTemplate)roleHolder2,(RolePrincipalMap)null,role,false);
              updateReadOnlyTeamTemplate((TeamTemplate)roleHolder2,(RoleActorRoleMap)null,role,false);
          }
          // One REMOVE_PARTICIPANT contribution is made per removed principal map; a role with no
          // principals contributes nothing.
          if (roleHolder2 instanceof ContainerTeam) {
              updateReadOnlyContainerTeam((ContainerTeam)roleHolder2,null,role,false);
              for (int i = 0; i < arrayList1.size(); i++) {
                  teamSummaryEvent.contribute((ContainerTeam)roleHolder2, (RolePrincipalMap)arrayList1.get(i), "REMOVE_PARTICIPANT");
             }
          }
          if (roleHolder2 instanceof Team) {
              for (int i = 0; i < arrayList1.size(); i++) {
                  teamSummaryEvent.contribute((Team)roleHolder2, (RolePrincipalMap)arrayList1.get(i), "REMOVE_PARTICIPANT");
              }
          }


          tx.commit();
          // Clearing tx marks the commit as done, so the finally block rolls back only when an
          // exception left the transaction open.
          tx = null;
        } finally {
            if (tx != null) {
                tx.rollback();
            }
        }
        if (logger.isTraceEnabled()) {
            logger.trace("Exit deleteRole");
        }
    }

    /**
         *  This method  is used to get the Role Principal map for a Role.
         * @param role Role
         * @param principal WTPrincipal
         * @param holder WTRoleHolder2
         * @exception WTException
         * @return QueryResult
         */
    public QueryResult findRolePrincipalMap(Role role, WTPrincipal principal, WTRoleHolder2 holder) throws WTException {
        // Delegates with the fourth argument false.
        return findRolePrincipalMap(role,principal,holder,false);
    }
    
}
