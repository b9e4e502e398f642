package wt.team;

import java.io.Serializable;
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
import wt.enterprise.RevisionControlled;
import wt.events.summary.ModifyTeamSummaryEvent;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectReference;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
import wt.fc.cache.ReferenceCache;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTList;
import wt.fc.collections.WTSet;
import wt.identity.IdentityFactory;
import wt.inf.container.ExchangeContainer;
import wt.inf.container.LookupSpec;
import wt.inf.container.OrgContainer;
import wt.inf.container.WTContained;
import wt.inf.container.WTContainer;
import wt.inf.container.WTContainerHelper;
import wt.inf.container.WTContainerRef;
import wt.inf.library.WTLibrary;
import wt.inf.sharing.DataSharingHelper;
import wt.inf.team.ContainerTeam;
import wt.lifecycle.LifeCycleException;
import wt.lifecycle.LifeCycleHelper;
import wt.lifecycle.LifeCycleManaged;
import wt.locks.LockHelper;
import wt.locks.Lockable;
import wt.log4j.LogR;
import wt.method.MethodContext;
import wt.org.OrganizationServicesHelper;
import wt.org.WTPrincipal;
import wt.org.WTPrincipalReference;
import wt.pdmlink.PDMLinkProduct;
import wt.pom.Transaction;
import wt.project.Role;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.sandbox.SandboxHelper;
import wt.services.StandardManager;
import wt.session.SessionContext;
import wt.session.SessionHelper;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.util.WTPropertyVetoException;
import wt.vc.Versionable;
import wt.vc.wip.CheckoutInfo;
import wt.vc.wip.WorkInProgressState;
import wt.workflow.work.WorkflowHelper;

/**
 * Standard implementation of TeamServiceSvr.
 *
 **/
public class StandardTeamService extends StandardManager
    implements TeamServiceSvr, TeamService, Serializable
{
    /**
     * Static logger object, used for logging
     */
    private static final Logger logger = LogR.getLogger("wt.team");
    /**
     * When true, the team template cache lookups are skipped and templates always come from the
     * container lookup queries.
     */
    private static final boolean ENABLED_ONLY;

    /**
     * Perform the initial creation of teams for multiple TeamFoci
     * 
     * @param focusTeamFoci      A list of team foci objects to associate to the
     *                           newly created team objects
     * @param teamNames          A list of team names. This is optional.
     * @param team               The role holder the new teams are created from
     * @return A list of new teams
     * @exception WTException
     */
    public WTList createTeams (WTList focusTeamFoci, List teamNames, WTRoleHolder2 team ) throws WTException {
    	// Builds every team and its role principal maps in memory first, so both sets can be
    	// stored together in one transaction below.
    	Iterator iterator = focusTeamFoci.persistableIterator();
    	WTList teams=new WTArrayList(focusTeamFoci.size());
        WTHashSet rppSet=new WTHashSet();
        String name=null;
        Team t=null;
    	int i=0;
    	while (iterator.hasNext()) {
            Persistable focusTeamFoci1 = (Persistable)iterator.next();
    		
    		// Names are matched to foci by position, so a non-null teamNames needs at least as
    		// many entries as focusTeamFoci or get(i) throws. When teamNames is null, every team
    		// is created with a null name.
    		if(teamNames!=null) name=(String)teamNames.get(i);
    		i++;
    		t=createTeam(team,name,focusTeamFoci1,false);

        	Map rolePrincipalMap = resolveAllTeamMembers(team, t, focusTeamFoci1, null);
    		t.setRolePrincipalMap(rolePrincipalMap);
            // Maps for all teams collect in the shared rppSet and are stored in one call after the
            // teams.
            t = (Team)createRolePrincipalMaps(rppSet,t,rolePrincipalMap);
            teams.add(t);
    	}
    	// Teams are stored before their role principal maps. Clearing trxn after commit tells the
    	// finally block not to roll back; any failure in either store undoes both.
    	Transaction trxn = new Transaction();
        // The stores run as the administrator. The caller's principal is restored in finally
        // whether or not the commit succeeds.
        WTPrincipal principal = SessionContext.setEffectivePrincipal(SessionHelper.manager.getAdministrator());
    	try
    	{
    		trxn.start();
            PersistenceHelper.manager.store(teams);
            PersistenceHelper.manager.store(rppSet);
    		trxn.commit();
    		trxn = null;
    	}finally
        {
            SessionContext.setEffectivePrincipal(principal);
            if(trxn != null)
            		trxn.rollback();
        }
        if (logger.isTraceEnabled()) {
            logger.trace("Entering createTeam(WTKeyedHashMap, " + "WTKeyedHashMap, " + "WTCollection)");
        }

        return teams;
    }

     /**
      * Updates the reference cache for the added and removed teams
      * @throws WTException
      */
    public void updateCache(WTRoleHolder2 addedTeam, WTRoleHolder2 removedTeam) throws WTException{
    	Transaction trxn = new Transaction();
    	try
    	{
    		trxn.start();
    		ReferenceCache.getInstance().update(addedTeam,removedTeam);
    		trxn.commit();
    		trxn = null;
    	}finally
        {
            if(trxn != null)
            		trxn.commit();
        }
    }

    /**
     * The business logic to augment the Life Cycle Managed state Role(s) for
     * the Teams APIs
     * 
     * @param lcmObj       The Object whose state role is to be augmented
     * @param teamRef      A reference of the team
     * @throws             LifeCycleException
     * @exception          WTException
     */
    public void augmentRoles(LifeCycleManaged lcmObj, TeamReference teamRef) throws WTException,LifeCycleException {
    	// Roles are augmented on the object before the workflow dynamic update runs for the team.
    	LifeCycleHelper.service.augmentRoles(lcmObj);
    	WorkflowHelper.service.doDynamicUpdate(teamRef);
    }

    /**
     * The business logic to augment the Life Cycle Managed state Role(s) for
     * the Teams APIs
     * 
     * @param lcmObjectMap       The Object  reference and  team ref map
     * @throws             LifeCycleException
     * @exception          WTException
     */
	public WTCollection augmentRoles(HashMap<LifeCycleManaged, TeamReference> lcmObjectMap) throws  WTException,	LifeCycleException {	   
		WTCollection lcmObjectList = new WTArrayList(1);
		WTCollection teamRefList = new WTArrayList(1);
		if (logger.isTraceEnabled()) {
			logger.trace("Entering augmentRoles(HashMap<LifeCycleManaged, TeamReference> lcmObjectMap)"); 
			}
		Set lcmObjectSet = lcmObjectMap.keySet();
		if (logger.isTraceEnabled()) {
			LifeCycleManaged lcmObj = null;		
			for (Iterator iter = lcmObjectSet.iterator(); iter.hasNext();) {
				lcmObj = (LifeCycleManaged)iter.next();
				TeamReference teamRef= (TeamReference)lcmObjectMap.get(lcmObj);
				if (lcmObj != null) {
					logger.trace("lcmObj ::" + lcmObj);
				} else {
					logger.trace("lcmObj object value is null ::");
				}

				if (teamRef != null) {
					logger.trace("teamRef ::" + teamRef);
				} else {
					logger.trace("teamRef object value is null ::");
				}
			}
		}
		LifeCycleManaged lcm=null;
		WTCollection returnObjList = new WTArrayList(1);
		// The lifecycle service may return either references or objects. References are refreshed
		// from the database before they are matched against the map keys.
		Collection coll = LifeCycleHelper.service.augmentRoles(
				lcmObjectSet);
		for (Iterator iter = coll.iterator(); iter.hasNext();) {

			Object item = iter.next();

			if (item instanceof ObjectReference) {
				ObjectReference objRef = (ObjectReference) item;
				ObjectIdentifier objId = (ObjectIdentifier)objRef.getKey();
				lcm=(LifeCycleManaged)PersistenceHelper.manager.refresh(objId);
			} else if (item instanceof LifeCycleManaged) {				
				lcm = (LifeCycleManaged) item;
			}
			// Objects returned by the lifecycle service that are not keys of the map are skipped.
			// They get no workflow update and are not part of the result.
			if(!lcmObjectMap.containsKey(lcm)){
				logger.trace("lcmObjectMap does not contain ::" + lcm);
				continue;
			}
			if (logger.isTraceEnabled()) {
				if (lcm != null) {
					logger.trace("object from collection::" + lcm);
				} else {
					logger.trace("collection object value is null ::");
				}
			}
			
			TeamReference teamRefTemp = (TeamReference) lcmObjectMap.get(lcm);
	
			if (logger.isTraceEnabled()) {
				if (teamRefTemp != null) {
					logger.trace("team reference from collection::" + teamRefTemp);
				} else {
					logger.trace("team reference collection object value is null ::");
				}
			}
			// Each team reference is rewrapped in a new TeamReference before it is queued for the
			// workflow update.
			TeamReference teamRef = TeamReference
					.newTeamReference(teamRefTemp);
			teamRefList.add(teamRef);
			returnObjList.add(lcm);	
			

		}
               
		// Workflow dynamic updates run only after every returned object has been matched, in the
		// same order as the returned objects.
		for (Iterator iter = teamRefList.iterator(); iter.hasNext();) {
			TeamReference teamRef = (TeamReference) iter.next();
			WorkflowHelper.service.doDynamicUpdate(teamRef);
		}
		if (logger.isTraceEnabled()) {
			logger.trace("Exit augmentRoles(HashMap<LifeCycleManaged, TeamReference> lcmObjectMap)");
		}
		// Holds only objects that were both returned by the lifecycle service and present as keys
		// of the map.
		return returnObjList;
	}
		


    /**
     * Get the team for a name
     * 
     * @param teamName       Name of the team
     * @return               The requested team
     * @exception WTException
     */
    public Team getTeam (String teamName) throws WTException {
        Team team = null;

        if(logger.isTraceEnabled()) logger.trace("Entering getTeam: " + teamName);
        QuerySpec qs = new QuerySpec();
        // Selecting Team as a result column makes each row an Object[] with the team at index 0.
        qs.appendClassList(Team.class,true);
        qs.appendSearchCondition(new SearchCondition(Team.class,
                                   "name","=",teamName));
        QueryResult qr = PersistenceHelper.manager.find(qs);
        // Only the first row is used. If several teams share the name, whichever the query returns
        // first wins; with no match the result is null.
        if (qr.hasMoreElements()) {
            Object[] obj = (Object[]) qr.nextElement();
            team = (Team) obj[0];
        }
        if (logger.isTraceEnabled()) {
            logger.trace("Exiting getTeam, found team: " + team);
        }

        return team;
    }
    
    
    public TeamTemplate getEnabledTeamTemplate( WTContainerRef containerRef,String templateName ) throws WTException, TeamException {
    	if(logger.isTraceEnabled())
    		logger.trace("Enter getTeamTemplate:"+templateName);  
    	
    	TeamTemplate teamTemplate = null;
        // A null container is rejected before any cache or database lookup.
        if (containerRef == null) {
            Object[] msgParams = new Object[] {"containerRef"};
            throw new TeamException("wt.team.teamResource",
                                    "11",
                                    msgParams);
        }
        
        
        TeamTemplateCache teamTemplateCache = TeamTemplateCache.getTeamTemplateCache();
        if ((teamTemplateCache != null) && (!ENABLED_ONLY)) {

            WTContainerRef contRef = containerRef;

            // walk up the hierarchy from specified container
            WTContainerRef lastContainerRef = null;

            // Walks from the given container up through its parents, so a template in a nearer
            // container wins over one of the same name further up.
            while (contRef != null) {
                lastContainerRef = contRef;
                if(logger.isTraceEnabled())
                	logger.trace("From Cache searching for "+templateName+" from containerRef:"+contRef);
                TeamTemplateReference teamTemplateReference = teamTemplateCache.getTeamTemplateReference( contRef,templateName);
                // The reader needs READ access to the cached template, and it must be enabled. A
                // disabled or unreadable match does not end the search; it goes on in the parent
                // container.
                if(teamTemplateReference!=null && AccessControlHelper.manager.hasAccess(teamTemplateReference.getObject(), AccessPermission.READ)){
                	teamTemplate = teamTemplateCache.getTeamTemplate(teamTemplateReference);
                    if (teamTemplate != null) {
                    	if (teamTemplate.isEnabled()){
                            return teamTemplate;
                        }
                    	else{
                    		teamTemplate = null;
                    	}	
                    }
                }
                
               // The walk ends when there is no parent or the parent equals the current container,
               // which marks the root.
               contRef = contRef.getParentRef();

                // if we come back to the same one in search,
                // we need to quit as this is the root...
                if(lastContainerRef.equals(contRef)){
                    break;
                }
            }
        }

        MethodContext mc = MethodContext.getContext();
        TeamTemplate templateInMC = null;
        // Templates found by the query are kept in the method context under the container and
        // name. A repeat call within the same method context returns that instance without
        // querying again or refreshing.
        Object object = mc.get(getKey(containerRef, templateName));

        if (object != null) {
            if(logger.isTraceEnabled())
            	logger.trace("===> TeamTemplate found in method context " + templateName);  
            templateInMC = (TeamTemplate) object;
            return templateInMC;
        }
        if(logger.isTraceEnabled())
        	logger.trace("===> getTeamTemplate not found in method context.  Querying db " + templateName);
        // look for TeamTemplate in container
        QuerySpec qs = new QuerySpec(TeamTemplate.class);
        // Only enabled templates with exactly this name are matched.
        qs.appendWhere(new SearchCondition(TeamTemplate.class, 
                                           "name", 
                                           "=", 
                                           templateName));
        qs.appendAnd();
        qs.appendWhere(new SearchCondition(TeamTemplate.class, 
                                           "enabled", 
                                           "TRUE"));
        
        LookupSpec lookupSpec = new LookupSpec(qs,containerRef);
        try {
            // Collects every match across the container lookup rather than stopping at the first,
            // so that duplicates can be detected below.
            lookupSpec.setFirstMatchOnly(false);
            lookupSpec.setFilterOverrides(true);    
        } catch (wt.util.WTPropertyVetoException wve ) {
            if (logger.isDebugEnabled()) {
                logger.debug(wve.getLocalizedMessage(), wve);
            }
            throw new WTException(wve);
        }
 
        QueryResult qr_obj = WTContainerHelper.service.lookup(lookupSpec);
        if(logger.isTraceEnabled())
        	logger.trace("Found "+qr_obj.size()+" TeamTemplate Objects by name "+templateName);

        // More than one enabled template with this name is an error, and its message lists the
        // identities of all matches.
        if(qr_obj.size() > 1){
        	String teamTemplateNames = getStringOfTeamTemplateIdentities(qr_obj);
        	Object [] teamtemlateInfo = new Object[1];
        	teamtemlateInfo[0]=teamTemplateNames;
        	throw new WTException( "wt.team.teamResource", "31", teamtemlateInfo);
        }else if (qr_obj.size() == 1) {
            teamTemplate = (TeamTemplate)qr_obj.nextElement();
        }
        
        if(logger.isTraceEnabled())
        {	logger.trace("Exit getTeamTemplate");
            
        	if(teamTemplate == null)
                logger.trace("Not Found:"+templateName);
             else
                logger.trace("Found:"+teamTemplate.getIdentity());
        }
        // A miss is not stored in the method context, so every later call with the same name
        // queries the database again.
        if (teamTemplate == null) {
            return teamTemplate;
        }
        // The template is stored in the method context before the refresh, so the caller gets the
        // refreshed copy while the context keeps the queried one.
        mc.put(getKey(containerRef, templateName), teamTemplate);

        if (teamTemplate != null) {
        	teamTemplate = (TeamTemplate) PersistenceHelper.manager.refresh(teamTemplate);
        }

        return  teamTemplate;
    }
                        

	/**
	 * Find TeamTemplates for the specified container
	 * @param containerRef 
	 * @param overrideVisibility true if all objects are required; false if filter is to be used
	 * @return Vector of TeamTemplateReferences found
	 * @exception WTException
	 */
	public Vector findTeamTemplates ( WTContainerRef containerRef, boolean overrideVisibility ) throws WTException {
		if(logger.isTraceEnabled())
			logger.trace("Enter findTeamTemplates()");  

	    Vector teamTemplateRefs = new Vector();
	    
	    TeamTemplateCache teamTemplateCache = null;
        if ((teamTemplateCache != null) && (!ENABLED_ONLY)) {
            if (logger.isTraceEnabled()) {
                logger.trace( "Pulling the list from the cache");
            }
            Enumeration teamTemplates = teamTemplateCache.getEntries(containerRef);
            while (teamTemplates.hasMoreElements()) {
                TeamTemplate teamTemplate = (TeamTemplate) teamTemplates.nextElement(); 
				if (AccessControlHelper.manager.hasAccess(teamTemplate, AccessPermission.READ)){
					TeamTemplateReference ttRef = TeamTemplateReference.newTeamTemplateReference(teamTemplate);
					teamTemplateRefs.addElement(ttRef);
				}
            }        
        } else {
            if (logger.isTraceEnabled()) {
                logger.trace( "NOT pulling the list from the cache");
            }
            QuerySpec   querySpec = new QuerySpec(TeamTemplate.class);
            LookupSpec lookupSpec = new LookupSpec(querySpec, containerRef);
        
            try {
                // When overrideVisibility is true, the lookup returns all templates and ignores
                // the visibility filter.
                lookupSpec.setOverrideFilterableVisibility(overrideVisibility);
            } catch (wt.util.WTPropertyVetoException wve ) {
                if (logger.isDebugEnabled()) {
                    logger.debug(wve.getLocalizedMessage(), wve);
                }
                throw new WTException(wve);
            }
        
            // look for TeamTemplate References in a container
            QueryResult qr_obj = WTContainerHelper.service.lookup(lookupSpec);
        
            teamTemplateRefs = teamTemplateQRtoTeamTemplateRefVector( qr_obj );
        }
        
        if(logger.isTraceEnabled())
        	logger.trace("Exit findTeamTemplates()");  

        return teamTemplateRefs;
    }

    /**
     * Find TeamTemplates for a specified container
     * @param containerRef 
     * @param overrideVisibility true if all objects are required; false if filter is to be used
     * @return Vector of TeamTemplateReferences found for a specified container
     * @exception WTException
     * @exception TeamException
     */
    public Vector getTeamTemplates ( WTContainerRef containerRef, boolean overrideVisibility ) throws WTException, TeamException {
        if(logger.isTraceEnabled())
            logger.trace("Enter getTeamTemplates()");  

        if (containerRef == null) {
            Object[] msgParams = new Object[] {"containerRef"};
            throw new TeamException("wt.team.teamResource",
                                    "11",
                                    msgParams);
        }
        
        Vector teamTemplateRefs = new Vector();

        TeamTemplateCache teamTemplateCache = TeamTemplateCache.getTeamTemplateCache();
        // In the cache branch overrideVisibility has no effect; templates are filtered only by the
        // reader's READ access.
        if ((teamTemplateCache != null) && (!ENABLED_ONLY)) {
            Enumeration teamTemplates = teamTemplateCache.getEntries(containerRef);
            while (teamTemplates.hasMoreElements()) {
                TeamTemplate teamTemplate = (TeamTemplate) teamTemplates.nextElement(); 
                if (AccessControlHelper.manager.hasAccess(teamTemplate, AccessPermission.READ)){
                    TeamTemplateReference ttRef = TeamTemplateReference.newTeamTemplateReference(teamTemplate);
                    teamTemplateRefs.addElement(ttRef);
                }
            }        
        } else {
            QuerySpec   querySpec = new QuerySpec(TeamTemplate.class);
            LookupSpec lookupSpec = new LookupSpec(querySpec, containerRef);
        
            try {
                lookupSpec.setOverrideFilterableVisibility(overrideVisibility);
            } catch (wt.util.WTPropertyVetoException wve ) {
                if (logger.isDebugEnabled()) {
                    logger.debug(wve.getLocalizedMessage(), wve);
                }
                throw new WTException(wve);
            }
        
            // look for TeamTemplate References in a container
            QueryResult qr_obj = WTContainerHelper.service.lookup(lookupSpec);
        
            teamTemplateRefs = teamTemplateQRtoTeamTemplateRefVector( qr_obj );
        }
        
        if(logger.isTraceEnabled())
            logger.trace("Exit getTeamTemplates()");  

        return teamTemplateRefs;
    }
    
	public void addRolePrincipalMap(HashMap rolePrincipalMappings,WTRoleHolder2 roleHolder) throws WTException{
		if (logger.isTraceEnabled())
			logger.trace("Enter addRolePrincipalMap: for rolePrincipalMappings (HashMap)");

		// A null or empty mapping returns before the access check, so nothing is verified or
		// changed.
		if (rolePrincipalMappings == null || rolePrincipalMappings.isEmpty()) {
			if (logger.isTraceEnabled())
				logger
						.trace("Exit addRolePrincipalMap==> zero enteries in rolePrincipalMappings(HashMap)");
			return;
		}

		// MODIFY access on the role holder is required. A denial is first recorded as an access
		// event and then thrown with the same message parameters.
		if (!AccessControlHelper.manager.hasAccess(roleHolder,
			AccessPermission.MODIFY)) {
			Object[] params = { IdentityFactory
				.getDisplayIdentity(roleHolder) };
			AccessControlHelper.manager.emitAccessEvent(
				"NOT_AUTHORIZED", roleHolder,
				AccessPermission.MODIFY, new WTMessage(
					"wt.team.teamResource",
					"3", params));
			throw new WTException("wt.team.teamResource",
				"3", params);
		}
		WTCollection newRolePrincipalMaps = null;

		Transaction trxn = null;
		try {

			// All deletes, stores, the team update and event dispatches share this transaction.
			// Any exception leaves trxn set, and finally rolls everything back.
			trxn = new Transaction();
			trxn.start();
			RolePrincipalMap roleMapping = null;
			WTArrayList rolePrincipalMapsToStore = new WTArrayList();
			Iterator iter = rolePrincipalMappings.keySet().iterator();
			QueryResult qr = null;
			WTPrincipal participant = null;
			WTSet existingRPMsToDel = new WTHashSet();
			boolean logging = logger.isTraceEnabled();
			while (iter.hasNext()) {

				Role role = (Role) iter.next();
				qr = TeamHelper.service.findRolePrincipalMap(role, null,
						roleHolder);

				// role maps without a participant are replaced by the new ones
				RolePrincipalMap roleMap = null;
				while (qr.hasMoreElements()) {
					roleMap = (RolePrincipalMap) qr.nextElement();
					if (roleMap.getPrincipalParticipant() == null){
						existingRPMsToDel.add(roleMap);
				}
				}

				// Values must be HashSets of principals or null. A null set stores one map for the
				// role with no participant.
				HashSet roleParticipants = (HashSet) rolePrincipalMappings
					.get(role);
				if (roleParticipants != null) {
					for (Iterator iterator = roleParticipants.iterator(); iterator
						.hasNext();) {
						participant = (WTPrincipal) iterator.next();
						roleMapping = RolePrincipalMap.newRolePrincipalMap();
						roleMapping.setRole(role);
						if (participant != null) {
							// A principal that is not persistent is inflated first, so the map
							// references a stored principal.
							if (!PersistenceHelper.isPersistent(participant)) {
								participant = (WTPrincipal) OrganizationServicesHelper.manager
									.inflate(participant);
							}
							roleMapping
								.setPrincipalParticipant(WTPrincipalReference
									.newWTPrincipalReference(participant));
						}
						if (logging)
							logger
								.trace("addRolePrincipalMap()==> Adding :  "
									+ role.getDisplay()
									+ " "
									+ (participant == null ? " "
										: participant.getName()));
						roleMapping.setWTRoleHolder2(roleHolder);
						rolePrincipalMapsToStore.add(roleMapping);
					}
				} else {
					// A role with no participant set still gets a map, with only the role and role
					// holder set.
					roleMapping = RolePrincipalMap.newRolePrincipalMap();
					roleMapping.setRole(role);
					roleMapping.setWTRoleHolder2(roleHolder);
					if (logging)
						logger.trace("addRolePrincipalMap()==> Adding :  "
							+ role.getDisplay());
					rolePrincipalMapsToStore.add(roleMapping);
				}

			}

			// Existing maps without a participant are deleted before the new maps are stored.
			// Existing maps that have a participant are kept.
			if (existingRPMsToDel.size() > 0){
				PersistenceHelper.manager
					.delete(existingRPMsToDel);
            }

			// Store the new RolePrincipalMap objects
			newRolePrincipalMaps = PersistenceHelper.manager
				.store((WTCollection) rolePrincipalMapsToStore);
			Iterator rppIter = newRolePrincipalMaps.persistableIterator();

			// Refreshing, locking and updating the team run as the administrator. The caller's
			// principal is restored in finally even when these steps fail.
			WTPrincipal adminPrincipal = SessionHelper.manager
				.getAdministrator();
			WTPrincipal originalPrincipal = SessionContext
				.setEffectivePrincipal(adminPrincipal);
			try {
				// The team is locked once and updated only if at least one new map has a
				// participant. Maps without participants leave the team row untouched.
				if (roleHolder instanceof Team) {
					Team updatingTeam = (Team) PersistenceHelper.manager
						.refresh(roleHolder);
					Vector requiredPermissions = new Vector(2);
					requiredPermissions.add(AccessPermission.READ);
					boolean lockedTeam = false;
					while (rppIter.hasNext()) {
						RolePrincipalMap rpMap = (RolePrincipalMap) rppIter
							.next();
						if (rpMap.getPrincipalParticipant() != null) {
							if (!lockedTeam) {
								PersistenceServerHelper.manager.lock(
									updatingTeam,true);
								lockedTeam = true;
							}
						}
					}
					if (lockedTeam) {
						PersistenceServerHelper.manager.update(updatingTeam);
					}
				}
			} catch (WTException ex) {
				if (logger.isDebugEnabled()) {
					logger.debug(ex.getLocalizedMessage(), ex);
				}
				throw new TeamException(ex);
			} finally {
				SessionContext.setEffectivePrincipal(originalPrincipal);
			}
			ModifyTeamSummaryEvent summaryEvent = ModifyTeamSummaryEvent.getSummaryEvent();
			rppIter = newRolePrincipalMaps.persistableIterator();
			while (rppIter.hasNext()) {
				RolePrincipalMap rpMap = (RolePrincipalMap) rppIter.next();
				Role roleObj;

				roleObj = rpMap.getRole();
				// Container teams and team templates also get their read-only copies updated.
				// Container teams and plain teams contribute an ADD_PARTICIPANT entry to the
				// summary event.
				if (roleHolder instanceof ContainerTeam) {
					updateReadOnlyContainerTeam((ContainerTeam) roleHolder,
						rpMap, null, true);
					summaryEvent.contribute((ContainerTeam)roleHolder,rpMap,"ADD_PARTICIPANT");
				} else if (roleHolder instanceof TeamTemplate) {
					updateReadOnlyTeamTemplate((TeamTemplate) roleHolder, rpMap, roleObj,
						true);
				} else if (roleHolder instanceof Team) {
                    summaryEvent.contribute((Team)roleHolder,rpMap,"ADD_PARTICIPANT");
                }
				// The vetoable ADD_ROLE event is sent for every new map except on container teams,
				// exchange containers and org containers. An exception from a listener rolls back
				// the whole call.
				if ((!(roleHolder instanceof ContainerTeam))
					&& (!(roleHolder instanceof ExchangeContainer))
					&& (!(roleHolder instanceof OrgContainer))) {
					TeamServiceEvent teamEvent = new TeamServiceEvent(
						"ADD_ROLE", rpMap);
					getManagerService().dispatchVetoableEvent(teamEvent, teamEvent
						.getEventKey());
				}
			}
			trxn.commit();
			trxn = null;

		} catch (WTPropertyVetoException e) {
			if (logger.isDebugEnabled()) {
				logger.debug(e.getLocalizedMessage(),e);
			}
			throw new WTException(e);
		} finally {
			if (trxn != null) {
				trxn.rollback();
			}
		}
		if (logger.isTraceEnabled())
			logger
				.trace("Exit addRolePrincipalMap for rolePrincipalMappings(HashMap)");
	}



	public int resetMultipleTeam (HashMap map) throws WTException {
    	TeamTemplateReference teamTemplateRef = null;
    	ArrayList arraylist = null;
    	int successCount =0;
    	// Expects the keys "TeamTemplateRef" and "SelectedObjects". A missing "SelectedObjects"
    	// list throws before any object is processed.
    	teamTemplateRef = (TeamTemplateReference)map.get("TeamTemplateRef");
    	arraylist = (ArrayList)map.get("SelectedObjects");
    		int size=arraylist.size();
    		for(int i=0;i<size ;i++ ){
    			// Each object is checked and reteamed on its own. A WTException for one object is
    			// logged at debug level and skips only that object.
    			try{
    		    	Persistable persistable = (Persistable)arraylist.get(i);
    		    	TeamManaged  teammanged = null;
    		    	// A non-TeamManaged object surfaces as a WTException, so it is counted as a
    		    	// failure instead of ending the loop.
    		    	try{
    		    		teammanged = (TeamManaged)persistable;
    		    	} catch(Exception e){
    					if (logger.isDebugEnabled()) {
    						logger.debug(e.getLocalizedMessage(), e);
    					}
    					throw new WTException("Unable to reset the Team for " + persistable.getIdentity() + " as it is not TeamManaged.");
    		    	}
    		    	// Objects on a basic lifecycle are refused.
    		    	if (persistable instanceof LifeCycleManaged){
	            		LifeCycleManaged lcm = (LifeCycleManaged) persistable;
	            		if(lcm != null && lcm.isLifeCycleBasic()){
	            			throw new WTException("Unable to reset the Team for " + persistable.getIdentity() + " as it is using Basic Lifecycle." );
	            		}
    		    	}
    		    	// Revision-controlled objects that are locked, checked out or a working copy
    		    	// are refused.
    		    	if(persistable instanceof RevisionControlled){
        				Versionable v  = (Versionable)persistable;
        				v.getIterationInfo();
        				CheckoutInfo checkoutInfo = ((RevisionControlled)persistable).getCheckoutInfo();
        				if((LockHelper.isLocked((Lockable)persistable)) || (checkoutInfo.getState() == WorkInProgressState.CHECKED_OUT) || (checkoutInfo.getState() == WorkInProgressState.WORKING)){
        					throw new WTException("Unable to reset the Team for " + persistable.getIdentity() + " as it is checked out.");
        				}
    		    	}
    		        WTContainer container  = null ;
    		    	// Objects that are not contained have a null container, so the next check
    		    	// refuses them.
    		    	if(persistable instanceof WTContained){
	            		container = ((WTContained)persistable).getContainer();
    		    	}
	            	// Only objects in a PDMLinkProduct or a WTLibrary can be reteamed.
	            	if(!(container instanceof PDMLinkProduct || container instanceof WTLibrary)){
	            		throw new WTException("Unable to reset the Team for " + persistable.getIdentity() + " as it is not PDMLink Object." );
	            	}
    		    	// check whether it is PDM Checked-Out/Shared to a folder
    		    	if(SandboxHelper.isCheckedOutToSandbox(persistable) && DataSharingHelper.service.isSharedTo(persistable,container.getContainerReference())){
	            		throw new WTException("Unable to reset the Team for " + persistable.getIdentity() + " as it is PDM Checked-Out/Shared." );
    		    	}
    		    	// Only WTExceptions are caught, so any other exception from the checks or
    		    	// reteam stops the whole batch.
    		    	reteam(teammanged,teamTemplateRef);
    		    	successCount++;
    			} catch (WTException e){
					if (logger.isDebugEnabled()) {
						logger.debug(e.getLocalizedMessage(), e);
					}
    			}
    		}
		// Counts only objects that passed every check and were reteamed; refused objects are left
		// out of the count without being reported to the caller.
		return successCount;

	}
}
