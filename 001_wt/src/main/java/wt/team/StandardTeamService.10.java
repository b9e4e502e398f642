package wt.team;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import org.apache.log4j.Logger;
import wt.access.AccessPermission;
import wt.admin.AdministrativeDomainHelper;
import wt.admin.DomainAdministered;
import wt.admin.DomainAdministeredHelper;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectNoLongerExistsException;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryKey;
import wt.fc.SequencePool;
import wt.fc.batch.DeleteBatchSpec;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTSet;
import wt.folder.Cabinet;
import wt.folder.CabinetBased;
import wt.identity.IdentityFactory;
import wt.inf.container.WTContained;
import wt.inf.container.WTContainer;
import wt.inf.container.WTContainerHelper;
import wt.inf.team.ContainerTeam;
import wt.inf.team.ContainerTeamHelper;
import wt.inf.team.ContainerTeamManaged;
import wt.introspection.WTIntrospector;
import wt.lifecycle.LifeCycleManaged;
import wt.lifecycle.PhaseTemplate;
import wt.log4j.LogR;
import wt.method.MethodContext;
import wt.org.WTPrincipal;
import wt.org.WTPrincipalReference;
import wt.ownership.OwnershipHelper;
import wt.pom.Transaction;
import wt.project.ActorRole;
import wt.project.Role;
import wt.project.RoleActorRoleTable;
import wt.project.RolePrincipalTable;
import wt.project.RoleRoleTable;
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
import wt.util.WTPropertyVetoException;
import wt.util.WTRuntimeException;

public class StandardTeamService extends StandardManager implements TeamServiceSvr, TeamService, Serializable {

    /** determine if a lifecycle state's roles are added at team creation time */
    private static final boolean ADD_LC_ROLES_IN_CREATE;
    /** sequence pool used for naming teams */
    private static final SequencePool sequencePool;

    private static final Logger logger = LogR.getLogger("wt.team");

    /**
     * delete all the teams identified in the input Set
     *
     * @param clientTeams
     * @throws WTException
     */
    private void deleteTeams(Set clientTeams) throws WTException {
        if (logger.isTraceEnabled())
            logger.trace("Entering deleteTeams(Set)");

        Transaction newTx = new Transaction();
        WTSet processes = null;
        try {
            // Begin transaction
            newTx.start();

            Class teamClass = wt.team.Team.class;

            CompositeWhereExpression whereExp = new CompositeWhereExpression();
            CompositeWhereExpression rolePrincipalWhere = new CompositeWhereExpression();

            whereExp.setOperator(LogicalOperator.OR);
            rolePrincipalWhere.setOperator(LogicalOperator.OR);

            // With an empty set, nothing is deleted and processes stays null. The empty
            // transaction is still committed and no termination is queued.
            if (clientTeams.size() > 0) {
                // Every element is cast both to QueryKey and to ObjectIdentifier, so each one must
                // be an ObjectIdentifier. Each element adds one OR condition on the link's role
                // holder id.
                Object objectArray[] = clientTeams.toArray();
                WTSet teamSet = new WTHashSet(clientTeams.size());
                for (int i = 0; i < objectArray.length; i++) {
                    teamSet.add((QueryKey) objectArray[i]);
                    rolePrincipalWhere.append(new SearchCondition(RolePrincipalMap.class,
                            "theWTRoleHolder2Reference.key.id", "=",
                            ((ObjectIdentifier) objectArray[i]).getId()));
                }

                // Find the processes associated with the team and set flag to terminate them
                // after the team is deleted.
                processes = identifyProcessesToTerminate(teamSet);

                // The role/principal links of all the teams are removed in a single batch
                // statement before the teams themselves are deleted, within the same transaction.
                DeleteBatchSpec deleteBatchSpec = new DeleteBatchSpec(
                        new ClassTableExpression(RolePrincipalMap.class), rolePrincipalWhere);

                PersistenceServerHelper.manager.execute(deleteBatchSpec);
                // The team set is registered with both this service and the workflow engine for
                // the duration of the delete. It is cleared right after the delete returns.
                this.setIgnoreDelete(teamSet);
                wt.workflow.engine.WfEngineHelper.service.setIgnoreDelete(teamSet);
                PersistenceHelper.manager.delete(teamSet);
                this.setIgnoreDelete(null);
                wt.workflow.engine.WfEngineHelper.service.setIgnoreDelete(null);
            }
            // End the transaction
            newTx.commit();
            // Clearing the reference after commit stops the finally block from rolling back a
            // committed transaction. Any failure before this point rolls back every delete made
            // here.
            newTx = null;

            logger.info("Team is deleted.Hence terminating processes associated with the team.");
            // Now lets find the processes that need to be Terminated from above
            if ((processes != null) && processes.size() > 0) {
                if (logger.isTraceEnabled())
                    logger.trace("The process to terminate is ::" + processes);
                // Termination is queued only after the commit succeeds and outside the
                // transaction. If the delete fails, no process is terminated.
                wt.workflow.engine.WfEngineServerHelper.service.queueStateChange(processes,
                        wt.workflow.engine.WfTransition.TERMINATE, false, true);
            }
        } catch (WTPropertyVetoException wtpve) {
            if (logger.isDebugEnabled())
                logger.debug(wtpve.getLocalizedMessage(), wtpve);
            throw new WTException(wtpve);
        } catch (WTRuntimeException wtrte) {
            if (logger.isDebugEnabled())
                logger.debug(wtrte.getLocalizedMessage(), wtrte);
            Throwable t = wtrte.getNestedThrowable();
            // A runtime exception wrapping ObjectNoLongerExistsException is treated as the teams
            // being already gone. The method returns quietly, and if this happens before commit,
            // the finally block rolls back.
            if (t != null && t instanceof ObjectNoLongerExistsException) {
                return;
            }
            throw wtrte;
        } catch (ObjectNoLongerExistsException onlee) {
            if (logger.isDebugEnabled())
                logger.debug(onlee.getLocalizedMessage(), onlee);
            return;
        } finally {
            if (newTx != null)
                newTx.rollback();
        }
        if (logger.isTraceEnabled())
            logger.trace("Exiting deleteTeams(Set, QueryResult)");
    }

    /**
     * creates a new team with the specified name
     *
     * @param holder
     *            team template the team is based on, if any
     * @param teamName
     *            team identity
     * @param object
     *            the object the team is created for
     *
     * @param storeInPersistence
     *            whether the new team object should be stored in the database
     * @return a new team object
     */
    private Team createTeam(WTRoleHolder2 holder, String teamName, Persistable object, boolean storeInPersistence)
            throws WTException {
        if (logger.isTraceEnabled())
            logger.trace("Entering createTeam(WTRoleHolder2, String, Persistable, boolean) for object " + object);

        Team aTeam = null;
        TeamTemplate aTemplate = null;
        WTPrincipalReference ownerRef = null;
        Vector vAcc = new Vector(1);

        // Access enforcement is off while the team is built and restored in finally, even when
        // building fails.
        boolean enforce = SessionServerHelper.manager.setAccessEnforced(false);
        try {
            aTeam = Team.newTeam();

            if (holder != null)
                if (holder instanceof TeamTemplate)
                    aTemplate = (TeamTemplate) holder;

            // The upper limit is read from the introspected name property of Team, so the
            // generated and supplied names follow whatever limit that property declares.
            int UpperLimit = ((Integer) WTIntrospector.getClassInfo(Team.class).getReadPropertyDescriptor("name")
                    .getValue("UpperLimit")).intValue();

            // A missing name is built as the object's display identifier plus a sequence number,
            // cut to fit the name's upper limit. For example, with limit 10, identifier
            // "ABCDEFGHIJ" and sequence "42", 12 > 10, so the identifier is cut to 10-1-2 = 7
            // characters, giving "ABCDEFG42".
            if (teamName == null || teamName.length() <= 0) {
                teamName = IdentityFactory.getDisplayIdentifier(object).toString();
                String sequenceNumber = String.valueOf(new Long(sequencePool.next()));
                if ((teamName.length() + sequenceNumber.length()) > UpperLimit) {
                    teamName = teamName.substring(0, UpperLimit - 1 - sequenceNumber.length());
                }
                teamName = teamName + sequenceNumber;

            }
            // This also applies to caller-supplied names: any name longer than the stored limit
            // for the name property is truncated rather than rejected.
            if (!(PersistenceHelper.checkStoredLength(teamName, UpperLimit)))
                teamName = PersistenceHelper.truncateStoredLength(teamName, UpperLimit);

            // set the base class attributes
            aTeam.setTeamIdentity(teamName);
            aTeam.setEnabled(true);
            if (aTemplate != null)
                aTeam.setTemplate(aTemplate);

            boolean distributed = object instanceof DomainAdministered;
            boolean cabinet = object instanceof CabinetBased;

            // set the containing domain of the team
            // a team of a contained object belongs to the system domain of
            // the object's container
            if ((object instanceof WTContained)
                    && (!WTContainerHelper.isClassicContainer(((WTContained) object).getContainer()))) {
                DomainAdministeredHelper.setAdminDomain(aTeam,
                        ((WTContained) object).getContainer().getSystemDomainReference());

            } else if (distributed && cabinet && !((Cabinet) ((CabinetBased) object).getCabinetReference().getObject())
                    .isPersonalCabinet()) {
                DomainAdministeredHelper.setAdminDomain(aTeam,
                        DomainAdministeredHelper.getAdminDomain((DomainAdministered) object));

            } else {

                DomainAdministeredHelper.setAdminDomain(aTeam,
                        AdministrativeDomainHelper.manager.getDomain(AdministrativeDomainHelper.SYSTEM_DOMAIN));
            }

            // set the owner/creator of this team, the owner is the creator
            if (object != null)
                ownerRef = TeamServerHelper.service.resolveActorRole(ActorRole.toActorRole("CREATOR"), object);
            // the creator is the current user
            if ((ownerRef == null) || (ownerRef.isDisabled())) {
                ownerRef = SessionHelper.manager.getPrincipalReference();
                if (logger.isTraceEnabled())
                    logger.trace("Owner is null or disabled. Using session user as team owner: " + ownerRef);
            }
            OwnershipHelper.setOwner(aTeam, (WTPrincipal) ownerRef.getObject());

            vAcc.add(AccessPermission.READ);
        } catch (WTPropertyVetoException wtpve) {
            if (logger.isDebugEnabled())
                logger.debug(wtpve.getLocalizedMessage(), wtpve);
            throw new WTException(wtpve);
        } finally {
            SessionServerHelper.manager.setAccessEnforced(enforce);
        }
        // Access enforcement is off again for the save. When storeInPersistence is false, the team
        // is returned unsaved.
        enforce = SessionServerHelper.manager.setAccessEnforced(false);
        try {
            if (storeInPersistence) {
                aTeam = (Team) PersistenceHelper.manager.save(aTeam);
            }
        } finally {
            SessionServerHelper.manager.setAccessEnforced(enforce);
        }
        if (logger.isTraceEnabled())
            logger.trace("Exiting createTeam(WTRoleHolder2, String, Persistable, boolean) for object " + object);

        return aTeam;

    }

    /**
     * resolves the team members for a team based on the input parameters
     *
     * @return the map of roles and the principals associated with those roles
     *
     * @param roleHolder
     *            contains the roles that need to be resolved
     * @param team
     *            team for which the principals need to be resolved
     * @param persistable
     *            the object for which the roles are being resolved.
     */
    private Map resolveAllTeamMembers(WTRoleHolder2 roleHolder, Team team, Persistable persistable,
            PhaseTemplate phaseTemplate, WTContainer container) throws WTException {

        if (logger.isTraceEnabled())
            logger.trace("Entering resolveTeamMembers(WTRoleHolder2, Team, Persistable)");

        TeamTemplate teamTemplate = null;

        if (roleHolder instanceof TeamTemplate) {
            teamTemplate = (TeamTemplate) roleHolder;
        }

        // Sources are applied in order. The phase roles go to the object's team, and if that call
        // returns false the map is replaced by the holder's roles. Then missing phase template
        // roles are added, then container team roles.
        Map rolePrincipalMap = new HashMap();
        // Resolve all roles associated with the object
        if (!resolvePhaseRolesToObjectsTeam(rolePrincipalMap, persistable, phaseTemplate, true, null, false,
                container)) {
            // Get all the role/principals associated with role holder object
            rolePrincipalMap = resolveWTRoleHolder2Roles(roleHolder, persistable);
        }

        // if the object is lifecycle, add the phasetemplate's principals
        if (persistable instanceof LifeCycleManaged && phaseTemplate != null && ADD_LC_ROLES_IN_CREATE == true)
            resolvePhaseTemplateRoles(rolePrincipalMap, teamTemplate, persistable, phaseTemplate, container);

        // if the object belongs to a container team, resolve the specific
        // roles in the container team
        resolveContainerTeamRoles(rolePrincipalMap, persistable);

        if (logger.isTraceEnabled())
            logger.trace("Exiting resolveTeamMembers(WTRoleHolder, Team, Persistable)");

        return rolePrincipalMap;

    }

    private Map resolveAllTeamMembers(WTRoleHolder2 roleHolder, Team team, Persistable persistable,
            PhaseTemplate phaseTemplate) throws WTException {
        // The container is passed as null.
        return resolveAllTeamMembers(roleHolder, team, persistable, phaseTemplate, null);
    }

    /**
     * resolves the WTRoleHolder2 object and obtains the principals associated with each role. For a container team the
     * participants of its roles are used; otherwise the role principal map of the holder is copied and the actor roles of the
     * holder are resolved against the persistable object.
     *
     * @param wtRoleHolder2
     *            the object for which the roles are being resolved
     * @param persistable
     *            the persisted object being installed in the team
     * @return the map of roles and their associated principals
     *
     */
    private Map resolveWTRoleHolder2Roles(WTRoleHolder2 wtRoleHolder2, Persistable persistable) throws WTException {
        if (logger.isTraceEnabled())
            logger.trace("Entering resolveFromWTRoleHolder2(roleHolder, Persistable)");

        // A null holder yields an empty map, so callers always get a map back.
        if (wtRoleHolder2 == null)
            return new HashMap();

        // Add participants in the role principal map of the rolHolder object.
        Map rolePrincipalMap = new HashMap();
        // A container team contributes its role participants only; no actor roles are resolved for
        // it.
        if (wtRoleHolder2 instanceof ContainerTeam) {
            addContainerTeamRoleParticipantsToMap((ContainerTeam) wtRoleHolder2, rolePrincipalMap);
        } else {
            // Actor-resolved principals are added to the map returned by cloneMap, not to the map
            // obtained from the holder directly.
            rolePrincipalMap = this.cloneMap(wtRoleHolder2.getRolePrincipalMap());
            // load the actor roles maps for each ActorRole on the object
            if (wtRoleHolder2 instanceof WTActorRoleHolder2) {
                Map actorRoleMap = ((WTActorRoleHolder2) wtRoleHolder2).getRoleActorRoleMap();
                // resolve the actor mapped to each role into a user reference
                if (actorRoleMap != null && actorRoleMap.size() > 0) {
                    Iterator iterator = actorRoleMap.keySet().iterator();
                    while (iterator.hasNext()) {
                        Role role = (Role) iterator.next();
                        // The values of the actor role map must be ArrayLists of ActorRole.
                        ArrayList actors = (ArrayList) actorRoleMap.get(role);
                        for (int j = 0; j < actors.size(); j++) {
                            this.addToMap(rolePrincipalMap, role,
                                    resolveActorRole((ActorRole) actors.get(j), persistable));
                        }
                    }
                }
            }

        }

        if (logger.isTraceEnabled())
            logger.trace("Exiting resolveFromWTRoleHolder2(roleHolder, Persistable)");

        return rolePrincipalMap;
    }

    /**
     * Resolves the roles of a phase template for a lifecycle managed object. Roles of the phase template that are not yet
     * in the rolePrincipalMap are added with their resolved principals, or with a null principal if none is found. Nothing
     * is done while the team is being augmented.
     *
     * @param rolePrincipalMap
     *            map of roles and their associated principals
     * @param teamTemplate
     *            the team template whose mappings are used, if any
     * @param persistable
     *            the object being managed by Team service
     * @param phaseTemplate
     *            the phase template whose roles are resolved
     */
    private void resolvePhaseTemplateRoles(Map rolePrincipalMap, TeamTemplate teamTemplate, Persistable persistable,
            PhaseTemplate phaseTemplate, WTContainer container) throws WTException {

        if (logger.isTraceEnabled())
            logger.trace("Entering resolvePhaseTemplateRoles(Map, Persistable)");

        // Check to see if we should process this phase...
        String team = (String) MethodContext.getContext().get("AUGMENT_LC_ROLES_EVENT");
        if (team != null) {
            if (logger.isTraceEnabled())
                logger.trace("The Team is being augmented!!");
            return;
        }

        // Any null role map of the phase template is replaced with an empty table on the phase
        // template itself before its roles are read.
        if (phaseTemplate.getRolePrincipalMap() == null) {
            try {
                phaseTemplate.setRolePrincipalMap(new RolePrincipalTable());
            } catch (WTPropertyVetoException wtpve) {
                if (logger.isDebugEnabled())
                    logger.debug(wtpve.getLocalizedMessage(), wtpve);
                throw new WTException(wtpve);
            }
        }
        if (phaseTemplate.getRoleActorRoleMap() == null) {
            try {
                phaseTemplate.setRoleActorRoleMap(new RoleActorRoleTable());
            } catch (WTPropertyVetoException wtpve) {
                if (logger.isDebugEnabled())
                    logger.debug(wtpve.getLocalizedMessage(), wtpve);
                throw new WTException(wtpve);
            }
        }
        if (phaseTemplate.getRoleRoleMap() == null) {
            try {
                phaseTemplate.setRoleRoleMap(new RoleRoleTable());
            } catch (WTPropertyVetoException wtpve) {
                if (logger.isDebugEnabled())
                    logger.debug(wtpve.getLocalizedMessage(), wtpve);
                throw new WTException(wtpve);
            }
        }
        Enumeration e = phaseTemplate.getRoles();
        boolean debugEnabled = logger.isTraceEnabled();
        while (e.hasMoreElements()) {
            Role currentRole = ((Role) e.nextElement());
            // The containsKey clause covers the first clause, so any role already present as a key
            // is skipped, even one mapped to null or an empty list. Only roles missing from the
            // map are resolved here.
            if (((rolePrincipalMap.get(currentRole) != null) && (((List) rolePrincipalMap.get(currentRole)).size() != 0))
                    || (rolePrincipalMap.containsKey(currentRole))) {
            } else {
                // the principals for this role are not set
                // add all the principals (user) targeted for the role.
                if (debugEnabled)
                    logger.debug("Adding principals for " + currentRole);
                Vector vResolved = new Vector();
                vResolved = resolveByAllPrincipals(rolePrincipalMap, currentRole, phaseTemplate, persistable,
                        teamTemplate, vResolved, container);

                Enumeration eP = vResolved.elements();

                // A role for which no principal could be resolved is still recorded with a null
                // principal, so the role is kept in the map.
                if (!(eP.hasMoreElements())) {
                    // since the role still does not contain any principal add a null
                    addToMap(rolePrincipalMap, currentRole, null);
                }
                // add each of the principals to the role in rolePrincipalMap
                while (eP.hasMoreElements()) {
                    addToMap(rolePrincipalMap, currentRole, (WTPrincipalReference) eP.nextElement());
                }

            }

        }
        if (logger.isTraceEnabled())
            logger.trace("Entering resolvePhaseTemplateRoles(Map, Persistable)");
    }

    // The principals of a role come from its entry in the role principal map
    // (ignored during a state transition outside a project), else from the
    // team template's mappings for the role, else from the phase template's
    // principals, actor roles and targeted roles.
    private Vector resolveByAllPrincipals(Map rolePrincipalMap, Role currentRole, PhaseTemplate phaseTemplate,
            Persistable persistable, TeamTemplate teamTemplate, Vector vector, WTContainer container)
            throws WTException {

        if (logger.isTraceEnabled()) {
            logger.trace("Entering resolveByAllPrincipals(Role, PhaseTemplate, Persistable, Map, TeamTemplate)");
        }

        if (vector == null)
            vector = new Vector();

        // then copy over any principals mapped to this role to the map
        boolean resolved = false;

        // if this is being done as part of a state change we need to ignore
        // any map entries made during the create event
        String usereventmap = null;
        boolean ignoreMap = false;

        usereventmap = (String) MethodContext.getContext().get("LC_STATE_TRANSITION");

        Project2 p = null;
        if (container instanceof Project2)
            p = (Project2) container;

        // Entries already in the map are ignored only during a lifecycle state transition of an
        // object whose container is not a project. Inside a project, or outside a transition, they
        // are used first.
        if (p == null && usereventmap != null) { // don't want to use the mapping done during creation
            ignoreMap = true;
        }

        // Principals from the map are added without a duplicate check. The template and phase
        // template sources below add a reference only if it is not already in the vector.
        if ((rolePrincipalMap.get(currentRole) != null) && !ignoreMap) {
            List aList = (List) rolePrincipalMap.get(currentRole);
            if (aList.size() > 0) {
                vector.addAll(aList);
                resolved = true;
            }
        }

        // if not resolved check if the template has mapping for this role
        boolean hasattr = false;
        if (!resolved && teamTemplate != null) {
            // The template is read through a read-only reference rather than the passed instance.
            TeamTemplate templateref = (TeamTemplate) TeamTemplateReference.newTeamTemplateReference(teamTemplate)
                    .getReadOnlyObject();
            Map templatemap = templateref.getRolePrincipalMap();
            Map templateactormap = templateref.getRoleActorRoleMap();
            if ((templatemap.get(currentRole) != null) && ((List) templatemap.get(currentRole)).size() > 0) {
                vector.addAll((List<?>) templatemap.get(currentRole));
                hasattr = true;
            }
            if ((templateactormap.get(currentRole) != null) && ((List) templateactormap.get(currentRole)).size() > 0) {
                List aList = (List) templateactormap.get(currentRole);
                Iterator actors = aList.iterator();
                while (actors.hasNext()) {
                    ActorRole actor = (ActorRole) actors.next();
                    WTPrincipalReference prRef = resolveActorRole(actor, persistable);
                    if (!(vector.contains(prRef))) {
                        vector.add(prRef);
                    }
                }
                hasattr = true;
            }
            // A role that is a key in either template map counts as handled even when its list is
            // empty. In that case the phase template's principals, actors and role targets are not
            // consulted for it.
            if (templatemap.containsKey(currentRole) || templateactormap.containsKey(currentRole)) {
                hasattr = true;
            }
        }

        // if neither map nor template resolved the role, use the phase template
        if (!resolved && !hasattr) {
            // try and obtain attributes for template of current lifecycle state,
            // for principals resolved through actorRole and other roles
            Enumeration preEnum = phaseTemplate.getPrincipals(currentRole);
            while (preEnum.hasMoreElements()) {
                WTPrincipalReference spref = ((WTPrincipalReference) preEnum.nextElement());
                if (!(vector.contains(spref))) {
                    vector.add(spref);
                }
            }
            // add in any actor for the current role
            Enumeration aEnum = phaseTemplate.getActorRoleTarget(currentRole);
            while (aEnum.hasMoreElements()) {
                WTPrincipalReference prRef = this.resolveActorRole((ActorRole) aEnum.nextElement(), persistable);
                if (!(vector.contains(prRef))) {
                    vector.add(prRef);
                }
            }
            // add in any principals for additional roles to which the
            // current role targets
            Enumeration rEnum = phaseTemplate.getRoleTarget(currentRole);
            while (rEnum.hasMoreElements()) {
                Role aRole = (Role) rEnum.nextElement();
                // Only a role that targets itself is skipped. Every other target is resolved
                // recursively into the same vector, so its principals are merged into the current
                // role's result.
                if (!(aRole.equals(currentRole))) {
                    vector = resolveByAllPrincipals(rolePrincipalMap, aRole, phaseTemplate, persistable,
                            teamTemplate, vector, container);
                }
            }
        }
        if (logger.isTraceEnabled()) {
            logger.trace("Exititng resolveByAllPrincipals(Role, PhaseTemplate, Persistable, Map, TeamTemplate)");
            logger.trace("Found " + vector.size() + " principals");
        }
        return vector;

    }

    /**
     * if the persistable object belongs to a container team, add any participants mapped to roles in the container team into the
     * rolePrincipalMap
     *
     * @param rolePrincipalMap
     *            current map of roles and their associated principals
     * @param persistable
     *            the object being processed by the service
     */
    private void resolveContainerTeamRoles(Map rolePrincipalMap, Persistable persistable) throws WTException {
        if (logger.isTraceEnabled())
            logger.trace("Entering resolveContainerTeamRoles(map, object)");
        // Objects that are not contained, and containers that are classic or not team managed,
        // leave the map unchanged.
        if (!(persistable instanceof WTContained)) {
            if (logger.isTraceEnabled())
                logger.trace("Object is not contained, returning");
            return;
        }
        WTContainer container = (WTContainer) ((WTContained) persistable).getContainer();
        // check if we should process the roles based on context
        String resolveTeam = (String) MethodContext.getContext().get("RESOLVE_CONT_TEAM");
        String team = (String) MethodContext.getContext().get("AUGMENT_LC_ROLES_EVENT");
        String noroles = (String) MethodContext.getContext().get("DO_NOT_RESOLVE_CONT_ROLES");
        // Any of the three method context flags turns off container team resolution for this call.
        if (!(WTContainerHelper.isClassicContainer(container)) && (container instanceof ContainerTeamManaged) && resolveTeam == null && team == null && noroles == null) {
            ContainerTeam containerTeam = ContainerTeamHelper.service.getContainerTeam((ContainerTeamManaged) container, false);
            if (containerTeam != null) {
                augmentSpecificRolesInTeam(containerTeam, rolePrincipalMap);
            }
            // also lets handle the cloned teams
            containerTeam = ContainerTeamHelper.service.getContainerTeam((ContainerTeamManaged) container, true);
            if (containerTeam != null) {
                augmentSpecificRolesInTeam(containerTeam, rolePrincipalMap);
            }
            if (logger.isTraceEnabled())
                logger.trace("Exiting resolveContainerTeamRoles(map, object)");
            return;

        } else {
            if (logger.isTraceEnabled())
                logger.trace("Objects container does not use container team processing, returning");
            return;
        }
    }

    // ========================= //
    // private utility methods //
    // ========================= //

    /**
     * create the LinkMap objects for mapping roles and principals
     *
     * @param wtRoleHolder2Info
     * @param roleHolder
     * @param rolePrincipalMap
     */
    private WTRoleHolder2 createRolePrincipalMaps(WTCollection wtRoleHolder2Info, WTRoleHolder2 roleHolder,
            Map rolePrincipalMap) throws WTException {
        if (logger.isTraceEnabled())
            logger.trace("Enter createRolePrincipalMaps(WTCollection, WTRoleHolder2, map): " + wtRoleHolder2Info.size());
        Role currentRole = null;
        Vector vAcc = new Vector(1);
        vAcc.add(AccessPermission.READ);

        // Links are built with the administrator as the effective principal. The prior principal
        // is restored in finally, even when building fails.
        WTPrincipal priorPrincipal = SessionContext.setEffectivePrincipal(SessionHelper.manager.getAdministrator());
        try {
            Iterator i = rolePrincipalMap.keySet().iterator();
            while (i.hasNext()) {
                currentRole = (Role) i.next();
                List principals = (List) rolePrincipalMap.get(currentRole);
                // if the role does not contain any user/principal just add the
                // role to persistent set
                if (principals.size() == 0) {
                    wtRoleHolder2Info.add(createRolePrincipalMap(currentRole, (WTPrincipalReference) null, roleHolder));
                    // the role contains one or more user/principal.
                    // add the role/user mapping to persistence set
                } else {
                    for (int j = 0; j < principals.size(); j++) {
                        wtRoleHolder2Info.add(createRolePrincipalMap(currentRole, (WTPrincipalReference) principals.get(j),
                                roleHolder));
                    }
                }
            }
        } finally {
            SessionContext.setEffectivePrincipal(priorPrincipal);
        }
        if (logger.isTraceEnabled())
            logger.trace("Exit createRolePrincipalMaps(WTCollection, WTRoleHolder2, map): " + wtRoleHolder2Info.size());
        // The holder passed in is returned as given; the links are only added to
        // wtRoleHolder2Info.
        return roleHolder;
    }

    /**
     * create the LinkMap objects for the specified role,actor role mapping to a single actor
     *
     * @param wtRoleHolder2Info
     * @param roleHolder
     * @param roleActorRoleMap
     *            roles with mapped to an actor role which maps to an actor
     */
    private void createRoleActorRoleMaps(WTCollection wtRoleHolder2Info, WTActorRoleHolder2 roleHolder,
            Map roleActorRoleMap) throws WTException {
        if (logger.isTraceEnabled())
            logger.trace(
                    "Enter createRoleActorRoleMaps(WTCollection, WTActorRoleHolder2, map): " + wtRoleHolder2Info.size());
        Role currentRole = null;
        Iterator i = roleActorRoleMap.keySet().iterator();
        while (i.hasNext()) {
            currentRole = (Role) i.next();
            List actors = (List) roleActorRoleMap.get(currentRole);
            // Unlike principal maps, a role with an empty actor list produces no link here.
            for (int j = 0; j < actors.size(); j++) {
                wtRoleHolder2Info.add(createRoleActorRoleMap(currentRole, (ActorRole) actors.get(j), roleHolder));
            }
        }
        if (logger.isTraceEnabled())
            logger.trace("Enter createRoleActorRoleMaps(WTCollection, WTActorRoleHolder2, map): " + wtRoleHolder2Info.size());
    }

    /**
     * obtain the new members and their associated roles based on a comparison of two rolePrincipal maps
     *
     * @param map
     *            the map of roles and their associated principals
     * @param existingTeamMap
     *            the existing team information
     *
     * @return the new roles and principals
     */
    private Map calculateNewMembers(Map map, Map existingTeamMap) {
        if (logger.isTraceEnabled())
            logger.trace("Entering calculateNewMembers");
        Map resultMap = new HashMap(map.size());
        Iterator iterator = map.keySet().iterator();
        while (iterator.hasNext()) {
            Role currentRole = (Role) iterator.next();
            if (map.get(currentRole) != null) {
                List principals = (List) map.get(currentRole);
                if (existingTeamMap.get(currentRole) != null) {
                    // removeAll changes the list held in the input map, so the caller's map loses
                    // the principals that already exist. Matching uses equals, so a reference
                    // counts as existing only if an equal one is in the team's list for that role.
                    principals.removeAll(((List) existingTeamMap.get(currentRole)));
                    // A role whose principals are all already in the team is left out of the
                    // result entirely, rather than kept with an empty list.
                    if (principals.size() > 0)
                        resultMap.put(currentRole, principals);
                } else {
                    resultMap.put(currentRole, map.get(currentRole));
                }
            } else {
                // A role mapped to null is kept with an empty list even if the existing team
                // already has it. For example, map {A:[p1,p2], B:null} with existing {A:[p1]}
                // gives {A:[p2], B:[]}.
                resultMap.put(currentRole, new ArrayList());
            }
        }
        if (logger.isTraceEnabled())
            logger.trace("Exiting calculateNewMembers");
        return resultMap;
    }
}
