package wt.team;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.apache.log4j.Logger;
import wt.admin.AdministrativeDomain;
import wt.admin.AdministrativeDomainHelper;
import wt.admin.DomainAdministeredHelper;
import wt.fc.BinaryLink;
import wt.fc.IdentityCollationKeyFactory;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.identity.IdentityFactory;
import wt.inf.container.LookupSpec;
import wt.inf.container.WTContained;
import wt.inf.container.WTContainerHelper;
import wt.inf.container.WTContainerRef;
import wt.inf.team.ContainerTeam;
import wt.lifecycle.LifeCycleManaged;
import wt.log4j.LogR;
import wt.method.MethodContext;
import wt.org.WTPrincipal;
import wt.org.WTPrincipalReference;
import wt.project.ActorRole;
import wt.project.Role;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.services.StandardManager;
import wt.session.SessionServerHelper;
import wt.util.SortedEnumeration;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.util.WTPropertyVetoException;
import wt.vc.Iterated;
import wt.vc.VersionControlHelper;
import wt.vc.wip.WorkInProgressHelper;
import wt.vc.wip.Workable;
import wt.workflow.engine.WfProcess;

/**
 * Team service implementation for role/principal maintenance on teams, team templates and
 * distribution lists. Query helpers return references sorted by identity rather than the persisted
 * objects.
 */
public class StandardTeamService
	extends StandardManager
	implements TeamServiceSvr, TeamService, Serializable {

    /**
     * A private Object used as a MethodContext key is matched by identity, so only code holding
     * this reference can read or set the entry.
     */
    private static final Object IGNORE_DELETE_KEY = new Object();
    private static final Logger logger = LogR.getLogger( "wt.team" );

    /**
     * Diffs old and new role membership per role and applies only the differences to the team.
     * Only roles that are keys of oldRolesMap are visited, so roles present only in newRolesMap
     * are never added. Every role key in oldRolesMap must also map to a Vector in newRolesMap, or
     * the member loops fail on null. After saving, the saved team is pushed to the managed object
     * through augmentRoles.
     */
    public Team updateAugmentTaskTeam(Team team,Hashtable oldRolesMap,Hashtable newRolesMap,TeamManaged team_managed, boolean update_occurred) throws WTException
    {
        logger.debug("StandardTeamService.updateAugmentTaskTeam IN");
        Team updated_team = null;
        // Access checks are off for the whole update; the previous setting is returned here so the
        // finally block can put it back rather than forcing it on.
        Object boolObj =
            SessionServerHelper.manager.setAccessEnforced(false);
        
        try
        {        
            Role currentRole = null;
            //go through the old map
            Enumeration rolesEnum = oldRolesMap.keys();
            while (rolesEnum.hasMoreElements())
            {
                currentRole = (Role) rolesEnum.nextElement();
                Vector curOldRoleMembers = (Vector) oldRolesMap.get(currentRole);
                Vector curNewRoleMembers = (Vector) newRolesMap.get(currentRole);
                /*-----------------------------------------------------------------------*
                   go through the old map and determine what needs to be deleted
                *-----------------------------------------------------------------------*/
                Enumeration oldMembersEnum = curOldRoleMembers.elements();
                while (oldMembersEnum.hasMoreElements())
                {
                    WTPrincipal currentOldRoleMember = (WTPrincipal) oldMembersEnum.nextElement();
                    // Null entries in the old member list are skipped and never trigger a delete.
                    if(currentOldRoleMember!=null)
                    {
                    // Vector.contains uses equals, so a principal counts as unchanged only if an
                    // equal principal is in the new list for the same role.
                    if (!curNewRoleMembers.contains(currentOldRoleMember))
                    {
                        logger.debug("updateAugmentTaskTeam deleting: "+currentOldRoleMember.getName());
                        team.deletePrincipalTarget(currentRole, currentOldRoleMember);
                        update_occurred = true;
                    }
                    }
                }
                /*-----------------------------------------------------------------------*
                   go through the new map and determine what needs to be added
                *-----------------------------------------------------------------------*/
                Enumeration newMembersEnum = curNewRoleMembers.elements();
                while (newMembersEnum.hasMoreElements())
                {
                    WTPrincipal currentNewRoleMember = (WTPrincipal) newMembersEnum.nextElement();
                    // Null entries in the new member list are skipped and never added.
                    if(currentNewRoleMember!=null)
                    {
                    if (!curOldRoleMembers.contains(currentNewRoleMember))
                    {
                        logger.debug("updateAugmentTaskTeam adding: "+currentNewRoleMember.getName());
                        team.addPrincipal(currentRole,(WTPrincipal) currentNewRoleMember);
                        update_occurred = true;
                    }
                    }
                }

            }
                
            // update_occurred can already be true on entry, so the refresh can run even when no
            // member changed here.
            if (update_occurred)
            {
                team = (Team) PersistenceHelper.manager.refresh(team);
                int one =1;  
            }
            // The team is saved on every call, whether or not any member was added or removed.
            updated_team=(Team)PersistenceHelper.manager.save(team);
            TeamReference replace_ref =
            TeamReference.newTeamReference(updated_team);
            // For a workflow process, roles go to the process's primaryBusinessObject; if that
            // context value is null, no object is augmented. Any other team_managed must be a
            // LifeCycleManaged or the cast fails.
            if (team_managed instanceof WfProcess)
            {
                WfProcess process = (WfProcess) team_managed;
                LifeCycleManaged aliasedBO =
                (LifeCycleManaged) process.getContext().getValue("primaryBusinessObject");
                if (aliasedBO != null)
                {
                    TeamHelper.service.augmentRoles(aliasedBO, replace_ref);
                }
            }
            else
                TeamHelper.service.augmentRoles((LifeCycleManaged) team_managed,
                                                replace_ref);
            }     
         catch(WTException t)
        {
            throw t;
        }
        finally
        {
            // Runs on success and on the rethrown WTException, so the caller's access enforcement
            // setting is always restored.
            SessionServerHelper.manager.setAccessEnforced(((Boolean) boolObj).
                booleanValue());
        }
        logger.debug("StandardTeamService.updateAugmentTaskTeam OUT");
        return updated_team;
    }

    /***********************************************************************
         Setup and handle the version change that happened to a business
         object so as to maintain the team cookie on the new version.
    ***********************************************************************/
    protected void processLatestIterationChange(TeamManaged latest_mgd_obj, TeamManaged replace_mgd_obj) throws WTException
    {
        if (logger.isTraceEnabled())
            logger.trace("Enter processLatestIterationChange:" + getIdentity(latest_mgd_obj));

        if (logger.isTraceEnabled())
        {
            logger.trace("Status of original TeamManaged object.....");
            if (latest_mgd_obj.getTeamId() == null)
            logger.trace("Team = null ");
            else  {
               logger.trace("Team = " + latest_mgd_obj.getTeamId().getIdentity());
            }
            logger.trace("Status of replacement TeamManaged object.....");
            if (replace_mgd_obj.getTeamId() == null)
               logger.trace("Team = null");
            else {
               logger.trace("Team = " + replace_mgd_obj.getTeamId().getIdentity());
            }
         }
           
        latest_mgd_obj = setTeam(latest_mgd_obj, replace_mgd_obj.getTeamId());

        if (logger.isTraceEnabled()) {
           logger.trace("Status of original TeamManaged object after the cookie maintenance is complete.....");
           if (latest_mgd_obj.getTeamId() == null)
              logger.trace("Team = null");
           else {
              logger.trace("Team = " + latest_mgd_obj.getTeamId().getIdentity());
           }
        }

        if (logger.isTraceEnabled())
           logger.trace("Exit processLatestIterationChange");
    }

    /**
     * Deletes the role-A map object of a role link. Each map is refreshed before it is deleted. A
     * link that is none of the three listed types is left alone.
     */
    protected void processCleanupLinkEvent(WTRoleHolder2 roleHolder, BinaryLink link) throws WTException
    {
    Persistable roleAObject;
    if (logger.isTraceEnabled())
            logger.trace("Enter processCleanupLinkEvent");
        if (link instanceof RoleActorRoleLink)
        {
        roleAObject = (RoleActorRoleMap) link.getRoleAObject();
        roleAObject = PersistenceHelper.manager.refresh(roleAObject, true);
        PersistenceHelper.manager.delete((RoleActorRoleMap) roleAObject);
        }
        if (link instanceof RoleRoleLink)
        {
        roleAObject =(RoleRoleMap)link.getRoleAObject();
        roleAObject = PersistenceHelper.manager.refresh(roleAObject, true);
        PersistenceHelper.manager.delete((RoleRoleMap) roleAObject);
        }
        if (link instanceof RolePoolLink)
        {
            roleAObject =(RolePoolMap) link.getRoleAObject();
            roleAObject = PersistenceHelper.manager.refresh(roleAObject, true);
            PersistenceHelper.manager.delete((RolePoolMap) roleAObject);
        }
        if (logger.isTraceEnabled())
            logger.trace("Exit processCleanupLinkEvent");
    }

    /**
     * Objects that are not Workable are never treated as working copies.
     */
    private boolean isWorkingCopy(TeamManaged mgObject) throws WTException
    {
        boolean isWorkingCopy = false;
        if (mgObject instanceof Workable) {
            if (WorkInProgressHelper.isWorkingCopy((Workable) mgObject))
              isWorkingCopy = true;
        } else
            isWorkingCopy = false;
        return isWorkingCopy;
    }

    /**
     * Objects that are not Workable are never treated as checked out.
     */
    private boolean isCheckedOut(TeamManaged mgObject) throws WTException
    {
        boolean isCheckedOut = false;
        if (mgObject instanceof Workable) {
            if (WorkInProgressHelper.isCheckedOut((Workable) mgObject))
              isCheckedOut = true;
        } else
            isCheckedOut = false;
        return isCheckedOut;
    }

    /**
     * Throws TeamException (teamResource "19", with the given identity) when an Iterated object is
     * not the latest iteration.
     */
    private void validateIsLatestIteration(TeamManaged mgoWC, String strWCIdentity)
      throws WTException
    {
        // The object stored under "ixb_restore_context_key" in the current method context is
        // exempt from the check.
        if (mgoWC.equals(MethodContext.getContext().get("ixb_restore_context_key")))
        return; 
    Iterated objWC=null;   
        // Only Iterated objects are checked; all others pass.
        if (mgoWC instanceof Iterated) {
            // The check runs against a refreshed copy, so it reflects stored state rather than the
            // caller's possibly stale instance.
            objWC =
            (Iterated) (TeamManaged) PersistenceHelper.manager.refresh((Persistable) mgoWC);

            if (!VersionControlHelper.isLatestIteration(objWC)) {
                Object[] args = { strWCIdentity };
                throw new TeamException("wt.team.teamResource",
                                    "19",
                                    args);
            }
        }
    }

    /**
     * A null reference clears the team. A property veto is logged and rethrown as TeamException.
     */
    private TeamManaged setTeam(TeamManaged tMgdObj, TeamReference teamRef) throws WTException
    {
        try {
          if (teamRef == null) {
              tMgdObj.setTeamId(null);
              if (logger.isTraceEnabled())
                 logger.trace("setTeam(TeamManaged,TeamReference): Null Team");
          } else {
              tMgdObj.setTeamId(teamRef);
              if (logger.isTraceEnabled())
                 logger.trace("setTeam(TeamManaged,TeamReference): Team Identity: " +
                     teamRef.getIdentity());
          }
        } catch (WTPropertyVetoException wtpe) {
          if (logger.isDebugEnabled())
              logger.debug(wtpe.getLocalizedMessage(), wtpe);
          throw new TeamException(wtpe);
        }
        return tMgdObj;
    }

    private String getIdentity(TeamManaged mgObj)
    {
       String strIdentity = null;
       strIdentity = mgObj.getClass().getName();
       if (PersistenceHelper.isPersistent((Persistable) mgObj))
        strIdentity = "unknown";
       return strIdentity;
    }

    /**
     * Returns references to enabled teams in the given domain, sorted by identity, with
     * distribution lists left out.
     */
    private Vector findEnabledTeamsByDomain(AdministrativeDomain domain1)
      throws TeamException
    {
        if (logger.isTraceEnabled()){
           logger.trace("Enter findEnabledTeamsByDomain:");
           if ( domain1 == null)
              logger.trace(" with NULL domain");
           else
              logger.trace(" with " + domain1.toString());
        }
       QueryResult qr3= null;
       Vector teamVector = new Vector();
       try {
          QuerySpec qs = new QuerySpec(Team.class);
          qs.appendWhere(DomainAdministeredHelper.getSearchCondition(domain1));
          qs.appendAnd();
          qs.appendWhere(new SearchCondition(Team.class,
                                             "enabled",
                                             "TRUE")); // compare actual state
          qr3 = PersistenceHelper.manager.find(qs);
          teamVector = teamQRtoTeamRefVector(qr3);
        } catch (WTException e) {
          if (logger.isDebugEnabled())
             logger.debug(e.getLocalizedMessage(), e);
          throw new TeamException(e);
        }
        if (logger.isTraceEnabled())
          logger.trace("Exit findEnabledTeamByDomain:" + qr3.size() + " Team(s) found ");
        return teamVector;
    }

    
    private Vector findEnabledTeamDistributionListsByDomain(WTContainerRef ref, AdministrativeDomain domain)
    throws TeamException
    {
        if (logger.isTraceEnabled()){
           logger.trace("Enter findEnabledTeamTeamDistributionListsByDomain:");
           if ( domain == null)
              logger.trace(" with NULL domain");
           else
              logger.trace(" with " + domain.toString());
        }
        QueryResult result= null;
        Vector teamDistributionVec= new Vector();
        try {
            QuerySpec qs = new QuerySpec(TeamDistributionList.class);
            qs.appendWhere(DomainAdministeredHelper.getSearchCondition(domain));
            qs.appendAnd();
            qs.appendWhere(new SearchCondition(TeamDistributionList.class,"enabled","TRUE")); // compare actual state
            // The container condition is added only when TeamDistributionList is WTContained;
            // otherwise ref plays no part in the query.
            if(WTContained.class.isAssignableFrom(TeamDistributionList.class))
            {
            	qs.appendAnd();
            	qs.appendWhere(WTContainerHelper.getWhereContainerIs(ref));
            }
            result = PersistenceHelper.manager.find(qs);
            teamDistributionVec = teamDistributionListQRtoTeamDistributionListRefVector(result);
        } catch (WTException e) {
            if (logger.isDebugEnabled())
               logger.debug(e.getLocalizedMessage(), e);
            throw new TeamException(e);
        }
        if (logger.isTraceEnabled())
          logger.trace("Exit findEnabledTeamByDomain:" + result.size() + " Team(s) found ");
        return teamDistributionVec;
    }
    
    /**
     * Enabled team templates in the domain are found through a container lookup on wtContainerref,
     * not a plain find.
     */
    private Vector findEnabledTeamTemplatesByDomain(WTContainerRef wtContainerref, AdministrativeDomain domain1)
    throws TeamException
    {
        if (logger.isTraceEnabled()){
           logger.trace("Enter findEnabledTeamsTemplatesByDomain:");
           if ( domain1 == null)
              logger.trace(" with NULL domain");
           else
              logger.trace(" with " + domain1.toString());
        }
       QueryResult qr3= null;
       Vector vec2= new Vector();
    try {
        QuerySpec qs = new QuerySpec(TeamTemplate.class);
        qs.appendWhere(DomainAdministeredHelper.getSearchCondition(domain1));
            qs.appendAnd();
            qs.appendWhere(new SearchCondition(TeamTemplate.class,"enabled","TRUE")); // compare actual state
            LookupSpec ls = new LookupSpec(qs,wtContainerref);
            try {
                // All matches are returned, not just the first.
                ls.setFirstMatchOnly(false);
                ls.setFilterOverrides(true);
            } catch (WTPropertyVetoException wtpve) {
                if (logger.isDebugEnabled())
                       logger.debug(wtpve.getLocalizedMessage(), wtpve);
                    // Wrapped as WTException here, then caught below and rethrown as
                    // TeamException.
                    throw new WTException(wtpve);
            }
            qr3 = WTContainerHelper.service.lookup(ls);
            vec2 = teamTemplateQRtoTeamTemplateRefVector(qr3);
        } catch (WTException e) {
            if (logger.isDebugEnabled())
               logger.debug(e.getLocalizedMessage(), e);
            throw new TeamException(e);
        }
        if (logger.isTraceEnabled())
          logger.trace("Exit findEnabledTeamByDomain:" + qr3.size() + " Team(s) found ");
        return vec2;
    }
   

    /**
     * Returns enabled teams in the system domain or, when domain1 is non-null, in domain1. With a
     * null domain, only system-domain teams come back.
     */
    private Vector findTeamsByDomain(AdministrativeDomain domain1) throws TeamException
    {
       if (logger.isTraceEnabled())
          {
        logger.trace("Enter findTeamsByDomain:");
        if ( domain1 == null)
              logger.trace(" with NULL domain");
           else
              logger.trace(" with " + domain1.toString());
          }
        QueryResult qr3= null;
        Vector vec2 = null;
        try {
            QuerySpec qs = new QuerySpec(Team.class);
            AdministrativeDomain sysDomain =
              AdministrativeDomainHelper.manager.getDomain(
                  AdministrativeDomainHelper.SYSTEM_DOMAIN);
            qs.appendWhere(new SearchCondition(Team.class, "enabled", "TRUE"));
            qs.appendAnd();
            // The parentheses make the query enabled AND (system OR domain1). Without them the OR
            // would let disabled teams of domain1 through.
            qs.appendOpenParen();
            qs.appendWhere(DomainAdministeredHelper.getSearchCondition(sysDomain));
            if (domain1 != null) {
                SearchCondition domainSC = DomainAdministeredHelper.getSearchCondition(domain1);
                qs.appendOr();
                qs.appendWhere(domainSC);
              }
           qs.appendCloseParen();
            qr3 = PersistenceHelper.manager.find(qs);
            vec2 = teamQRtoTeamRefVector(qr3);
         } catch (WTException e) {
             if (logger.isDebugEnabled())
                logger.debug(e.getLocalizedMessage(), e);
             throw new TeamException(e);
                 }
        if (logger.isTraceEnabled())
          logger.trace("Exit findTeamsByDomain:" + qr3.size() + " Team(s) found ");
        return vec2;
         }

    /**
     * Sorts by identity collation key. The Team query also returns TeamDistributionList rows,
     * which are skipped.
     */
    private Vector teamQRtoTeamRefVector(QueryResult qr3) throws WTException
    {
        Vector vec2= new Vector();
        SortedEnumeration se= null;
    Team team = null;
        se = new SortedEnumeration(qr3, new IdentityCollationKeyFactory());
        while (se.hasMoreElements()) {
            team = (Team) se.nextElement();
       // Add team to list if team is not a TeamDistributionList.
             if(team instanceof TeamDistributionList)
                 continue;
          vec2.addElement(TeamReference.newTeamReference(team));
        }
        return vec2;
    }

    private Vector teamDistributionListQRtoTeamDistributionListRefVector(QueryResult result) throws WTException
    {
        Vector vec= new Vector();
        SortedEnumeration se= null;
        TeamDistributionList team = null;
        se = new SortedEnumeration(result, new IdentityCollationKeyFactory());
        while (se.hasMoreElements()) {
        	team = (TeamDistributionList) se.nextElement();
            vec.addElement(TeamDistributionListReference.newTeamDistributionListReference(team));
        }
        
        return vec;
    }

    private Vector teamTemplateQRtoTeamTemplateRefVector(QueryResult qr3) throws WTException
    {
        Vector vec2= new Vector();
        SortedEnumeration se= null;
    TeamTemplate team = null;
        se = new SortedEnumeration(qr3, new IdentityCollationKeyFactory());
        while (se.hasMoreElements()) {
            team = (TeamTemplate) se.nextElement();
          vec2.addElement(TeamTemplateReference.newTeamTemplateReference(team));
        }
        return vec2;
    }


    /**
     * Builds a display string that starts with a single space and puts separator message "23"
     * between names. For templates A, B and C it gives " A<sep>B<sep>C"; for an empty result it
     * gives " ". The QueryResult is consumed.
     */
    private String getStringOfTeamTemplateIdentities(QueryResult qr) throws WTException,TeamException
    {
        String teamnames = " ";
        int i=0;
        while (qr.hasMoreElements())
        {
            TeamTemplate teams = (TeamTemplate)qr.nextElement();
            ++i;
            if (i>1)
                teamnames = teamnames + WTMessage.getLocalizedMessage("wt.team.teamResource", "23", null);
            teamnames = teamnames + IdentityFactory.getDisplayIdentifier(teams);
        }
        return teamnames;
    }
    private String getStringOfTeamIdentities(QueryResult qr) throws WTException,TeamException
    {
        String teamnames = " ";
        int i=0;
        while (qr.hasMoreElements())
        {
            Team teams = (Team)qr.nextElement();
            ++i;
            if (i>1)
                teamnames = teamnames + WTMessage.getLocalizedMessage("wt.team.teamResource", "23", null);
            teamnames = teamnames + IdentityFactory.getDisplayIdentifier(teams);
        }
        return teamnames;
    }
    private String getStringOfTeamDistributionListIdentities(QueryResult result) throws WTException,TeamException
    {
        String teamnames = " ";
        int i=0;
        while (result.hasMoreElements())
        {
        	TeamDistributionList teams = (TeamDistributionList)result.nextElement();
            ++i;
            if (i>1)
                teamnames = teamnames + WTMessage.getLocalizedMessage("wt.team.teamResource", "23", null);
            teamnames = teamnames + IdentityFactory.getDisplayIdentifier(teams);
        }
        return teamnames;
    }
    /**
     * A null template clears the template reference. A property veto is rethrown as TeamException.
     */
    private TeamManaged setTeamTemplate(TeamManaged tMgdObj, TeamTemplate teampl) throws WTException
    {
        try {
          if (teampl == null) {
              tMgdObj.setTeamTemplateId(null);
                  if (logger.isTraceEnabled())
                     logger.trace("setTeamTemplate(TeamManaged,TeamTemplate): Null TeamTemplate");
          } else {
              tMgdObj.setTeamTemplateId(TeamTemplateReference.newTeamTemplateReference(teampl));
              if (logger.isTraceEnabled())
                 logger.trace("setTeamTemplate(TeamManaged,TeamTemplate): TeamTemplate Identity: " +
                     teampl.getIdentity());
              }
        } catch (WTPropertyVetoException wtpe) {
          if (logger.isDebugEnabled())
              logger.debug(wtpe.getLocalizedMessage(), wtpe);
      throw new TeamException(wtpe);
        }
        return tMgdObj;
    }

    /**
     * Same as the TeamReference overload, but builds the reference from the team.
     */
    private TeamManaged setTeam(TeamManaged tMgdObj, Team team) throws WTException
    {
        try {
          if (team == null) {
              tMgdObj.setTeamId(null);
              if (logger.isTraceEnabled())
                 logger.trace("setTeam(TeamManaged,Team): Null Team");
          } else {
              tMgdObj.setTeamId(TeamReference.newTeamReference(team));
              if (logger.isTraceEnabled())
                 logger.trace("setTeam(TeamManaged,Team): Team Identity: " +
                     team.getIdentity());
          }
        } catch (WTPropertyVetoException wtpe) {
          if (logger.isDebugEnabled())
              logger.debug(wtpe.getLocalizedMessage(), wtpe);
          throw new TeamException(wtpe);
        }
        return tMgdObj;
    }

    /**
     * Returns null when nothing was stored under IGNORE_DELETE_KEY in the current method context.
     */
    private Object getIgnoreDelete()
    {
        return MethodContext.getContext().get(IGNORE_DELETE_KEY);
    }

    /**
     * Builds an unsaved role-principal map. With a null principal, no participant is set.
     */
    private RolePrincipalMap createRolePrincipalMap(Role role, WTPrincipal wtp, WTRoleHolder2 holder) throws WTException
    {
        RolePrincipalMap rpm = RolePrincipalMap.newRolePrincipalMap();
        try
        {
            rpm.setRole(role);
            if(wtp!=null) rpm.setPrincipalParticipant(WTPrincipalReference.newWTPrincipalReference(wtp));
            rpm.setWTRoleHolder2(holder);
        }
        catch(wt.util.WTPropertyVetoException wtPRTEx)
        {
            if (logger.isDebugEnabled())
                logger.debug(wtPRTEx.getLocalizedMessage(), wtPRTEx);
        }

        // Container teams and team templates also get their read-only data updated for the new
        // map; other holders do not.
        if (holder instanceof ContainerTeam)
        {
            updateReadOnlyContainerTeam((ContainerTeam) holder, rpm, null, true);
        }
        else if (holder instanceof TeamTemplate)
        {
            updateReadOnlyTeamTemplate((TeamTemplate) holder, rpm, rpm.getRole(), true);
        }

        return rpm;
    }

    /**
     * Same as the WTPrincipal overload, but uses the given reference as-is.
     */
    private RolePrincipalMap createRolePrincipalMap(Role role, WTPrincipalReference wtpRef, WTRoleHolder2 holder) throws WTException
    {
        if (logger.isTraceEnabled()){logger.trace("in createRolePrincipalMap with WTPrincipalReference");}
        RolePrincipalMap rpm = RolePrincipalMap.newRolePrincipalMap();
        try
        {
            rpm.setRole(role);
            if(wtpRef!=null) rpm.setPrincipalParticipant(wtpRef);
            rpm.setWTRoleHolder2(holder);
        }
        catch(wt.util.WTPropertyVetoException wtPRTEx)
        {
            if (logger.isDebugEnabled())
                logger.debug(wtPRTEx.getLocalizedMessage(), wtPRTEx);
        }

        if (holder instanceof ContainerTeam)
        {
            updateReadOnlyContainerTeam((ContainerTeam) holder, rpm, null, true);
        }
        else if (holder instanceof TeamTemplate)
        {
            updateReadOnlyTeamTemplate((TeamTemplate) holder, rpm, rpm.getRole(), true);
        }

        return rpm;
    }


        /**
         * Builds a role-actor-role map. A veto is only logged. Only TeamTemplate holders get the
         * read-only update.
         */
        private RoleActorRoleMap createRoleActorRoleMap(Role r, ActorRole ar, WTActorRoleHolder2 holder) throws WTException
        {
            RoleActorRoleMap ram = RoleActorRoleMap.newRoleActorRoleMap();
            try
            {
                ram.setRole(r);
                ram.setActorRole(ar);
                ram.setWTActorRoleHolder2(holder);
            }
            catch(wt.util.WTPropertyVetoException wtAHEx)
            {
                if (logger.isDebugEnabled())
                    logger.debug(wtAHEx.getLocalizedMessage(), wtAHEx);
            }

            if (holder instanceof TeamTemplate)
            {
                updateReadOnlyTeamTemplate((TeamTemplate)holder, ram, ram.getRole(), true);
            }
            return ram;
        }
}
