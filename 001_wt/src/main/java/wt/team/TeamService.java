package wt.team;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import wt.admin.AdminDomainRef;
import wt.admin.AdministrativeDomain;
import wt.fc.Persistable;
import wt.fc.QueryResult;
import wt.fc.WTObject;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTList;
import wt.inf.container.WTContainerRef;
import wt.lifecycle.LifeCycleException;
import wt.lifecycle.LifeCycleManaged;
import wt.lifecycle.PhaseTemplate;
import wt.method.RemoteInterface;
import wt.org.WTPrincipal;
import wt.project.ActorRole;
import wt.project.Role;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

/**
 * The TeamService interface represents the service for Team.  The methods in this
 * interface provide Team information to a caller.
 *
 * @see TeamHelper
 *
 * @see Team
 */

@RemoteInterface
public interface TeamService {

    /**
     * Service contract for teams, team templates, distribution lists and their role mappings.
     * Reached remotely through TeamHelper.service.
     */
    public Vector whereUsed(TeamReference teamReference)
    throws WTException, TeamException;

    public Vector findCandidateTeams()
    throws WTException;

    public Vector findCandidateTeams(AdminDomainRef administration_domain)
    throws WTException;

    public Team copyTeam(Team existing_team, String newName,
     AdminDomainRef administration_domain, boolean teamRolesIntact)
    throws WTException;

    public Vector findTeams(AdminDomainRef administration_domain, String name)
    throws WTException;

    public Vector findTeams()
    throws WTException;

    public Vector findTeams(AdminDomainRef administration_domain)
    throws WTException;

    /**
     * The add/delete/find groups below come in four kinds: role to principal, role to actor role,
     * role to role, and role to pool. The actor-role and role-to-role writers require the narrower
     * holder types WTActorRoleHolder2 and WTIndirectRoleHolder2.
     */
    public void  addRolePrincipalMap(Role role,
     WTPrincipal principal, WTRoleHolder2 teamplanaged)
     throws WTException;

    public void  addRoleActorRoleMap(Role role,
     ActorRole actor_role, WTActorRoleHolder2 teamplanaged)
     throws WTException;

    public void addRoleRoleMap(Role role,
     Role role_target, WTIndirectRoleHolder2 teamplanaged)
     throws WTException;

    public void addRolePoolMap(Role role,
     WTObject pool, WTRoleHolder2 teamplanaged)
     throws WTException;

    public void  deleteRole(Role role, WTRoleHolder2 teamplanaged)
     throws WTException;

    public QueryResult  findRolePrincipalMap(Role role,
     WTPrincipal principal, WTRoleHolder2 teamplanaged)
     throws WTException;

    public void  deleteRolePrincipalMap(Role role,
     WTPrincipal principal, WTRoleHolder2 teamplanaged)
     throws WTException;

    public void  deleteRoleActorRoleMap(Role role,
     ActorRole actor_role, WTActorRoleHolder2 teamplanaged)
     throws WTException;

    public void deleteRoleRoleMap(Role role,
     Role role_target, WTIndirectRoleHolder2 teamplanaged)
     throws WTException;

    public void deleteRolePoolMap(Role role,
     WTObject pool, WTRoleHolder2 teamplanaged)
     throws WTException;

    /**
     * The find variants take a plain WTRoleHolder2, while the matching add and delete methods need
     * the narrower type.
     */
    public QueryResult  findRoleActorRoleMap(Role role,
     ActorRole actor_role, WTRoleHolder2 teamplanaged)
     throws WTException;

    public QueryResult  findRoleRoleMap(Role role,
     Role role_target, WTRoleHolder2 teamplanaged)
     throws WTException;

    public QueryResult  findRolePoolMap(Role role,
     WTObject pool, WTRoleHolder2 teamplanaged)
     throws WTException;

    public Vector findRoles(WTRoleHolder2 teamplanaged)
     throws WTException;

    public Vector whereUsed(TeamTemplateReference teamTemplateReference)
    throws WTException, TeamException ;

    /**
     * Adds to lifeCycleManaged the roles defined by the phase template.
     */
    public void addLCRoles( PhaseTemplate phaseTemplate, LifeCycleManaged lifeCycleManaged)
     throws TeamException, WTException ;


    public TeamTemplateReference createTeamTemplate(String name, String description,
            String modelKey, TeamCategory category, final boolean isActive) throws WTException ;

    public TeamTemplate getTeamTemplate(final AdministrativeDomain tmplPresentationLocation,
                                        final String name)
        throws WTException, TeamException;

    public Team getTeam(final AdministrativeDomain teamPresentationLocation, final String name)
        throws WTException, TeamException;

    public Vector getTeams() throws WTException, TeamException;

    public TeamDistributionList getTeamDistributionList(final String name) throws WTException, TeamException;

    public Vector findCandidateTeamDistributionLists() throws WTException, TeamException;

    public Vector findCandidateTeamDistributionLists(AdminDomainRef administration_domain)
    throws WTException, TeamException ;

    public TeamDistributionList getTeamDistributionList(final AdministrativeDomain presentatioLocation,
                                                        final String name)
    throws WTException, TeamException;

    public Vector getTeamTemplateNames() throws WTException;

    public Vector findTeamTemplates() throws WTException;

    /**
     * Used by the processor service to resolve the team of a LifeCycleManaged context object.
     */
    public Team getTeam(final TeamManaged teamManaged) throws WTException, TeamException;

    /**
     * This method will set the TeamTemplate for the TeamManaged.
     * @param teamManaged the TeamManaged who's team template will be set.
     * @param name The name of the TeamTemplate to set.
     * @exception TeamException
     * @exception WTException
     * @return Returns a reference to the TeamManaged
     */
    public TeamManaged setTeamTemplate(final TeamManaged teamManaged, final String name, final String description)
     throws WTException, TeamException, WTPropertyVetoException;

    /**
     * This method will set the Team for the TeamManaged.
     * @param teamManaged the TeamManaged who's team will be set.
     * @param name The name of the Team to set.
     * @param description The description of the Team to set.
     * @exception TeamException
     * @exception WTException
     * @return Returns a reference to the TeamManaged
     */
    public TeamManaged setTeam(final TeamManaged teamManaged, final String name, final String description)
     throws WTException, TeamException, WTPropertyVetoException;

    /**
     * @return a List of TeamTemplates.
     * @throws WTException
     * @throws TeamException
     */
    public Vector getTeamTemplates() throws WTException, TeamException;

    public void setIgnoreDelete(final Object obj) throws WTException;

    public Vector findCandidateTeamTemplates()
    throws WTException, TeamException ;

    public Vector findCandidateTeamTemplates(WTContainerRef container)
    throws WTException, TeamException ;

    public Vector findCandidateTeamTemplates(WTContainerRef container,
    AdminDomainRef administration_domain ) throws WTException, TeamException ;

    public Vector findCandidateTeamTemplates( AdminDomainRef administration_domain )
    throws WTException, TeamException ;

    public TeamTemplate getTeamTemplate(final TeamManaged teamManaged)
    throws WTException, TeamException;

    /**
     * Rebuilds the team of teamManaged from the given template and returns the updated object.
     */
    public TeamManaged reteam(TeamManaged teamManaged, TeamTemplateReference teamTemplateRef)
    throws WTException, TeamException;

    public Vector getMembers(RoleHolder2 roleHolder)
    throws WTException;

    public TeamTemplate copyTeamTemplate( WTContainerRef container,
     TeamTemplate existing_team_template, String newName, String description,
     boolean teamTemplateRolesIntact)
    throws WTException;

    public TeamTemplate copyTeamTemplate(
     TeamTemplate existing_team_template, String newName, String description,
     boolean teamTemplateRolesIntact)
    throws WTException;

    public TeamTemplate getTeamTemplate(WTContainerRef container,
     String name) throws WTException, TeamException;

    public TeamTemplate getTeamTemplate(String name)
    throws WTException, TeamException;

    /**
     * creates a team from team template.
     */
    public TeamReference createTeam(TeamTemplateReference teamTemplateRef,
            String modelKey, String name, Persistable roleHolder)
            throws WTException;

    /**
     * Creates a team whose roles are taken from an existing role holder rather than from a
     * template.
     */
    public TeamReference createTeam(WTRoleHolder2 roleHolder, String teamName,
     Persistable persistable)
    throws WTException;

    public TeamTemplateReference createTeamTemplate(WTContainerRef container,
            String name, String description, String modelKey,
            TeamCategory category, boolean isActive) throws WTException;

    public TeamTemplate getTeamTemplate(final WTContainerRef container,
                                        final AdministrativeDomain tmplPresentationLocation,
                                        final String name)
        throws WTException, TeamException;

    public TeamDistributionList getTeamDistributionList(final WTContainerRef container,
                                                        final String name)
    throws WTException, TeamException;

    public Vector findCandidateTeamDistributionLists( WTContainerRef container )
    throws WTException, TeamException;

    public Vector findCandidateTeamDistributionLists(WTContainerRef container,
                                                     AdminDomainRef administration_domain)
    throws WTException, TeamException;

    public TeamDistributionList getTeamDistributionList(final WTContainerRef
                                                        container,
                                                        final AdministrativeDomain
                                                        presentatioLocation,
                                                        final String name)
    throws WTException, TeamException;

    public Vector getTeamTemplateNames(WTContainerRef container)
    throws WTException;

    public Vector findTeamTemplates(WTContainerRef container)
    throws WTException;

    /**
     * @return a List of TeamTemplates of the container.
     * @throws WTException
     * @throws TeamException
     */
    public Vector getTeamTemplates(WTContainerRef container)
    throws WTException, TeamException;


    /**
     * This method will set the TeamTemplate for the TeamManaged.
     * @param teamManaged the TeamManaged who's team template will be set.
     * @param name The name of the TeamTemplate to set.
     * @exception TeamException
     * @exception WTException
     * @return Returns a reference to the TeamManaged
     */
    public TeamManaged setTeamTemplate(WTContainerRef container,
     final TeamManaged teamManaged,
     final String name,
     final String description) throws WTException, TeamException, WTPropertyVetoException;

    /**
     * Returns participants grouped by role for the holder.
     */
    public HashMap findAllParticipantsByRole(final WTRoleHolder2 roleHolder)
            throws WTException;

    /**
     * The processor service reads this shape of data as a map from Role to a List of
     * WTPrincipalReference.
     */
    public Map populateRolePrincipalHash(WTRoleHolder2 roleHolder) throws WTException;

    /**
     * Maps each Role to a List of ActorRole.
     */
    public Map populateRoleActorRoleMap(WTActorRoleHolder2 roleHolder) throws WTException;

    /**
  	 * Create roles  and Team for LifeCycleManaged objects.
  	 *
  	 */
  	public WTList createTeams(final WTList objs,
  	    final List teamTemplate, WTRoleHolder2 roleHolder) throws WTException;


    /**
  	 * Update Cache
  	 *
  	 */
  	public void updateCache(WTRoleHolder2 old_rh, WTRoleHolder2 new_rh) throws WTException;


    /**
     * This method will set the Roles, RolePrincipalMap and RoleActorRoleMap
     * for lifeCycleManaged object from parent object.
     *
     * @exception WTException
     */
  	public void augmentRoles(LifeCycleManaged lcmanaged, TeamReference parent)
        throws WTException,LifeCycleException;

    /**
     * Looks up a team by model key.
     */
    public Team getTeam(String modelKey) throws WTException;
    /**
     * Like getTeamTemplate(container, name), restricted to enabled templates.
     */
    public TeamTemplate getEnabledTeamTemplate(WTContainerRef container,
            String name) throws WTException, TeamException;
    /**
     * When activeOnly is true, inactive templates are left out.
     */
    public Vector findTeamTemplates(WTContainerRef container, boolean activeOnly)
            throws WTException;
    public Vector getTeamTemplates(WTContainerRef container,
            boolean activeOnly) throws WTException, TeamException;

  	/**
     * add principals to roles.
     *
     */
  	public void addRolePrincipalMap(
  	    final HashMap previousTeamRolePrincipal, WTRoleHolder2 roleHolder )
        throws WTException ;

  	/**
     * Reset Multiple Team.
     *
     */
  	public int resetMultipleTeam( final HashMap objects )
        throws WTException ;

    /**
     * Update Team or Augment Team with tasks from multiple projects.
     *
     */
  	public Team updateAugmentTaskTeam( Team team, final Hashtable projToRoles,
  	        final Hashtable taskToCount, TeamManaged project, final boolean isIncluded )
        throws WTException ;


  	/**
     * This method will set the Roles, RolePrincipalMap and RoleActorRoleMap
     * for lifeCycleManaged objects from their parent Team.
     *
     * @exception WTException
     */
    public WTCollection augmentRoles(HashMap<LifeCycleManaged, TeamReference> hashMap)
    throws WTException,LifeCycleException;

    /**
     * Unlike createTeamTemplate, this is the save entry point taking the same arguments. Its
     * return value references the stored template.
     */
    public TeamTemplateReference saveTeamTemplate(WTContainerRef container,
            String name, String description, String modelKey,
            TeamCategory category, boolean isActive) throws WTException;
}
