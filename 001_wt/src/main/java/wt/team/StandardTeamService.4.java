package wt.team;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.Map;
import java.util.Vector;

import org.apache.log4j.Logger;

import wt.access.AccessControlHelper;
import wt.access.AccessPermission;
import wt.admin.AdminDomainRef;
import wt.admin.AdministrativeDomain;
import wt.admin.AdministrativeDomainHelper;
import wt.admin.DomainAdministeredHelper;
import wt.events.summary.ModifyTeamSummaryEvent;
import wt.fc.ObjectReference;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
import wt.fc.WTObject;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTKeyedHashMap;
import wt.fc.collections.WTKeyedMap;
import wt.fc.collections.WTList;
import wt.identity.IdentityFactory;
import wt.inf.container.LookupSpec;
import wt.inf.container.WTContainerHelper;
import wt.inf.container.WTContainerRef;
import wt.inf.team.ContainerTeam;
import wt.lifecycle.LifeCycleManaged;
import wt.lifecycle.PhaseTemplate;
import wt.log4j.LogR;
import wt.method.MethodContext;
import wt.notify.Notifiable;
import wt.org.WTPrincipal;
import wt.org.WTPrincipalReference;
import wt.pom.Transaction;
import wt.project.ActorRole;
import wt.project.Role;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.services.StandardManager;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.util.WTPropertyVetoException;

/**
 * Server-side implementation of the TeamService interface.
 */
public class StandardTeamService extends StandardManager implements TeamServiceSvr, TeamService, Serializable {
	private static final Logger logger = LogR.getLogger("wt.team");

	/*
	 * MethodContext key under which setIgnoreDelete stores its value.
	 */
	private static final Object IGNORE_DELETE_KEY = new Object();

	/**
	 * When true, candidate team templates are always queried and the template cache is never read.
	 */
	private static final boolean ENABLED_ONLY;

    /**
     * This method will delete a RolePrincipalMap with the given role and principal.
     *
     * @param role         A reference to the Role object.
     * @param principal    A reference to the WTPrincipal object.
     * @param roleHolder       A reference to the WTRoleHolder2 object.
     * @see wt.team.RolePrincipalMap
     * @see wt.team.WTRoleHolder2
     * @exception wt.util.WTException Generic Windchill exception.
     */
    @Override
    public void deleteRolePrincipalMap(Role role, WTPrincipal principal, WTRoleHolder2 roleHolder )
        throws WTException{
        if (logger.isTraceEnabled()) {
          logger.trace("Enter deleteRolePrincipalMap: from role" + role.getDisplay() + 
          	", principal " + principal.getName() + ", from holder " + roleHolder);
        }

		// re-read the holder before checking access
		roleHolder = (WTRoleHolder2) PersistenceHelper.manager.refresh(roleHolder);
        // The access check runs on the re-read holder. The access event is emitted before the
        // throw so that the denial is recorded.
        if (!AccessControlHelper.manager.hasAccess(roleHolder, AccessPermission.MODIFY)) {
            Object[] args = new Object[1];
		    args[0] = IdentityFactory.getDisplayIdentity(roleHolder);
			AccessControlHelper.manager.emitAccessEvent("NOT_AUTHORIZED", roleHolder,
					AccessPermission.MODIFY, new WTMessage("wt.team.teamResource", "3", args));
            throw new WTException("wt.team.teamResource", "3", args);
        }
        QueryResult qr = findRolePrincipalMap(role, principal, roleHolder, true);

		// The deletes, the read-only copy updates, the null-principal fill-in and the event
		// dispatch commit or roll back together.
		Transaction tr = new Transaction();
		try {
			tr.start();
	        WTCollection objs = new WTArrayList();
	        RolePrincipalMap rpm = null;
	        Notifiable holder = null;
	        ModifyTeamSummaryEvent summaryEvent = ModifyTeamSummaryEvent.getSummaryEvent();
	        // If nothing matched, no map is deleted, yet the REMOVE_ROLE event is still dispatched
	        // with an empty collection.
	        while (qr.hasMoreElements()) {
	          rpm = (RolePrincipalMap)qr.nextElement();
	          // delete occurs inside a transaction.
	          PersistenceHelper.manager.delete(rpm);
	          if (logger.isTraceEnabled()) {
	        	  logger.trace("deleteRolePrincipalMap : Deleted " + rpm);
	          }
	          
	        // This is a separate if, not part of the chain below, so a ContainerTeam holder can
	        // also take the TeamTemplate or Notifiable branch.
	        if (roleHolder instanceof ContainerTeam)
	          updateReadOnlyContainerTeam((ContainerTeam)roleHolder, rpm, null, false);
	        if(roleHolder instanceof TeamTemplate)
	          updateReadOnlyTeamTemplate( (TeamTemplate)roleHolder, rpm, role, false);
	        else if (roleHolder instanceof Notifiable) {
	          holder = (Notifiable)roleHolder;
	          if (logger.isTraceEnabled()) {
	        	  logger.trace("deleteRolePrincipalMap : Emit REMOVE_PARTICIPANT event " + rpm);
	          }
	          summaryEvent.contribute(holder, rpm,
					"REMOVE_PARTICIPANT");
	        }
	        objs.add(rpm);
	      }

	      // This check runs even when the query matched nothing, so a role with no targets gets a
	      // null principal either way.
	      if (roleHolder instanceof Team || roleHolder instanceof TeamTemplate){
	           Enumeration enumeration = roleHolder.getPrincipalTarget(role);
	           // no more targets, adjust the team - add null principal.
	           if (!(enumeration.hasMoreElements())){
	             roleHolder.addPrincipal(role, null);
	              }
	        }

	      // notify listeners that the role assignments were removed
	      TeamServiceEvent te2 = new TeamServiceEvent("REMOVE_ROLE", objs);
	      // The event is vetoable. A listener that throws leaves tr non-null, so the finally block
	      // rolls back every delete made above.
	      getManagerService().dispatchVetoableMultiObjectEvent(te2, te2.getEventKey());

	      tr.commit();
	      // Clearing tr marks a successful commit so the finally block does not roll back. The
	      // other methods here use the same pattern.
	      tr = null;
		}finally {
			if (tr != null) {
				tr.rollback();
			}
		}


      if (logger.isTraceEnabled()) {
        logger.trace("Exit deleteRolePrincipalMap");
      }
    }


    /**
     * Deletes the role / ActorRole maps that match role and actor on the holder, all in one
     * transaction, after requiring MODIFY access. Only TeamTemplate holders have their read-only
     * copy updated for each deleted map.
     */
    @Override
    public void deleteRoleActorRoleMap(Role role, ActorRole actor, WTActorRoleHolder2 holder)
      throws WTException {
    	if (logger.isTraceEnabled()) {
    		logger.trace("Enter deleteRoleActorRoleMap:" + role.getDisplay() + " " + actor.toString());
    	}

	    // Unlike deleteRolePrincipalMap, the holder is checked as passed in, without being re-read
	    // first.
	    if (!AccessControlHelper.manager.hasAccess(holder, AccessPermission.MODIFY)) {
	    	Object[] args =
	    	{IdentityFactory.getDisplayIdentity(holder)};
	    	AccessControlHelper.manager.emitAccessEvent("NOT_AUTHORIZED", holder,
					AccessPermission.MODIFY, new WTMessage("wt.team.teamResource", "3", args));
	    	throw new WTException("wt.team.teamResource", "3", args);
	    }

	    QueryResult qr = findRoleActorRoleMap(role, actor, holder);
	    RoleActorRoleMap raMap = null;
	    Transaction tr = new Transaction();
		try {
			tr.start();
			while (qr.hasMoreElements()) {
				raMap = (RoleActorRoleMap) qr.nextElement();
				PersistenceHelper.manager.delete(raMap);

				// Other holder types get no read-only copy update, and no event is dispatched for
				// these deletes.
				if (holder instanceof TeamTemplate) {
					updateReadOnlyTeamTemplate((TeamTemplate) holder, raMap, role, false);
				}
			}
			tr.commit();
			tr = null;
		} finally {
			if (tr != null) {
				tr.rollback();
			}
		}
		if (logger.isTraceEnabled()) {
			logger.trace("Exit deleteRoleActorMap");
		}
	}

	/**
	 * This method will delete a RoleRoleMap with the given role and role.
	 *
	 * @param role The Role object.
	 * @param role2 The second Role object.
	 * @param rolePool The WTIndirectRoleHolder2 object where this assignment is
	 *        stored.
	 * @see wt.team.RoleRoleMap
	 * @see wt.team.WTIndirectRoleHolder2
	 * @exception wt.util.WTException Generic Windchill exception.
	 */
	@Override
	public void deleteRoleRoleMap(Role role, Role role2, WTIndirectRoleHolder2 rolePool)
		throws WTException {
		if (logger.isTraceEnabled()) {
			logger.trace("Enter deleteRoleRoleMap:" + role.getDisplay() + " " + role2.toString());
		}
		if (!AccessControlHelper.manager.hasAccess(rolePool, AccessPermission.MODIFY)) {
			Object[] args = {IdentityFactory.getDisplayIdentity(rolePool)};
			AccessControlHelper.manager.emitAccessEvent("NOT_AUTHORIZED", rolePool,
					AccessPermission.MODIFY, new WTMessage("wt.team.teamResource", "3", args));
			throw new WTException("wt.team.teamResource", "3", args);
		}
		QueryResult qr = findRoleRoleMap(role, role2, rolePool);
		RoleRoleMap rrMap = null;
		Transaction tr = new Transaction();
		try {
			tr.start();
			while (qr.hasMoreElements()) {
				rrMap = (RoleRoleMap) qr.nextElement();
				PersistenceHelper.manager.delete(rrMap);
			}
			tr.commit();
			tr = null;
		} finally {
			if (tr != null) {
				tr.rollback();
			}
		}
		if (logger.isTraceEnabled()) {
			logger.trace("Exit deleteRoleRoleMap");
		}
	}

	/**
	 * This method will delete a RolePoolMap with the given role and pool member.
	 *
	 * @param role The Role object.
	 * @param principal The pool member object.
	 * @param rolePool The WTRoleHolder2 object where this assignment is stored.
	 * @see wt.team.RolePoolMap
	 * @see wt.team.WTRoleHolder2
	 * @exception wt.util.WTException Generic Windchill exception.
	 */
	@Override
	public void deleteRolePoolMap(Role role, WTObject principal, WTRoleHolder2 rolePool)
		throws WTException {
		if (!AccessControlHelper.manager.hasAccess(rolePool, AccessPermission.MODIFY)) {
			Object[] args = {IdentityFactory.getDisplayIdentity(rolePool)};
			AccessControlHelper.manager.emitAccessEvent("NOT_AUTHORIZED", rolePool,
					AccessPermission.MODIFY, new WTMessage("wt.team.teamResource", "3", args));
			throw new WTException("wt.team.teamResource", "3", args);
		}
		QueryResult qr = findRolePoolMap(role, principal, rolePool);
		RolePoolMap rpm = null;
		Transaction tr = new Transaction();
		try {
			tr.start();
			while (qr.hasMoreElements()) {
				rpm = (RolePoolMap) qr.nextElement();
				PersistenceHelper.manager.delete(rpm);
			}
			tr.commit();
			tr = null;
		} finally {
			if (tr != null) {
				tr.rollback();
			}
		}
		if (logger.isTraceEnabled()) {
			logger.trace("Exit deleteRolePoolMap");
		}
	}


    /**
     * This method collects the distinct roles held by a particular
     * WTRoleHolder2.
     *
	 * @param holder associate WTRoleHolder2 object.
	 * @see Team
     */
    @Override
    public Vector findRoles( WTRoleHolder2 holder )
    throws WTException {
      Vector roles = new Vector();
      if (logger.isTraceEnabled()) {
        logger.trace("Enter findRoles");
      }
      // Keys of the principal map are already unique, so they are added without a contains check.
      // Pool and role-role sources below are checked one by one.
      Map roleMaps = holder.getRolePrincipalMap();
      if (logger.isTraceEnabled()) {
        logger.trace("Found " + roleMaps.size() + " roles");
      }
      roles.addAll(roleMaps.keySet());
	  QueryResult qr = PersistenceHelper.manager.navigate(holder, "theRolePoolMap", RolePoolLink.class, true );
      if (logger.isTraceEnabled()) {
        logger.trace("Found " + qr.size() + " RolePoolMap objects");
      }
      Role role;
      while (qr.hasMoreElements())
      {
        // We could have multiple principals associated with a role, we
        // should return unique Roles.
        role = ( (RolePoolMap) qr.nextElement()).getRole();
        if (!roles.contains(role)){
          roles.addElement(role);
        }
      }
      // Actor-role holders also hold roles that are assigned only through actor roles.
      if (holder instanceof WTActorRoleHolder2) {
    	  roles.addAll(((WTActorRoleHolder2)holder).getRoleActorRoleMap().keySet());
      }
      if ( holder instanceof WTIndirectRoleHolder2 ) {
		qr = PersistenceHelper.manager.navigate(holder, "theRoleRoleMap", RoleRoleLink.class, true);
		while (qr.hasMoreElements()) {
          role = ((RoleRoleMap)qr.nextElement()).getRole();
          if (!roles.contains(role)){
            roles.addElement(role);
          }
        }
      }
      if (logger.isTraceEnabled()) {
        logger.trace("Exit findRoles");
      }
      roles.elements();
      return roles;
    }

    /**
     * This method will query for the role / pool member assignments
     * associated with a particular WTRoleHolder2. Assignments of disabled
     * principals that are found are deleted.
     *
     * @param role The Role object.
     * @param principal The pool member object.
     * @param rolePool The WTRoleHolder2 object where this assignment is
     * stored.
     * @exception wt.util.WTException Generic Windchill exception.
     * @see wt.team.RolePoolLink
     * @see wt.team.WTRoleHolder2
     */
    @Override
    public QueryResult findRolePoolMap(Role role, WTObject principal, WTRoleHolder2 rolePool )
    throws WTException
    {
      if (logger.isTraceEnabled()) {
        logger.trace("Enter findRolePoolMap");
      }
      QuerySpec qs = new QuerySpec(RolePoolMap.class, RolePoolLink.class);
      // A null role or a null principal leaves that filter off. The AND is added only when both
      // conditions are present.
      if ( role != null )
      {
        qs.appendWhere( new SearchCondition(RolePoolMap.class, "role", "=", role) );
      }
      if ( principal != null )
      {
        if ( role != null )
        {
          qs.appendAnd();
        }
        qs.appendWhere(new SearchCondition(RolePoolMap.class, "poolMember.key", "=",
                                           PersistenceHelper.getObjectIdentifier(principal)));
      }
      QueryResult qr = PersistenceHelper.manager.navigate(rolePool,
             "theRolePoolMap", qs, true );
      if (logger.isTraceEnabled()) {
        logger.trace("found " + qr.size() + " RolePoolMap Objects");
      }

	  // Disabled participants are removed as a side effect of this query, and those deletes share
	  // this transaction. If any delete throws, tr is still set and the finally block rolls them
	  // all back.
	  Transaction tr = new Transaction();
	  try {
		tr.start();
		RolePoolMap rpm = null;

		// check for disabled participants and delete them right here
		while (qr.hasMoreElements()) {
			rpm = (RolePoolMap) qr.nextElement();
			ObjectReference poolMember = rpm.getPoolMember();
			if (poolMember instanceof WTPrincipalReference) {
				WTPrincipalReference wtpr = (WTPrincipalReference) poolMember;
				if (wtpr.isDisabled()) {
					if (logger.isTraceEnabled())
						logger.trace("Found a disabled principal in the list - deleting it!");
					// Deleting here needs MODIFY access on the holder, so a find call by a user
					// without it can fail with the not-authorized exception from
					// deleteRolePrincipalMap.
					deleteRolePrincipalMap(role, (WTPrincipal) wtpr.getObject(), rolePool);
				}
			}
		}
		// The loop above used up the result, so it is rewound before being returned to the caller.
		qr.reset();
		tr.commit();
		tr = null;
	} finally {
		if (tr != null) {
			tr.rollback();
		}
	}

      if (logger.isTraceEnabled()) {
        logger.trace("Exit findRolePoolMap");
      }
      return qr;
    }


   	/**
   	 * This method will query for the role / ActorRole assignments
   	 * associated with a particular WTRoleHolder2.
   	 * 
   	 * @param role The Role object.
   	 * @param actor The ActorRole object.
   	 * @param roleHolder The WTRoleHolder2 object where this assignment is stored.
   	 * @exception wt.util.WTException Generic Windchill exception.
   	 * @see wt.team.RoleActorRoleLink
   	 * @see wt.team.WTRoleHolder2
   	 */
   	@Override
   	public QueryResult findRoleActorRoleMap(Role role, ActorRole actor, WTRoleHolder2 roleHolder )
      throws WTException {
   		if (logger.isTraceEnabled()) {
   			logger.trace("Enter findRoleActorRoleMap");
   		}

   		QuerySpec qs = new QuerySpec(RoleActorRoleMap.class, RoleActorRoleLink.class);

   		// Was a role specified to filter the results.
   		if (role != null) {
   			qs.appendWhere(new SearchCondition(RoleActorRoleMap.class, "role",
             "=", role));
   		}

   		// The same optional-filter rule applies here: with both arguments null, every role /
   		// ActorRole map on the holder is returned.
   		if (actor != null) {
   			if (role != null) { // Can only be AND if we had a role condition
   				qs.appendAnd();
   			}
   			qs.appendWhere(new SearchCondition(RoleActorRoleMap.class, "actorRole",
             "=", actor));
   		}
   		QueryResult qr = PersistenceHelper.manager.navigate(roleHolder, "theRoleActorRoleMap", qs, true);
   		if (logger.isTraceEnabled()) {
   			logger.trace("found " + qr.size() + " RoleActorRoleMap Objects");
   		}

   		if (logger.isTraceEnabled()) {
   			logger.trace("Exit findRoleActorRoleMap");
   		}
   		return qr;
   	}


   	/**
   	 * This method will query for the role / Role assignments associated
   	 * with a particular WTRoleHolder2.
   	 *
   	 * @param role associated Role object.
	 * @param secondRole associated Role object.
	 * @param roleHolder associated WTRoleHolder2 object.
   	 * @exception wt.util.WTException Generic Windchill exception.
   	 * @see RoleRoleLink
   	 * @see WTIndirectRoleHolder2
   	 */
   	@Override
   	public QueryResult findRoleRoleMap(Role role, Role secondRole, WTRoleHolder2 roleHolder )
      throws WTException {
   		if (logger.isTraceEnabled()) {
   			logger.trace("Enter findRoleRoleMap");
   		}
   		QuerySpec qs = new QuerySpec(RoleRoleMap.class, RoleRoleLink.class);

   		// The first role is always part of the condition. Only secondRole is optional.
   		qs.appendWhere(new SearchCondition(RoleRoleMap.class, "role",
   				"=", role));
   		if( secondRole != null ) {
   			qs.appendAnd();
   			qs.appendWhere(new SearchCondition(RoleRoleMap.class, "role", "=",
        secondRole));
   		}
   		QueryResult qr = PersistenceHelper.manager.navigate(roleHolder, "theRoleRoleMap", qs, true);
   		if (logger.isTraceEnabled()) {
   			logger.trace("found " + qr.size() + " RoleRoleMap Objects");
   		}

   		if (logger.isTraceEnabled()) {
   			logger.trace("Exit findRoleRoleMap");
   		}
   		return qr;
   	}

    /**
     * Method which returns references to the Team objects that reference this TeamTemplate.
     *
     * @param reference of the desired TeamTemplate.
     * @return references to the teams which use this TeamTemplate.
     * @see TeamTemplate
     */
    @Override
    public Vector whereUsed(TeamTemplateReference reference)
    throws WTException, TeamException {
        if (logger.isTraceEnabled()) {
            logger.trace("Enter whereUsed:" + reference.getName());
        }
        QueryResult qr = null;
        try
        {
            QuerySpec qs = new QuerySpec(Team.class);
            // Teams are matched on the template's object identifier, so the reference must resolve
            // to a persisted TeamTemplate.
            qs.appendWhere(new SearchCondition(Team.class, "templateReference.key",
                "=", PersistenceHelper.getObjectIdentifier( (TeamTemplate) reference.getObject())));
            qr = PersistenceServerHelper.manager.query(qs);
        }
        catch (WTException wtEx)
        {
            if (logger.isDebugEnabled())
			{
				// The cause is logged at debug level only and then rewrapped, so callers always
				// see a TeamException.
				logger.debug(wtEx.getLocalizedMessage(), wtEx);
			}
			throw new TeamException(wtEx);
		}
	    Vector v = new Vector();
	    while (qr.hasMoreElements()) {
            v.addElement(ObjectReference.newObjectReference((Persistable)qr.nextElement()));
        }
        if (logger.isTraceEnabled()) {
            logger.trace("Exit whereUsed:" + reference.getName());
        }
        return v;
    }

    
	/**
	 * This method resolves the life cycle roles of the given phase template
	 * for the LifeCycleManaged object.
	 *
	 * @param template the phase template whose roles are resolved.
	 * @param lcm the LifeCycleManaged object.
	 * @exception wt.util.WTException Generic PTC Exception
	 * @see LifeCycleManaged
	 * @see PhaseTemplate
	 *
	 */
	@Override
	public void addLCRoles(PhaseTemplate template, LifeCycleManaged lcm)
		throws TeamException, WTException {
		if (logger.isTraceEnabled()) {
			logger.trace("Enter addLCRoles");
		}

		// A single object is wrapped in one-element collections so that the batch resolveLCRoles
		// does the work.
		WTList lifeCycleManagedHolders = new WTArrayList(1);
		WTKeyedMap team2LifeCycleManaged = new WTKeyedHashMap(1);

		lifeCycleManagedHolders.add(lcm);
		// The map is keyed by the managed object and gives the phase template whose roles are
		// resolved for it.
		team2LifeCycleManaged.put(lcm, template);

		resolveLCRoles(lifeCycleManagedHolders, team2LifeCycleManaged);
		if (logger.isTraceEnabled()) {
			logger.trace("Exit addLCRoles");
		}
	}

	/**
	 * This overload and the similar ones below use the exchange container as the container
	 * context.
	 */
	@Override
	public TeamTemplateReference createTeamTemplate(String name, String description, String type, TeamCategory category, boolean isSiteTemplate) throws WTException {
		return createTeamTemplate(WTContainerHelper.service.getExchangeRef(), name, description, type, category, isSiteTemplate);
	}


	@Override
	public TeamTemplate getTeamTemplate(AdministrativeDomain domain, String name) throws WTException, TeamException {
		return getTeamTemplate(WTContainerHelper.service.getExchangeRef(), domain, name);
	}


	@Override
	public Team getTeam(AdministrativeDomain domain, String name) throws WTException, TeamException {
		if (logger.isTraceEnabled()) {
			logger.trace("Enter getTeam:" + name);
		}
		Team team = null;
		try {
			QuerySpec qs = new QuerySpec(Team.class);
			qs.appendWhere(DomainAdministeredHelper.getSearchCondition(domain));
			qs.appendAnd();
			qs.appendWhere(new SearchCondition(Team.class, "name", "=", name));
			QueryResult qr = PersistenceHelper.manager.find(qs);
			// Team names must be unique within a domain. Two or more matches raise message 10, and
			// no match returns null.
			if (qr.size() > 1) {
				Object[] args = { domain.getName(), name };
				throw new TeamException("wt.team.teamResource", "10", args);
			}
			if (qr.size() == 1) {
				team = (Team) qr.nextElement();
			}
		} catch (WTException wtEx) {
			if (logger.isDebugEnabled()) {
				logger.debug(wtEx.getLocalizedMessage(), wtEx);
			}
			throw new TeamException(wtEx);
		}
		if (logger.isTraceEnabled()) {
			logger.trace("Exit getTeam");
			if (team == null) {
				logger.trace("Not Found:" + name);
			} else {
				logger.trace("Found:" + team.getIdentity());
			}
		}
		return team;
	}

	@Override
	public Vector getTeams() throws WTException, TeamException {
		if (logger.isTraceEnabled()) {
			logger.trace("Enter getTeams()");
		}
		Vector v = new Vector();
		QuerySpec qs = new QuerySpec(Team.class);
		// Only enabled teams are returned, from every domain. No access filter is applied here.
		qs.appendSearchCondition(new SearchCondition(Team.class, "enabled", "TRUE"));
		v = teamQRtoTeamRefVector(PersistenceHelper.manager.find(qs));
		if (logger.isTraceEnabled()) {
			logger.trace("Exit getTeams()");
		}
		return v;
	}
	

	@Override
	public TeamDistributionList getTeamDistributionList(String name) throws WTException, TeamException {
		return getTeamDistributionList(WTContainerHelper.service.getExchangeRef(), name);
	}


	@Override
	public Vector findCandidateTeamDistributionLists() throws WTException, TeamException {
		return findCandidateTeamDistributionLists(WTContainerHelper.service.getExchangeRef());
	}


	@Override
	public Vector findCandidateTeamDistributionLists(AdminDomainRef domainRef) throws WTException, TeamException {
		return findCandidateTeamDistributionLists(WTContainerHelper.service.getExchangeRef(), domainRef);
	}


	@Override
	public TeamDistributionList getTeamDistributionList(AdministrativeDomain domain, String name) throws WTException, TeamException {
		return getTeamDistributionList(WTContainerHelper.service.getExchangeRef(), domain, name);
	}


	@Override
	public Vector getTeamTemplateNames() throws WTException {
		return getTeamTemplateNames(WTContainerHelper.service.getExchangeRef());
	}


	@Override
	public Vector findTeamTemplates() throws WTException {
		return findTeamTemplates(WTContainerHelper.service.getExchangeRef());
	}


	@Override
	public Team getTeam(TeamManaged teamManaged) throws WTException, TeamException {
		Team team = null;
		// Returns null when the object has no team reference.
		TeamReference ref = teamManaged.getTeamId();
		if (ref != null) {
			team = (Team) ref.getObject();
		}
		return team;
	}
	

	@Override
	public TeamManaged setTeamTemplate(TeamManaged teamManaged, String name, String domain)
			throws WTException, TeamException, WTPropertyVetoException {
		return setTeamTemplate(WTContainerHelper.service.getExchangeRef(), teamManaged, name, domain);
	}

	@Override
	public TeamManaged setTeam(TeamManaged teamManaged, String name, String domainName)
			throws WTException, TeamException, WTPropertyVetoException {
		Team team = null;
		// Surrounding whitespace is ignored in both names. A null name or domain name fails here
		// with a NullPointerException.
		name = name.trim();
		domainName = domainName.trim();
		team = getTeam(AdministrativeDomainHelper.manager.getDomain(domainName), name);
		// A team that is missing from the named domain raises message 34 rather than returning
		// null.
		if (team == null) {
			Object[] args = { name, domainName };
			throw new TeamException("wt.team.teamResource", "34", args);
		}

		return setTeam(teamManaged, team);
	}

	@Override
	public Vector getTeamTemplates() throws WTException, TeamException {
		return getTeamTemplates(WTContainerHelper.service.getExchangeRef());
	}
	

	/**
	 * The value lives in the current MethodContext, so it is scoped to this method invocation. A
	 * null key removes the entry instead of storing null.
	 */
	@Override
	public void setIgnoreDelete(Object key) throws WTException {
		if (key != null) {
			MethodContext.getContext().put(IGNORE_DELETE_KEY, key);
		} else {
			MethodContext.getContext().remove(IGNORE_DELETE_KEY);
		}
	}


	@Override
	public Vector findCandidateTeamTemplates(WTContainerRef containerRef)
			throws WTException, TeamException {
	       if (logger.isTraceEnabled()) {
	            logger.trace("Enter findCandidateTeamTemplates()");
	        }
	    	// A container is required. The resource message names the missing argument.
	    	if ( containerRef == null ){
	    		Object [] args = {"containerRef"};
	    		throw new TeamException("wt.team.teamResource", "11", args);
	    	}
	        Vector v = new Vector();
	        TeamTemplateCache tteam = TeamTemplateCache.getTeamTemplateCache();
	        // Both paths return only enabled templates. The query path hands container scoping to
	        // the lookup, while the cache path filters on enabled and READ access itself.
	        if (tteam == null || ENABLED_ONLY) {
	            QuerySpec qs = new QuerySpec(TeamTemplate .class) ;
	            qs.appendSearchCondition(new SearchCondition(TeamTemplate .class, "enabled", "TRUE"));
	            LookupSpec ls = new LookupSpec( qs , containerRef );
	            try{
	                   // Collect matches from every container the lookup reaches, not just the
	                   // first one that has any.
	                   ls.setFirstMatchOnly( false ) ; 
	                   ls.setFilterOverrides(true);
	            }catch ( wt.util.WTPropertyVetoException wvEx){
	                if (logger.isDebugEnabled()){
	                	logger.debug(wvEx.getLocalizedMessage(), wvEx);
	                }
	                throw new WTException(wvEx);
	            }
	            v = teamTemplateQRtoTeamTemplateRefVector(WTContainerHelper.service.lookup(ls));
	        } else {// Read from cache
	                
	            // Cached entries are filtered here because the cache may contain disabled
	            // templates and templates the user cannot read.
	            for (Enumeration e = tteam.getEntries(containerRef);
	                 e.hasMoreElements(); ) {
	            	TeamTemplate tt = (TeamTemplate) e.nextElement();
	                if (tt.isEnabled() && AccessControlHelper.manager.hasAccess(tt,
	                        AccessPermission.READ) ) {
	                    v.addElement(TeamTemplateReference.newTeamTemplateReference(tt));
	                }
	            }            
	        }

	        if (logger.isTraceEnabled())
	        {
	            logger.trace("Exit findCandidateTeamTemplates()");
	        }
	        return v;
	}

}
