package wt.team;

import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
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
import wt.admin.AdminDomainRef;
import wt.events.summary.ModifyTeamSummaryEvent;
import wt.fc.ObjectIdentifier;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.batch.DeleteBatchSpec;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTKeyedMap;
import wt.fc.collections.WTList;
import wt.identity.IdentityFactory;
import wt.inf.container.WTContained;
import wt.inf.container.WTContainer;
import wt.inf.container.WTContainerHelper;
import wt.inf.team.ContainerTeamHelper;
import wt.inf.team.ContainerTeamManaged;
import wt.introspection.WTIntrospector;
import wt.lifecycle.LifeCycleManaged;
import wt.lifecycle.PhaseTemplate;
import wt.log4j.LogR;
import wt.method.MethodContext;
import wt.org.WTPrincipal;
import wt.org.WTPrincipalReference;
import wt.pom.Transaction;
import wt.project.ActorRole;
import wt.project.Role;
import wt.projmgmt.admin.Project2;
import wt.query.ClassTableExpression;
import wt.query.CompositeWhereExpression;
import wt.query.LogicalOperator;
import wt.query.SearchCondition;
import wt.services.StandardManager;
import wt.session.SessionContext;
import wt.session.SessionHelper;
import wt.session.SessionServerHelper;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.util.WTPropertyVetoException;
import wt.vc.Iterated;

public class StandardTeamService extends StandardManager implements TeamServiceSvr, TeamService, Serializable {

    /**
     * When true, getTeamTemplate skips the template cache and reads the template through its
     * reference.
     */
    private static final boolean ENABLED_ONLY;

    /**
     * When true, resolveLCRoles clears the phase roles before re-resolving them and batch-deletes
     * map rows for members no longer resolved.
     */
    private static final boolean ALLOW_RERESOLUTION_LC_ROLES;

    private static final Logger logger = LogR.getLogger("wt.team");

    /**
     * This points the object at the given template, then clears the team's role-principal maps and
     * rebuilds them from the template. All of it runs in one transaction as the administrator. A
     * basic-lifecycle object has no team and is returned unchanged.
     */
    @Override
    public TeamManaged doReteam(TeamManaged object, TeamTemplateReference teamTemplateRef) throws WTException, TeamException {
        TeamManaged updatedObject = null;
        TeamTemplate teamTemplate = null;
        if (logger.isTraceEnabled()) {
            logger.trace("Enter doReteam:" + IdentityFactory.getDisplayIdentifier(object) + '\n' + "Team=" + object.getTeamName());
        }
        if (object instanceof LifeCycleManaged && ((LifeCycleManaged) object).isLifeCycleBasic()) {
            if (logger.isTraceEnabled()) {
                logger.trace("Object is basic lifecycle managed, object does not use a team.");
            }
            return object;
        }
        Transaction trx = new Transaction();
        // The previous effective principal is kept so the finally block can put it back on every
        // path.
        WTPrincipal currentPrincipal = SessionContext.setEffectivePrincipal(SessionHelper.manager.getAdministrator());

        try {
            trx.start();

            Team newTeam;
            TeamReference existingTeamRef;
            TeamTemplateReference existingTeamTemplateRef = object.getTeamTemplateId();

            Persistable persistable;

            if (teamTemplateRef != null) {
                // Access checks are off only for the lock and refresh. The prior setting is
                // restored even if locking fails.
                boolean enforced = SessionServerHelper.manager.setAccessEnforced(false);
                try {
                    persistable = PersistenceHelper.manager.lockAndRefresh((Persistable) object);
                } finally {
                    SessionServerHelper.manager.setAccessEnforced(enforced);
                }
                object = (TeamManaged) persistable;
                object = setTeamTemplate(object, (TeamTemplate) teamTemplateRef.getObject());

                PersistenceServerHelper.manager.update((Persistable) object);
            }

            // Setting the template can leave the object basic-lifecycle, and then there is no team
            // to rebuild, so commit and return.
            if (object instanceof LifeCycleManaged && ((LifeCycleManaged) object).isLifeCycleBasic()) {
                trx.commit();
                trx = null;
                updatedObject = (TeamManaged) PersistenceServerHelper.manager.restore((Persistable) object);
                return updatedObject;
            }

            existingTeamRef = object.getTeamId();

            // During an import restore the object may arrive without a team. One named "Archive"
            // plus its object id is created from the template and attached to a freshly locked
            // copy. This branch dereferences teamTemplateRef, so it expects one to be passed.
            if (object.equals(MethodContext.getContext().get("ixb_restore_context_key"))) {
                if (existingTeamRef == null || existingTeamRef.getObject() == null) {
                    if (object instanceof LifeCycleManaged && !((LifeCycleManaged) object).isLifeCycleBasic()) {
                        String name = "Archive" + ((Persistable) object).getPersistInfo().getObjectIdentifier().idAsString();
                        existingTeamRef = createTeam((TeamTemplate) teamTemplateRef.getObject(), name, (Persistable) object);

                        if (existingTeamRef != null) {
                            Persistable check = PersistenceHelper.manager.lockAndRefresh((Persistable) object);
                            object = (TeamManaged) check;
                            object = setTeam(object, existingTeamRef);
                            PersistenceServerHelper.manager.update((Persistable) object);

                            if (logger.isTraceEnabled()) {
                                logger.trace("StandardTeamService.doReteam() : updated " + object + " with team " + object.getTeamName());
                            }
                        }
                    }
                }
            } else if (object.equals(MethodContext.getContext().get("ixb_store_object_context/key"))) {
                // This handles an import store the same way as the restore case, with an "IX"
                // prefix on the team name.
                if (existingTeamRef == null || existingTeamRef.getObject() == null) {
                    if (object instanceof LifeCycleManaged && !((LifeCycleManaged) object).isLifeCycleBasic()) {
                        String name = "IX" + ((Persistable) object).getPersistInfo().getObjectIdentifier().idAsString();
                        existingTeamRef = createTeam((TeamTemplate) teamTemplateRef.getObject(), name, (Persistable) object);

                        if (existingTeamRef != null) {
                            Persistable check = PersistenceHelper.manager.lockAndRefresh((Persistable) object);
                            object = (TeamManaged) check;
                            object = setTeam(object, existingTeamRef);
                            PersistenceServerHelper.manager.update((Persistable) object);

                            if (logger.isTraceEnabled()) {
                                logger.trace("StandardTeamService.doReteam() : updated " + object + " with team " + object.getTeamName());
                            }
                        }
                    }
                }

            }

            // From here a team must exist, because the reference is dereferenced without a check.
            newTeam = (Team) existingTeamRef.getObject();
            if (logger.isTraceEnabled()) {
                logger.trace("team = " + newTeam);
                logger.trace("object = " + object);
            }
            if (teamTemplateRef != null) {
                teamTemplate = (TeamTemplate) teamTemplateRef.getReadOnlyObject();
            }
            // The team's template is replaced only when a template different from the current one
            // was passed.
            if (teamTemplateRef != null && !teamTemplateRef.equals(existingTeamTemplateRef)) {
                if (logger.isTraceEnabled()) {
                    logger.trace("doReTeam saving object with new TeamTemplate ");
                }
                newTeam.setTemplate(teamTemplate);
            }

            // Existing maps are removed first so the resolved set replaces the old membership
            // rather than adding to it.
            deleteRolePrincipalMaps(newTeam);

            Map rpMaps = resolveAllTeamMembers(teamTemplate, newTeam, (Persistable) object, null);
            WTCollection deleteSet = new WTHashSet();
            Team checkNewTeam = (Team) createRolePrincipalMaps(deleteSet, newTeam, rpMaps);
            PersistenceHelper.manager.save(checkNewTeam);

            // The rows gathered in deleteSet are stored, not deleted, and only after the team
            // itself is saved.
            if (deleteSet.size() > 0) {
                PersistenceHelper.manager.store(deleteSet);
            }

            // Import restore and store do not dispatch RETEAM. For all other calls it is
            // dispatched inside the transaction.
            if (!object.equals(MethodContext.getContext().get("ixb_restore_context_key"))
                    && !object.equals(MethodContext.getContext().get("ixb_store_object_context/key"))) {
                dispatchVetoableEvent("RETEAM", object);
            }

            trx.commit();
            trx = null;

        } catch (WTPropertyVetoException wpve) {
            if (logger.isDebugEnabled()) {
                logger.debug(wpve.getLocalizedMessage(), wpve);
            }
            throw new TeamException(wpve);
        } finally {
            // trx is still set here only when commit did not complete, and the early-return path
            // clears it before returning.
            if (trx != null) {
                trx.rollback();
            }
            SessionContext.setEffectivePrincipal(currentPrincipal);
        }

        if (logger.isTraceEnabled()) {
            logger.trace("Exit doTeam");
        }
        // The object is read back after commit, so callers get the persisted state rather than the
        // in-memory copy that was updated.
        updatedObject = (TeamManaged) PersistenceServerHelper.manager.restore((Persistable) object);
        return updatedObject;
    }

    /**
     * Checks run in this order: template enabled, latest iteration, MODIFY or ADMINISTRATIVE
     * access, not a working copy, not checked out. The first failure throws a TeamException from
     * wt.team.teamResource. A null template reference skips only the first check.
     */
    @Override()
    public TeamManaged validateReteam(TeamManaged object, TeamTemplateReference teamTemplateRef)
            throws WTException, TeamException {

        if (teamTemplateRef != null) {
            TeamTemplate teamTemplate = (TeamTemplate) teamTemplateRef.getObject();
            if (!teamTemplate.isEnabled()) {
                Object[] args = new Object[] { IdentityFactory.getDisplayIdentifier(teamTemplate),
                        IdentityFactory.getDisplayIdentity(object) };
                throw new TeamException("wt.team.teamResource", "22", args);
            }

        }

        String objectIdentity = WTMessage.getLocalizedMessage("wt.team.teamResource", "15", null);
        validateIsLatestIteration(object, objectIdentity);

        if (!(AccessControlHelper.manager.hasAccess(object, AccessPermission.MODIFY))
                && !(AccessControlHelper.manager.hasAccess(object, AccessPermission.ADMINISTRATIVE))) {

            Object[] args = new Object[] { objectIdentity };
            // A denial is emitted as an access event before the exception is thrown.
            AccessControlHelper.manager.emitAccessEvent("NOT_AUTHORIZED", object, AccessPermission.MODIFY,
                    new WTMessage("wt.team.teamResource", "16", args));
            throw new TeamException("wt.team.teamResource", "16", args);
        }
        if (isWorkingCopy(object)) {
            throw new TeamException("wt.team.teamResource", "17", null);
        }
        if (isCheckedOut(object)) {
            Object[] args = new Object[] { objectIdentity };
            throw new TeamException("wt.team.teamResource", "20", args);
        }

        return object;
    }

    /**
     * The actor is read from the object's property named by the role's string in lower case.
     * Lookup and invocation failures are logged at debug. Like a null value, they fall back to the
     * current session principal.
     */
    @Override()
    public WTPrincipalReference resolveActorRole(ActorRole ar, Persistable object) throws WTException {
        if (logger.isTraceEnabled()) {
            logger.trace("Enter resolveActorRole: " + ar.toString());
        }
        WTPrincipalReference actor = null;
        try {
            Method meth = WTIntrospector.getClassInfo(object.getClass()).getReadPropertyDescriptor(ar.toString().toLowerCase()).getReadMethod();
            // A null argument array invokes the no-argument getter.
            actor = (WTPrincipalReference) meth.invoke(object, null);
        } catch (WTException e) {
            if (logger.isDebugEnabled()) {
                logger.debug("Actor Role " + ar.toString() + " getter method not found on object.  Encountered WTException:  ");
                logger.debug(e.getLocalizedMessage(), e);
            }
        } catch (InvocationTargetException ite) {
            if (logger.isDebugEnabled()) {
                logger.debug("Actor Role " + ar.toString() + " getter method not found on object.  Encountered InvocationTargetException:  ");
                logger.debug(ite.getLocalizedMessage(), ite);
            }
        } catch (IllegalAccessException ile) {
            if (logger.isDebugEnabled()) {
                logger.debug("Actor Role " + ar.toString() + " getter method not found on object.  Encountered IllegalAccessException:  ");
                logger.debug(ile.getLocalizedMessage(), ile);
            }
        }
        if (actor == null) {
            actor = WTPrincipalReference.newWTPrincipalReference(SessionHelper.manager.getPrincipal());
        }
        if (logger.isTraceEnabled()) {
            logger.trace("Exit resolveActorRole.  Found: " + actor.getName());
        }

        return actor;
    }

    /**
     * Each element of objs is itself a WTCollection, and every object in one group shares the
     * role-principal map resolved for its first object. Groups are visited from last to first, so
     * result holds one map per group in reverse input order.
     */
    @Override
    public List createTeams(Collection objs, WTKeyedMap phaseMap) throws WTException {
        String teamName = null;
        if (logger.isTraceEnabled()) {
            logger.trace("Entering createTeam(Collection, WTKeyedMap), size of Collection: " + objs.size());
        }
        Iterator iter = objs.iterator();
        Object[] ixbObjs = objs.toArray();
        Map rpMap;
        List result = new ArrayList(objs.size());
        WTContainer container;
        TeamTemplateReference teamTemplateRef;
        WTCollection newTeams = new WTArrayList(objs.size());
        WTRoleHolder2 roleHolder;

        // Create teams
        WTCollection updatedMaps = new WTHashSet();
        ArrayList newTeamList = new ArrayList();
        // Teams and maps are only built in memory in this loop. They are stored together
        // afterwards in one transaction.
        for (int i = objs.size() - 1; i >= 0; i--) {

            rpMap = null;
            iter = ((WTCollection) ixbObjs[i]).persistableIterator();
            roleHolder = null;
            // container and roleHolder are reset per group only. An object that is not
            // WTContained, or that has no template, reuses the value left by the previous object
            // in the same group.
            container = null;

            while (iter.hasNext()) {
                TeamManaged obj = (TeamManaged) iter.next();

                if (obj instanceof WTContained) {
                    container = ((WTContained) obj).getContainerReference().getReferencedContainerReadOnly();
                }

                // Project containers supply their container team as the role holder, read with
                // access checks off. Other objects use their own team template.
                if (container instanceof Project2) {
                    boolean enforced = SessionServerHelper.manager.setAccessEnforced(false);
                    try {
                        roleHolder = ContainerTeamHelper.service.getContainerTeam((ContainerTeamManaged) container);
                    } finally {
                        SessionServerHelper.manager.setAccessEnforced(enforced);
                    }
                } else {
                    teamTemplateRef = obj.getTeamTemplateId();
                    if (teamTemplateRef != null) {
                        roleHolder = (WTRoleHolder2) teamTemplateRef.getReadOnlyObject();
                    }
                }

                // teamName is never assigned, so these teams are created with a null name.
                Team newTeam = createTeam(roleHolder, teamName, (Persistable) obj, false);

                if (rpMap == null) {
                    rpMap = resolveAllTeamMembers(roleHolder, newTeam, (Persistable) obj, (PhaseTemplate) phaseMap.get(obj), container);
                }

                newTeam.setRolePrincipalMap(rpMap);

                try {
                    obj.setTeamId(TeamReference.newTeamReference(newTeam));
                } catch (WTPropertyVetoException wpve) {
                    if (logger.isDebugEnabled()) {
                        logger.debug(wpve.getLocalizedMessage(), wpve);
                    }
                    throw new WTException(wpve);
                }

                // updatedMaps accumulates the map rows for every team, and they are stored after
                // the teams.
                newTeam = (Team) createRolePrincipalMaps(updatedMaps, newTeam, rpMap);

                newTeams.add(newTeam);
                newTeamList.add(newTeam);
            }

            result.add(rpMap);
        }

        ModifyTeamSummaryEvent newTeamsTeamSummary = ModifyTeamSummaryEvent.getSummaryEvent();
        Transaction trx = new Transaction();
        SessionServerHelper.manager.isAccessEnforced();
        try {
            trx.start();

            PersistenceHelper.manager.store(newTeams);
            PersistenceHelper.manager.store(updatedMaps);

            // Each principal in each role adds one ADD_PARTICIPANT contribution to the summary
            // event. A role mapped to null contributes nothing.
            for (int i = 0; i < newTeamList.size(); i++) {
                Team newTeam = (Team) newTeamList.get(i);
                Map newTeamMap = newTeam.getRolePrincipalMap();
                Set newTeamRoles = newTeamMap.keySet();
                Iterator newTeamRoleIt = newTeamRoles.iterator();
                while (newTeamRoleIt.hasNext()) {
                    Role newTeamRole = (Role) newTeamRoleIt.next();
                    List principals = (List) newTeamMap.get(newTeamRole);
                    RolePrincipalMap map = null;
                    if (principals != null) {
                        Iterator principalsIt = principals.iterator();
                        while (principalsIt.hasNext()) {
                            WTPrincipalReference newTeamPrincipalRef = (WTPrincipalReference) principalsIt.next();
                            map = createTempMap(newTeamRole, newTeamPrincipalRef, newTeam);
                            newTeamsTeamSummary.contribute(newTeam, map, "ADD_PARTICIPANT");
                        }
                    }
                }
            }

            trx.commit();
            trx = null;
        } finally {
            if (trx != null) {
                trx.rollback();
            }
        }

        if (logger.isTraceEnabled()) {
            logger.trace("Entering createTeam(WTKeyedHashMap, WTKeyedHashMap, WTCollection)");
        }
        return result;
    }

    /**
     * This recomputes each object's role-principal map for its phase and returns the maps in the
     * order of objects. Teams and their maps are fetched in bulk before the loop.
     */
    @Override
    public List resolveLCRoles(WTList objects, WTKeyedMap phaseMap) throws WTException {
        if (logger.isTraceEnabled()) {
            logger.trace("Entering resolveLCRole(WTKeyedMap, WTCollection)");
        }

        Iterator iter;
        iter = objects.persistableIterator();
        LifeCycleManaged obj = null;
        List resultList = new ArrayList();

        WTHashSet updatedMaps = new WTHashSet();
        WTCollection updatedTeams = new WTHashSet(objects.size());

        Map oldRPMap;
        TeamTemplate teamTemplate;
        Team theTeam = null;
        PhaseTemplate phaseTemplate;

        CompositeWhereExpression deleteExpression = null;

        Vector addRolesInPhase = null;

        DeleteBatchSpec dbs = null;

        Map teamHashMap = findObjectsTeams(objects);
        Map mapOfMaps = getRolePrincipalMapsForTeams(teamHashMap.keySet());

        // Batch up role principal maps for each team
        while (iter.hasNext()) {
            obj = (LifeCycleManaged) iter.next();
            if (obj.getTeamId() == null) {
                // An object without a team still gets an empty map, so resultList stays aligned
                // with objects.
                resultList.add(new HashMap());
                continue;
            }

            ObjectIdentifier key = (ObjectIdentifier) obj.getTeamId().getKey();

            // Teams missing from the bulk fetch are read one at a time through the object's
            // reference.
            if (teamHashMap.get(key) == null) {
                if (logger.isTraceEnabled()) {
                    logger.trace("Team is not found in the map, getting team and map one at a time");
                }
                theTeam = (Team) obj.getTeamId().getObject();
                oldRPMap = theTeam.getRolePrincipalMap();
            } else {
                if (logger.isTraceEnabled()) {
                    logger.trace("Team is found in the map");
                }
                theTeam = (Team) teamHashMap.get(key);
                oldRPMap = (Map) mapOfMaps.get(key);
            }

            Map deleteRPMap = null;

            if (oldRPMap == null) {
                oldRPMap = new HashMap();
                // deleteRPMap keeps the membership as it was before resolution. It is compared
                // with the resolved map to find the rows to delete and the rows to add.
                deleteRPMap = new HashMap();
            } else {
                deleteRPMap = cloneMap(oldRPMap);
            }

            if (obj.getTeamTemplateId() != null) {
                teamTemplate = (TeamTemplate) obj.getTeamTemplateId().getObject();
            } else {
                teamTemplate = null;
            }

            phaseTemplate = (PhaseTemplate) phaseMap.get(obj);
            addRolesInPhase = new Vector();
            boolean updateRoles = true;

            // Roles new to this phase are collected only during a lifecycle state transition.
            if ((String) MethodContext.getContext().get("LC_STATE_TRANSITION") != null) {
                addRolesInPhase = getNewRolesInPhase(oldRPMap, phaseTemplate);
            }

            String dontCorrectLCRoleAssignments = (String) MethodContext.getContext().get("AUGMENT_LC_ROLES_EVENT");
            String resolveContainerTeam = (String) MethodContext.getContext().get("RESOLVE_CONT_TEAM");

            // Unless the call is augmenting roles or resolving the container team, the phase roles
            // are cleared here so they resolve from scratch. The new-role set is then not passed
            // to the phase resolver.
            if (dontCorrectLCRoleAssignments == null && resolveContainerTeam == null && ALLOW_RERESOLUTION_LC_ROLES) {

                Enumeration phaseRoles = phaseTemplate.getRoles();

                while (phaseRoles.hasMoreElements()) {
                    Role tempRole = (Role) phaseRoles.nextElement();
                    oldRPMap.remove(tempRole);
                }

                updateRoles = false;
            }

            HashSet tempHash = new HashSet();

            if (updateRoles) {
                for (Role tempRole : (Vector<Role>) addRolesInPhase) {
                    tempHash.add(tempRole);
                }
            }

            WTContainer container = null;

            if (obj instanceof WTContained) {
                container = ((WTContained) obj).getContainerReference().getReferencedContainerReadOnly();
            }

            // Each resolver updates oldRPMap in place, so it sees the entries added by the ones
            // before it.
            resolvePhaseRolesToObjectsTeam(oldRPMap, obj, phaseTemplate, false, tempHash, updateRoles, container);
            resolvePhaseTemplateRoles(oldRPMap, teamTemplate, obj, phaseTemplate, container);
            resolveContainerTeamRoles(oldRPMap, obj);

            resolveContainerTeamForNewRoles(oldRPMap, obj, addRolesInPhase);

            resultList.add(oldRPMap);

            if (ALLOW_RERESOLUTION_LC_ROLES) {
                deleteExpression = buildRemoveMembersWhereClause(cloneMap(oldRPMap), cloneMap(deleteRPMap), null);

                if (deleteExpression != null) {
                    // Each team's removal clause is restricted to that team's key and ORed into a
                    // single batch delete covering all objects.
                    CompositeWhereExpression completeExpression = new CompositeWhereExpression();
                    completeExpression.setAdvancedQueryEnabled(true);
                    completeExpression.setOperator(LogicalOperator.AND);
                    completeExpression.append(
                            new SearchCondition(
                                    RolePrincipalMap.class,
                                    "theWTRoleHolder2Reference.key",
                                    "=",
                                    PersistenceHelper.getObjectIdentifier(theTeam)));

                    completeExpression.append(deleteExpression);

                    try {
                        if (dbs == null) {
                            dbs = new DeleteBatchSpec();
                            dbs.setTarget(new ClassTableExpression(RolePrincipalMap.class));
                        }

                        dbs.appendWhere(completeExpression, LogicalOperator.OR);
                    } catch (WTPropertyVetoException wpve) {
                        if (logger.isDebugEnabled()) {
                            logger.debug(wpve.getLocalizedMessage(), wpve);
                        }
                        throw new WTException(wpve);
                    }
                }
            }

            theTeam = (Team) createRolePrincipalMaps(updatedMaps, theTeam, calculateNewMembers(cloneMap(oldRPMap), cloneMap(deleteRPMap)));

            updatedTeams.add(theTeam);
        }

        Transaction trx = new Transaction();
        WTPrincipal oldPrincipal = SessionContext.setEffectivePrincipal(SessionHelper.manager.getAdministrator());
        try {
            trx.start();

            // The batch delete runs before the teams are updated and the new maps stored. All of
            // this is one administrator transaction, so a failure applies none of it.
            if (dbs != null) {
                PersistenceServerHelper.manager.execute(dbs);
            }
            PersistenceServerHelper.manager.update(updatedTeams);
            PersistenceHelper.manager.store(updatedMaps);

            trx.commit();
            trx = null;
        } finally {
            SessionContext.setEffectivePrincipal(oldPrincipal);
            if (trx != null) {
                trx.rollback();
            }
        }

        if (logger.isTraceEnabled()) {
            logger.trace("Entering resolveLCRole(WTKeyedMap, WTCollection)");
        }

        return resultList;
    }

    @Override()
    public Vector findCandidateTeamTemplates() throws WTException, TeamException {
        // The no-argument form searches from the exchange container.
        return findCandidateTeamTemplates(WTContainerHelper.service.getExchangeRef());
    }

    @Override
    public Vector findCandidateTeamTemplates(AdminDomainRef domainRef) throws WTException, TeamException {
        return findCandidateTeamTemplates(WTContainerHelper.service.getExchangeRef(), domainRef);
    }

    /**
     * Returns null when there is no template reference or the caller lacks READ on the template.
     * The cache is used only when ENABLED_ONLY is false, and a cache miss falls back to the
     * reference.
     */
    @Override
    public TeamTemplate getTeamTemplate(TeamManaged teamManaged) throws WTException, TeamException {
        TeamTemplate tt;
        TeamTemplateReference ttr = teamManaged.getTeamTemplateId();
        if (ttr == null || !AccessControlHelper.manager.hasAccess(ttr.getObject(), AccessPermission.READ)) {
            return null;
        }
        tt = null;
        TeamTemplateCache cache = TeamTemplateCache.getTeamTemplateCache();
        if ((cache != null) && !ENABLED_ONLY) {
            tt = cache.getTeamTemplate(ttr);
            if (tt != null) {
                return tt;
            }
        }

        tt = (TeamTemplate) teamManaged.getTeamTemplateId().getObject();
        return tt;
    }

    /**
     * Validation runs first, so a rejected reteam changes nothing. An import restore of an
     * iterated object goes through restoreTeamAndTeamTemplate, and everything else goes through
     * doReteam.
     */
    @Override()
    public TeamManaged reteam(TeamManaged object, TeamTemplateReference teamTemplateRef) throws WTException, TeamException {

        if (logger.isTraceEnabled()) {
            if (teamTemplateRef == null) {
                logger.trace("Enter reteam:" + IdentityFactory.getDisplayIdentifier(object) + " to no teamTemplate ");
            } else {
                logger.trace("Enter reteam:" + IdentityFactory.getDisplayIdentifier(object) + " to " + teamTemplateRef.getObject().getIdentity());
            }
        }
        if (object instanceof LifeCycleManaged && ((LifeCycleManaged) object).isLifeCycleBasic()) {
            if (logger.isTraceEnabled()) {
                logger.trace("Object is basic lifecycle managed, object does not use a team.");
            }
            return object;
        }
        TeamManaged updatedobject;

        validateReteam(object, teamTemplateRef);

        if (object.equals(MethodContext.getContext().get("ixb_restore_context_key")) && object instanceof Iterated) {
            updatedobject = restoreTeamAndTeamTemplate(object, teamTemplateRef);
        } else {
            updatedobject = doReteam(object, teamTemplateRef);
        }

        if (logger.isTraceEnabled()) {
            logger.trace("Exit reteam");
        }

        return updatedobject;
    }

}
