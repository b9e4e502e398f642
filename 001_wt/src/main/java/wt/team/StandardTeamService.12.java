package wt.team;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Vector;

import org.apache.log4j.Logger;

import wt.access.AccessControlHelper;
import wt.access.AccessPermission;
import wt.admin.AdminDomainRef;
import wt.admin.AdministrativeDomain;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectReference;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
import wt.fc.batch.DeleteBatchSpec;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTSet;
import wt.folder.FolderHelper;
import wt.inf.container.WTContainer;
import wt.inf.container.WTContainerRef;
import wt.inf.team.ContainerTeam;
import wt.inf.team.ContainerTeamHelper;
import wt.inf.team.ContainerTeamManaged;
import wt.inf.team.ContainerTeamReference;
import wt.lifecycle.LifeCycleHelper;
import wt.lifecycle.LifeCycleManaged;
import wt.lifecycle.PhaseTemplate;
import wt.log4j.LogR;
import wt.method.MethodContext;
import wt.org.OrganizationServicesHelper;
import wt.org.WTGroup;
import wt.org.WTPrincipal;
import wt.org.WTPrincipalReference;
import wt.org.WTUser;
import wt.pom.Transaction;
import wt.project.Role;
import wt.projmgmt.admin.Project2;
import wt.query.ArrayExpression;
import wt.query.ClassAttribute;
import wt.query.ClassTableExpression;
import wt.query.QueryException;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.services.StandardManager;
import wt.session.SessionHelper;
import wt.session.SessionServerHelper;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.util.WTPropertyVetoException;
import wt.workflow.WfException;
import wt.workflow.engine.WfProcess;
import wt.workflow.engine.WfState;
import wt.workflow.work.WorkflowHelper;

public class StandardTeamService  extends  StandardManager implements TeamServiceSvr, TeamService, Serializable {
	private static final boolean ADD_ENTIRE_CONTAINER_TEAM;
	private static final boolean RERESOLVE_CONTAINER_TEAM;
	private static final boolean SETUP_PARTICIPANTS_SHOW_GUEST_ROLE;
	
	private static final Logger logger = LogR.getLogger("wt.team"); 

	/**
	 * For a LifeCycleManaged object in a Project2, adds the container team members of the
	 * phase template's roles and/or their target roles to the map.
	 * Returns true when the roles were resolved here.
	 *  
	 * @throws WTException 
	 */
	private boolean resolvePhaseRolesToObjectsTeam(Map newRolePrincipalMaps,  Persistable persistable, PhaseTemplate phaseTemplate, boolean essentialUser, HashSet essential, boolean monitorUser, WTContainer wtContainer ) throws WTException {
		boolean rc = false;
		// When the whole container team is added, phase roles are not resolved here and false is
		// returned.
		if (ADD_ENTIRE_CONTAINER_TEAM) return rc;
		if ( wtContainer instanceof Project2) {
			if (persistable instanceof LifeCycleManaged) {
				
				String _run = (String) MethodContext.getContext().get("RESOLVE_CONT_TEAM");
				String _event = (String) MethodContext.getContext().get("AUGMENT_LC_ROLES_EVENT");
				// If either flag is set in the method context, resolution is skipped and false is
				// returned. The roles are then left to whichever path set the flag.
				if ((_run != null) ||(_event != null)) {
					return rc;
				}
				
				Project2 project =(Project2)wtContainer;
				ContainerTeam containerTeam = ContainerTeamHelper.service.getContainerTeam(project,true);
				Enumeration enumRole = phaseTemplate.getRoles();
				HashSet templateRoles = new HashSet();
				while (enumRole.hasMoreElements()){
					Role role = (Role)enumRole.nextElement();
					templateRoles.add(role);
				}
				
				HashSet targtetRoles = getTargetRoles(templateRoles,phaseTemplate);
					// An essential user gets the container members of every template role and of
					// every role those roles target.
					if ( essentialUser )	{
						Iterator iterator = templateRoles.iterator();
						while (iterator.hasNext()){
							Role role = (Role) iterator.next();
							addMemebersOfSpecificRoleInContainerToMap(project,containerTeam,role, newRolePrincipalMaps);
						}
						iterator = targtetRoles.iterator();
						while (iterator.hasNext()){
							Role role = (Role) iterator.next();
							addMemebersOfSpecificRoleInContainerToMap(project,containerTeam,role, newRolePrincipalMaps);
						}
					} else {
					
						// For a monitor user, the target roles are taken from the essential set
						// instead of the template roles.
						if ( monitorUser ) {
							targtetRoles = getTargetRoles(essential,phaseTemplate);
						}
						Iterator iterator = targtetRoles.iterator();
						while (iterator.hasNext()){
							Role role = (Role) iterator.next();
							// Target roles that are also template roles are left out on this path,
							// so only the extra target roles are added.
							if (!templateRoles.contains(role)) {
								addMemebersOfSpecificRoleInContainerToMap(project,containerTeam,role, newRolePrincipalMaps);
							}
						}
					}
				
		
				// Returns true for any LifeCycleManaged object in a Project2, even when no members
				// were added.
				return true;
			}
		}
		
		return rc;
	}
		
	/**
	 * Returns the union of the phase template's target roles for the given roles. Duplicates are
	 * collapsed, and empty input gives an empty set.
	 */
	private HashSet getTargetRoles(HashSet roles, PhaseTemplate phaseTemplate) throws WTException{
		HashSet targetRoles = new HashSet();	
			Iterator iterator = roles.iterator();
			while (iterator.hasNext()){
				Role role = (Role) iterator.next();
				Enumeration enumTargets = phaseTemplate.getRoleTarget(role);
				while (enumTargets.hasMoreElements()) {
					Role rl = (Role)enumTargets.nextElement();
					targetRoles.add(rl);
				}
			
			}
		return targetRoles;
	}
	
	/**
	 * Collects the enabled members of all role groups in the ContainerTeam and in its shared team;
	 * the shared team's role groups themselves are left out of the result.
	 */
	private Vector getContainerTeamMembers(ContainerTeam containerTeam) throws WTException {
		Vector resultVector = new Vector();
		Enumeration groupsInContainerTeam = 
			ContainerTeamHelper.service.findContainerTeamGroups(containerTeam,"roleGroups");
		
		
			while(groupsInContainerTeam.hasMoreElements()) {
				WTGroup wtGroup = (WTGroup)groupsInContainerTeam.nextElement();
				Role.toRole(wtGroup.getName());
				
				Enumeration mems = wt.org.OrganizationServicesHelper.manager.members(wtGroup, false, true);
				while (mems.hasMoreElements()) {
					WTPrincipal member = (WTPrincipal)mems.nextElement();
					WTPrincipalReference principalReference = WTPrincipalReference.newWTPrincipalReference(member);
    				// Disabled principals are skipped. The contains check keeps each principal in
    				// the result only once across all groups.
    				if (principalReference != null && !principalReference.isDisabled()  
    						&& !resultVector.contains(principalReference))
    						{	
    						resultVector.addElement(principalReference); 
    					}
				}
			}
			//target Guest role as per SETUP_PARTICIPANTS_SHOW_GUEST_ROLE setting
			if ( SETUP_PARTICIPANTS_SHOW_GUEST_ROLE) {
				WTGroup guestRoleGroup = 
					ContainerTeamHelper.service.findContainerTeamGroup(containerTeam, "GUEST", "GUEST");
				Enumeration mems = wt.org.OrganizationServicesHelper.manager.members(guestRoleGroup, false, true);
				while (mems.hasMoreElements()) {
					WTPrincipal member = (WTPrincipal)mems.nextElement();
					WTPrincipalReference principalReference = WTPrincipalReference.newWTPrincipalReference(member);
						if (principalReference != null && !principalReference.isDisabled()  
    						&& !resultVector.contains(principalReference))
    						{	
							
							// the GUEST principal itself is not added
							String name = principalReference.getName();
							// Members of the GUEST group are added, except the principal whose
							// name is GUEST, in any case.
							if ( !name.equalsIgnoreCase("GUEST") ) {
							resultVector.addElement(principalReference); 
							}
    					}
				}
			} 
			
			
			Vector sharedTRoles = new Vector();
			// Only the first container found for this team is used to look up the shared team.
			ContainerTeamManaged cteamManagd = (	ContainerTeamManaged ) ContainerTeamHelper.service.findContainersForTeam(containerTeam).get(0);
			ContainerTeamReference sharedTeamRef = cteamManagd .getSharedTeamReference() ;
			if (sharedTeamRef != null ){
				if ( logger.isTraceEnabled())  logger.trace("=> StandardTeamService.getContainerTeamMembers: Shared team ref is not null");
				ContainerTeam sharedTeam = (ContainerTeam )sharedTeamRef .getObject() ;
				Enumeration groupsInContainerTeam2 = ContainerTeamHelper.service.findContainerTeamGroups(sharedTeam,"roleGroups");
				while(groupsInContainerTeam2.hasMoreElements()) {
					WTGroup wtGroup = (WTGroup)groupsInContainerTeam2.nextElement();
					Role.toRole(wtGroup.getName());

					// Each shared-team role group is recorded here so it can be removed from the
					// result below, in case it was collected as a member of another group.
					WTPrincipalReference sharedTRoleRef = WTPrincipalReference.newWTPrincipalReference(wtGroup);
					sharedTRoles.add (sharedTRoleRef );
					Enumeration mems = wt.org.OrganizationServicesHelper.manager.members(wtGroup, false, true);
					while (mems.hasMoreElements()) {
						WTPrincipal member = (WTPrincipal)mems.nextElement();
						WTPrincipalReference principalReference = WTPrincipalReference.newWTPrincipalReference(member);
						if (principalReference != null && !principalReference.isDisabled()  
								&& !resultVector.contains(principalReference))
						{	
							resultVector.addElement(principalReference); 
						}
					}
				}
			}
			
			if( sharedTRoles.size() > 0 ){
				resultVector.removeAll(sharedTRoles );
				if ( logger.isTraceEnabled()) {
					logger.trace("=> StandardTeamService.getContainerTeamMembers: removing shared team roles, sharedTeamRoles.size() = " +sharedTRoles.size());
				}
			}
		return resultVector;
	}
	
	
	
	private void replaceUserWithAnother( ContainerTeamManaged containerTeamManaged , WTUser replaceThisUser , WTUser replaceWithThisUser )  throws WTException {
		if ( logger.isTraceEnabled() ) logger.trace("=> StandardTeamService.replaceUserWithAnother: Container = " + containerTeamManaged .getName() +" ReplacedUSer = " +replaceThisUser.getName() +" newUSer = "+replaceWithThisUser.getName() );
		Transaction tx = new Transaction ();
		// Access enforcement is switched off for the whole replacement. The finally block restores
		// the earlier setting whether the method succeeds or fails.
		boolean resetAE = SessionServerHelper.manager.setAccessEnforced(false);
		try  {
			tx.start();
			//For each role map to replaceThisUser in any Container Team Managed 		
										
			QueryResult qResult  = findRolePrincipalsMapsForUsers(containerTeamManaged , replaceThisUser , replaceWithThisUser );
			int qRslen = qResult.size();
			Hashtable team2RefMap = new Hashtable(qRslen); // map of team id to team oid
			
			ArrayList existingHolders2Oids= new ArrayList(qRslen);
			HashMap newHolders2ExistingMaps = new HashMap(qRslen);
			WTPrincipalReference replaceThisRef = WTPrincipalReference.newWTPrincipalReference(replaceThisUser);
			
			
			while ( qResult.hasMoreElements() ) {
				
				// Only RolePrincipalMap is selectable in the query (Team is joined but not
				// selected), so each row holds the map at index 0.
				Persistable[] resultLst = (Persistable[])qResult.nextElement() ;
				RolePrincipalMap rolePrinMap = (RolePrincipalMap) resultLst[0];
			
				ObjectIdentifier teamOid = (ObjectIdentifier)rolePrinMap.getWTRoleHolder2Reference ().getKey();
				Long teamIdLong = new Long(teamOid.getId() );
				// team2RefMap is keyed by team id, so a team with several matching maps is
				// refreshed and re-resolved only once below.
				team2RefMap.put( teamIdLong, teamOid);
				
				// maps of the replaced user are listed; maps of the new user are grouped by team id
				if (replaceThisRef.equals(rolePrinMap.getPrincipalParticipant())) {
					existingHolders2Oids.add(rolePrinMap);	 
				} else {
					ArrayList list = (ArrayList)newHolders2ExistingMaps.get(teamIdLong);
					if (list == null ) {
						list = new ArrayList();
						newHolders2ExistingMaps.put(teamIdLong, list);
					}
					list.add(rolePrinMap);
				}
				
				
				
				
			}
			
			
			
			
			int existingMapsSize=existingHolders2Oids.size();
			WTHashSet mapsToUpdSet = new WTHashSet(existingHolders2Oids.size());
			WTHashSet mapsToDeleteSet = new WTHashSet(existingHolders2Oids.size());
			Vector deleteList = new Vector();
			for(int ii=0;ii<existingMapsSize;ii++) {

				RolePrincipalMap _rolePrincipalMap = ( RolePrincipalMap ) existingHolders2Oids .get( ii );
				ObjectIdentifier _teamOid = (ObjectIdentifier)_rolePrincipalMap.getWTRoleHolder2Reference ().getKey();
				Long _teamIdLong = new Long(_teamOid.getId() );

				ArrayList userRoleMapsForTeam = (ArrayList)newHolders2ExistingMaps.get(_teamIdLong);
				// If the new user already holds this role in the same team, repointing the map
				// would give the new user the role twice. So the old user's map is deleted instead
				// of updated.
				boolean roleAlreadyExists = isNewUserInRole ( userRoleMapsForTeam, _rolePrincipalMap.getRole() );
				if (roleAlreadyExists) {
					mapsToDeleteSet.add(_rolePrincipalMap);
					long _idLong = PersistenceHelper.getObjectIdentifier(_rolePrincipalMap).getId();
					deleteList.add( new Long( _idLong )) ;
					continue; // just remove existingUser from this role - no need to change rolePrincipal map
				} 				
				// In every other case the existing map is kept and repointed to the new user, so
				// its role and team stay as they were.
				_rolePrincipalMap.setPrincipalParticipant( WTPrincipalReference.newWTPrincipalReference(replaceWithThisUser) );
				mapsToUpdSet.add(_rolePrincipalMap);

			}
			
			
			Object deleteArrayLst = null;
			Object deleteArray = null;
			long[] deleteArrayOfIds = new long[deleteList.size()];
			for (int ii=0; ii < deleteList.size(); ii++) {
				deleteArrayOfIds[ii] = ((Long)deleteList.elementAt(ii)).longValue() ;
			}
			if (logger.isTraceEnabled()) logger.trace( "StandardTeamService.replaceUserWithAnother: Going to delete and update RolePrincipalMap records ");
			// The batch delete is skipped when there is nothing to delete, which also keeps an
			// empty array out of the IN condition.
			if (deleteArrayOfIds.length > 0) {
				DeleteBatchSpec del_spec = new DeleteBatchSpec();
				del_spec.setTarget(new ClassTableExpression(RolePrincipalMap.class) );
				del_spec.setWhere(new SearchCondition (new ClassAttribute(RolePrincipalMap.class,"thePersistInfo.theObjectIdentifier.id") 
								, "IN" , new ArrayExpression(deleteArrayOfIds) ) );

				PersistenceServerHelper.manager.execute(del_spec);
			}
			
				PersistenceHelper.manager.save(mapsToUpdSet);
				
				
			
			
			if (logger.isTraceEnabled()) logger.trace( "StandardTeamService.replaceUserWithAnother: records updated ");
			
			ArrayList uniqueTeamIdRefList = new ArrayList(team2RefMap.values());
			Object beforeTeamRefObject = null;
			// Each affected team is refreshed after the save, so role augmentation and the
			// workflow update act on the stored, replaced principals.
			if (RERESOLVE_CONTAINER_TEAM ) {
				for ( int i=0 , idCount=uniqueTeamIdRefList.size() ; i < idCount; i++)
				{
					ObjectIdentifier teamRefOid = (ObjectIdentifier)uniqueTeamIdRefList.get(i);

					Persistable persistable  = PersistenceHelper.manager.refresh(teamRefOid);

					if ( persistable instanceof Team ) {
						Team team = (Team)persistable ;
						TeamReference teamRef = TeamReference.newTeamReference((Team)persistable );
						LifeCycleHelper.service.augmentRoles(team);
						WorkflowHelper.service.doDynamicUpdate( teamRef );
					}

				}			
			}
			tx.commit();
			// tx is set to null after the commit, so the rollback in finally runs only when an
			// exception is thrown before this point.
			tx = null;
			if ( logger.isTraceEnabled() ) logger.trace("exiting StandardTeamService.replaceUserWithAnother for "   + replaceThisUser.getName() );
			
		}catch ( WTPropertyVetoException xpv ) {
			throw new WTException( xpv );
		} finally {
			SessionServerHelper.manager.setAccessEnforced(resetAE);
			if (tx != null) tx.rollback();
		}
		
		
	}
	
	private QueryResult findRolePrincipalsMapsForUsers( WTContainer wtContainer, WTUser replaceThisUser, WTUser newUser  ) throws WTException{		
		
		long start = 0;
		if ( logger.isTraceEnabled() ) {
		
		 start = System.currentTimeMillis();
		logger.trace("=> StandardTeamService.findRolePrincipalsMapsForUsers: Container = " + wtContainer.getName() +" ReplacedUSer = " +replaceThisUser.getName() +" newUSer = "+newUser.getName() );
		}
		// When both users are the same there is nothing to replace, and an empty result is
		// returned without querying.
		if (replaceThisUser.equals(newUser) ) {
			if ( logger.isTraceEnabled() )
				logger.trace("=> Exit StandardTeamService.findRolePrincipalsMapsForUsers: ReplacedUser = {" +replaceThisUser.getName() + "} and newUSer{"+newUser.getName() +"} are same. Hence returning");
			return new QueryResult() ;
		}
		// For each role map to replaceThisUser in any Container Team Managed 
		AdministrativeDomain adminDomain = wtContainer .getSystemDomain();
		try {
			if ( logger.isTraceEnabled() )	logger.trace("WTcontainer system domain: "+AdminDomainRef.newAdminDomainRef(adminDomain)  ) ;
			QuerySpec qSpec = new QuerySpec();

			int teamIdx, roleIdx;
			SearchCondition where;

			qSpec.setAdvancedQueryEnabled(true);

			teamIdx = qSpec.appendClassList(Team.class, false);
			roleIdx = qSpec.appendClassList( RolePrincipalMap .class, true);
			// Specify the equi joins
			where = new SearchCondition(
					RolePrincipalMap.class,
					"theWTRoleHolder2Reference.key.id", Team.class,
					"thePersistInfo.theObjectIdentifier.id");

			// This limits the search to teams in the container's system domain. The IN condition
			// below then matches maps of either user.
			SearchCondition where0 = new SearchCondition(
					Team.class, "domainRef.key", "=", getOid(adminDomain));

			long[] ids = new long[] { getOid(replaceThisUser).getId(),
					getOid(newUser).getId() };
			ArrayExpression expr = new ArrayExpression(ids);

			ClassAttribute attr = new ClassAttribute(RolePrincipalMap.class,
					"principalParticipant.key.id");

			SearchCondition where2 = new SearchCondition(attr, "IN", expr);

			qSpec.appendWhere(where, new int[] { roleIdx, teamIdx });
			qSpec.appendAnd();
			qSpec.appendWhere(where0, new int[] { teamIdx });
			qSpec.appendAnd();
			qSpec.appendWhere(where2, new int[] { roleIdx });

			if ( logger.isTraceEnabled() )	logger.trace("   >>>Here's the queryspec: " + qSpec);

			QueryResult qResult = PersistenceServerHelper.manager.query(qSpec);

			if ( logger.isTraceEnabled() ) {
				long end = System.currentTimeMillis();
				logger.trace("Time by new refined code = "+(end - start));
				
				
			}
			return qResult;
		} catch (QueryException qe) {
			qe.printStackTrace();
			throw new WfException(qe,null);
		}
		
 		
		
	}
	
	/**
	 * This takes either an object reference or a persistable. A null argument returns null.
	 */
	private ObjectIdentifier getOid( Object pObj) {
		if (pObj==null)
			return null;
		ObjectIdentifier lPId = (pObj instanceof wt.fc.ObjectReference) ? (ObjectIdentifier) ((ObjectReference)pObj).getKey()
																 : PersistenceHelper.getObjectIdentifier((wt.fc.Persistable) pObj  );
		return lPId;
	}
 
	private boolean isNewUserInRole(ArrayList userRoleMapsForTeam , Role role ) {
		// A null list means the new user has no role maps in that team.
		if ( userRoleMapsForTeam == null ) return false;
		
		int size = userRoleMapsForTeam.size();
		boolean roleFound = false;
		
		for (int k=0; k < size ; k++ ) {

			RolePrincipalMap rolePrinMap = (RolePrincipalMap )userRoleMapsForTeam.get(k);
			if ( rolePrinMap.getRole().equals( role ) ) {
				roleFound = true;
				break;
			}
		}
		return roleFound;
	}

	
	@Override
	public TeamTemplateReference saveTeamTemplate( WTContainerRef containerRef, String teamTemplateName , String location, String description, TeamCategory category, boolean primary)  throws WTException {
		if ( logger.isTraceEnabled() ) {
			logger.trace("IN StandardTeamService.saveTeamTemplate: containerRef::"+containerRef+ " teamTemplateName"+ teamTemplateName+
					"location::" +location+ "description::" +description+ "category::" +category+"enabled::"+primary);
		}
		TeamTemplate teamTemplate;
		teamTemplate=TeamHelper.service.getTeamTemplate(containerRef, teamTemplateName);
		// A template with the same name blocks the save only when it belongs to the same context.
		// Two null container references count as the same context.
		if(teamTemplate!=null&&templateInContext(teamTemplate, containerRef))
		{
			String msg= WTMessage.getLocalizedMessage( "wt.fc.fcResource", "41",
                       new Object[] {teamTemplateName}, SessionHelper.getLocale() );
		
			throw new WTException(msg);
		}
		// A null or empty location defaults to the folder path of the container's System cabinet.
		if(location==null||location.equals(""))
		{
			location = FolderHelper.service.getCabinet("System",containerRef).getFolderPath();
		}
        
        TeamTemplate ct = TeamTemplate.newTeamTemplate();
        try{
        // The container and location are set before the access check, so CREATE is checked for the
        // template as it would be placed. The template that is actually stored is made by
        // createTeamTemplate below.
        ct.setContainerReference(containerRef);
			}catch(WTPropertyVetoException wpve) {
				throw new WTException (wpve);
		}
        FolderHelper.assignLocation(ct, location,containerRef);
        AccessPermission permission = AccessPermission.CREATE;
		if (!AccessControlHelper.manager.hasAccess(ct, permission)) {
			ResourceBundle.getBundle("wt.access.accessResource");
			Object[] args = new Object[] {};
			throw new WTException("wt.clients.project.ProjectRB","66",args);
		}
        TeamTemplateReference ref =createTeamTemplate(containerRef,teamTemplateName,location,description,  null , true);
        if ( logger.isTraceEnabled() ) {
        	logger.trace("OUT StandardTeamService.saveTeamTemplate teamTemplateReference::"+ref);
        }
        return ref;
        
		
	}
	private boolean templateInContext(TeamTemplate teamTemplate,
			WTContainerRef containerRef) {
		if((containerRef!=null)&&(containerRef.equals(teamTemplate.getContainerReference())))
			return true;
		else if((containerRef==null)&&(teamTemplate.getContainerReference()==null))
			return true;	
		return false;
	}
	private WTSet identifyProcessesToTerminate(WTSet teams) throws WTException
	{
		if ( logger.isTraceEnabled() ) {
			logger.trace("IN StandardTeamService.identifyProcessesToTerminate ::"+ teams);
		}
		
		int maxindex = 1000;
		WTSet procSet= new WTHashSet();
		
		TeamReference teamArray [] = null;
		int erroredout =0;
		int reset=0;
		ArrayList teamIdLst;
		 int i,j=0;
			try { 	
				Object[] objArray=teams.toArray();
				// each pass queries the next batch of up to maxindex team ids
				for (  i =reset; i < objArray.length; i = reset)
				{
					teamIdLst=new ArrayList();
					for( j =i; j < objArray.length;j++){
						teamIdLst.add(new Long (((TeamReference)objArray[j]).getObjectId().getId()));
						// The break tests the absolute index, so every batch ends on a multiple of
						// maxindex. With 2500 teams, the batches are indices 0-999, 1000-1999 and
						// 2000-2499. That keeps each IN list at 1000 ids or fewer, and the outer
						// loop then resumes at reset.
						if ( (j+1) % maxindex == 0 )
							break;
					}
					reset = j+1;
					if ( logger.isTraceEnabled() ) {
						logger.trace("IN StandardTeamService.identifyProcessesToTerminate processing teamid::"+ teamIdLst);
					}
						ClassAttribute id = new ClassAttribute(WfProcess.class, "teamId.key.id");
						QuerySpec queryspec = new QuerySpec(WfProcess.class);
						queryspec.appendWhere(new SearchCondition( id , "IN" , new ArrayExpression(teamIdLst.toArray())));
						queryspec.appendAnd();
						// Only processes in OPEN_RUNNING state are collected. Because procSet is a
						// set, a process found in more than one batch is held once.
						queryspec.appendWhere(new SearchCondition(WfProcess.class ,"state" , "=" , WfState.OPEN_RUNNING),0);
					    if ( logger.isTraceEnabled() ) {
							logger.trace("The queryspec is:"+ queryspec.toString() );
						}
						QueryResult queryresult= PersistenceHelper.manager.find(queryspec);
						while(queryresult.hasMoreElements()){
					    	WfProcess process =(WfProcess)queryresult.nextElement();
					    	procSet.add(process);
	
					     } 
						if ( logger.isTraceEnabled() ) {
							logger.trace("The procSet:"+ procSet );
						}
			}
		} catch (WTException we) {
			logger.error( "Exception Occured In StandardTeamService.identifyProcessesToTerminate");
			throw we ;
		} 
		if ( logger.isTraceEnabled() ) {
			logger.trace("OUT StandardTeamService.identifyProcessesToTerminate");
		}
		return procSet;
		
	}

}
