package wt.project;

import java.beans.PropertyDescriptor;
import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.Vector;

import wt.access.AccessControlHelper;
import wt.access.AccessPermission;
import wt.admin.AdminDomainRef;
import wt.admin.AdministrativeDomain;
import wt.admin.AdministrativeDomainHelper;
import wt.admin.DomainAdministeredHelper;
import wt.fc.IdentityCollationKeyFactory;
import wt.fc.ObjectReference;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceManagerEvent;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
import wt.fc.StandardPersistenceManager;
import wt.folder.Cabinet;
import wt.folder.CabinetBased;
import wt.folder.CabinetReference;
import wt.folder.FolderEntry;
import wt.folder.FolderHelper;
import wt.folder.Shortcut;
import wt.identity.IdentityFactory;
import wt.introspection.ClassInfo;
import wt.introspection.WTIntrospector;
import wt.method.MethodContext;
import wt.org.WTPrincipal;
import wt.org.WTPrincipalReference;
import wt.pom.Transaction;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.services.ManagerException;
import wt.services.ManagerService;
import wt.services.ServiceEventListenerAdapter;
import wt.services.StandardManager;
import wt.session.SessionContext;
import wt.session.SessionHelper;
import wt.util.SortedEnumeration;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.util.WTProperties;
import wt.util.WTPropertyVetoException;
import wt.vc.Iterated;
import wt.vc.VersionControlHelper;
import wt.vc.VersionControlServiceEvent;
import wt.vc.wip.WorkInProgressHelper;
import wt.vc.wip.Workable;

/**
 * The StandardProjectService class provides the default implementation of the
 * ProjectService interface. The <a href="ProjectService.html">ProjectService</a>
 * interface defines methods for creating and managing project
 * resources. <P>
 *
 * The following properties are supplied to configure the Project Service:<P>
 *
 * <LI>wt.project.verbose property must be set to true to use verbose mode. The default
 * value is false</LI>
 * <P>
 *
 * @see Project
 * @see ProjectService
 * @see ProjectManaged
 * @see ProjectReference
 */
public class StandardProjectService extends StandardManager implements ProjectServiceSvr, ProjectService, Serializable {

    private static final String RESOURCE = "wt.project.projectResource";
    private static final String CLASSNAME = StandardProjectService.class.getName();
    /**
     * A private identity key, so no other code can collide with this entry in the method context.
     */
    private static final Object IGNORE_DELETE_KEY = new Object();
    private static final boolean VERBOSE;
    private static final String SERVICE_NAME = "ProjectService";
    static {
        try {
            // Read once at class load. A failure makes the class unusable, because the error is
            // rethrown as ExceptionInInitializerError.
            VERBOSE = WTProperties.getLocalProperties().getProperty("wt.project.verbose", false);
        }
        catch (Throwable thr) {
            System.err.println("ProjectService: Error reading wt.project.* properties");
            thr.printStackTrace(System.err);
            throw new ExceptionInInitializerError(thr);
        }
    }

    public StandardProjectService() {
    }

    /**
     * The StandardProjectService classname
     */
    public String getConceptualClassname() {
        return CLASSNAME;
    }

    protected void performStartupProcess() throws ManagerException {
        super.performStartupProcess();
        // Add event listener
        getManagerService().addEventListener(new ServiceEventListenerAdapter(getConceptualClassname()) {
            public void notifyVetoableEvent(Object object) throws WTException {
                // Deleting, storing or modifying a Project clears the whole project cache, so
                // cached lookups never return a removed or renamed project. A null cache means
                // caching is switched off, and there is nothing to clear.
                if (((PersistenceManagerEvent)object).getTarget() instanceof Project) {
                    ProjectCache cache = ProjectCache.getProjectCache();
                    if (cache!=null) {
                        cache.clear();
                    }
                }
            } },PersistenceManagerEvent.generateEventKey("PRE_DELETE"));
        getManagerService().addEventListener(new ServiceEventListenerAdapter(getConceptualClassname()) {
            public void notifyVetoableEvent(Object object) throws WTException {
                Persistable persistable = ((PersistenceManagerEvent)object).getTarget();
                if (persistable instanceof ProjectManaged) {
                    // Every ProjectManaged being stored must point at no project or at an enabled
                    // one. A disabled project vetoes the store.
                    validateProject((ProjectManaged)persistable);
                }
                else if (persistable instanceof Project) {
                    // A Project may not be stored in a personal cabinet. The cast assumes every
                    // Project is CabinetBased.
                    if (FolderHelper.inPersonalCabinet((CabinetBased)persistable)) {
                        throw new ProjectException(RESOURCE, "4", null);
                    }
                    ProjectCache cache = ProjectCache.getProjectCache();
                    if (cache!=null) {
                        cache.clear();
                    }
                }
            } },PersistenceManagerEvent.generateEventKey("PRE_STORE"));
        getManagerService().addEventListener(new ServiceEventListenerAdapter(getConceptualClassname()) {
            public void notifyVetoableEvent(Object object) throws WTException {
                if (((PersistenceManagerEvent)object).getTarget() instanceof Project) {
                    ProjectCache cache = ProjectCache.getProjectCache();
                    if (cache!=null) {
                        cache.clear();
                    }
                }
            } },PersistenceManagerEvent.generateEventKey("POST_MODIFY"));
        getManagerService().addEventListener(new ServiceEventListenerAdapter(getConceptualClassname()) {
            public void notifyVetoableEvent(Object object) throws WTException {
                PersistenceManagerEvent pmEvent = (PersistenceManagerEvent)object;
                QueryResult qr = pmEvent.getQueryResult();
                // References are inflated only when the display attributes ask for the project
                // data. That saves a fetch per row for queries that never show the project.
                if (StandardPersistenceManager.requiresInflate("wt.project", ((PersistenceManagerEvent)object).getDisplayAttributes())) {
                    while (qr.hasMoreElements()) {
                        Object newObject = qr.nextElement();
                        if (newObject instanceof ProjectManaged) {
                            ProjectReference ref = ((ProjectManaged)newObject).getProjectId();
                            if (ref !=null) {
                                ref.inflate();
                            }
                        }
                    }
                    // The result is rewound after the walk so the caller can iterate it again from
                    // the start. Without this the caller would see an exhausted result.
                    qr.reset();
                }
            } },PersistenceManagerEvent.generateEventKey("INFLATE_RESULT"));

        getManagerService().addEventListener(new ServiceEventListenerAdapter(getConceptualClassname()) {
            public void notifyVetoableEvent(Object object) throws WTException {
                VersionControlServiceEvent vcEvent = (VersionControlServiceEvent)object;
                Iterated oldIteration = vcEvent.getSupersededIteration();
                Iterated newIteration = vcEvent.getSupersedingIteration();
                if (oldIteration instanceof ProjectManaged) {
                    // When a new iteration supersedes the old one, the old iteration is given the
                    // new iteration's project reference. Both sides are cast to ProjectManaged, so
                    // the superseding iteration is assumed to be ProjectManaged whenever the
                    // superseded one is.
                    processLatestIterationChange((ProjectManaged)oldIteration, (ProjectManaged)newIteration);
                }
            } }, VersionControlServiceEvent.generateEventKey("PRE_SUPERSEDE"));
    }

    public void registerEvents(ManagerService service) {
        // Registers the REPROJECT branch so that doReproject can dispatch ProjectServiceEvents.
        service.addEventBranch(ProjectServiceEvent.generateEventKey("REPROJECT"),
        ProjectServiceEvent.class.getName(), "REPROJECT");
    }

    protected void dispatchVetoableEvent(String eventType, ProjectManaged project)
        throws WTException, WTPropertyVetoException {

        // Listeners registered for the REPROJECT branch can veto. A veto surfaces as an exception
        // to the caller.
        ProjectServiceEvent e = new ProjectServiceEvent(this, eventType, project);
        getManagerService().dispatchVetoableEvent(e, e.getEventKey());
    }

    public static StandardProjectService newStandardProjectService() throws WTException {
        // Instances must be built through this factory so that initialize runs and the listeners
        // get registered.
        StandardProjectService instance = new StandardProjectService();
        instance.initialize();
        return instance;
    }

    /**
     * Returns a collection of WTPrincipals or Groups in each role. Principals are determined in
     * various ways depending on the role, including those defined
     * on the RoleHolder input parameter, those that are derived directly from
     * the RoleHolder, or those associated with another object that is referenced
     * by the Persistable parameter.
     * @param indirectHolder The IndirectRoleHolder object, must not be null.
     * @param actorHolder The ActorRoleHolder object used to lookup with actor
     * principal sources.
     * @param holder The role holder being populated.  Its contents are overwritten
     * as a result of this call.  If the method throws an exception, the its
     * contents are in an undetermined state.
     * @param object The Persistable constructed from the holder.
     * @return The role holder provided as a parameter
     * @throws wt.project.ProjectException if an error occurs resolving the roles
     * @throws wt.util.WTException
     **/
    public WTRoleHolder resolveRoles( IndirectRoleHolder indirectHolder, ActorRoleHolder actorHolder, RoleHolder holder, Persistable object)
        throws ProjectException, WTException {

        if (StandardProjectService.VERBOSE) {
            System.out.println("Enter resolveRoles");
        }

        // validate parameters
        if (indirectHolder == null) {
            // A null indirect holder is rejected before any work. A null holder parameter is not
            // checked and fails on reset.
            Object[] args = {"IndirectRoleHolder"};
            throw new ProjectException(RESOURCE, "11", args);
        }


        RolePrincipalTable roleHolderMap = indirectHolder.getRolePrincipalMap();

        if (StandardProjectService.VERBOSE) {
            System.out.println("Principal map " + roleHolderMap.size() + " entries");
        }

        try {
            // clear out prior data
            holder.setRolePrincipalMap(new RolePrincipalTable());

            Role thisRole = null;
            Enumeration roleEnumeration = indirectHolder.getRoles();

            if (StandardProjectService.VERBOSE) {
                System.out.println("Attempt to resolve all the roles");
            }

            while (roleEnumeration.hasMoreElements()) {
                thisRole = (Role)roleEnumeration.nextElement();
                // Each role from the indirect holder is resolved and written in turn. Roles that
                // resolve to nobody are still added, with a null principal.
                Enumeration resolvedPrincipals = resolveRole(thisRole, indirectHolder, actorHolder, object);
                applyResolution(thisRole, resolvedPrincipals, holder);
            }

           if (StandardProjectService.VERBOSE) {
               System.out.println("----Adding project roles to the role holder");
           }

            if (actorHolder != null) {

                roleEnumeration = null;
                Enumeration resolvedPrincipals = null;

                roleEnumeration = actorHolder.getRoles();

                Enumeration roleHRoles = holder.getRoles();

                // Snapshot of the roles already resolved above, so that actor roles never
                // overwrite or duplicate them.
                Vector existingRoles = new Vector();
                Role existingRole = null;

                while (roleHRoles.hasMoreElements()) {
                    existingRole = (Role)roleHRoles.nextElement();
                    existingRoles.addElement(existingRole);
                }

                // Resolve only the actor roles not already present in the holder
                while (roleEnumeration.hasMoreElements()) {
                    Role role = (Role)roleEnumeration.nextElement();

                    // Actor roles are added only when the indirect holder did not already define
                    // the same role. The indirect holder's resolution wins.
                    if (!existingRoles.contains(role)) {
                        Enumeration actorPrincipals = resolveByAllPrincipals(role, actorHolder, object);
                        applyResolution(role, actorPrincipals, holder);
                    }
                }

            }
        }
        catch (WTPropertyVetoException wtpve) {
            throw new WTException(wtpve);
        }

        if (StandardProjectService.VERBOSE) {
            System.out.println("Exit resolveRoles ");
        }

        // The cast assumes the caller passed a WTRoleHolder as the holder. Any other RoleHolder
        // fails here, after all the work is done.
        return (WTRoleHolder)holder;
    }

    /**
     * Returns the principal reference for an ActorRole
     * @param actorRole The role being resolved
     * @param object The Persistable object containing the actor role association
     * @return The person principal found or the session principal if not found
     * @throws wt.project.ProjectException if an error occurs resolving the role
     * @throws wt.util.WTException
     **/
    public WTPrincipalReference resolveActorRole(ActorRole actorRole, Persistable object)
                                throws ProjectException, WTException {
        if (StandardProjectService.VERBOSE) {
            System.out.println("Enter resolveActorRole: " + actorRole.toString());
        }

        WTPrincipalReference userRef = null;
        Method method;

        try {

            ClassInfo oclass = WTIntrospector.getClassInfo(object.getClass());
            // The actor role's lowercase name is used as a bean property name on the object. For
            // example, a role named CREATOR reads the "creator" property.
            String cookieName = actorRole.toString().toLowerCase();
            PropertyDescriptor pd = oclass.getReadPropertyDescriptor(cookieName);
            method = pd.getReadMethod();

            // The getter is called with no arguments. Its result must be a WTPrincipalReference,
            // or the cast fails with a ClassCastException, which is not caught below.
            userRef = (WTPrincipalReference)method.invoke(object, null);
        }
        catch (WTException wte) {
            // a getter on the object was not found for this role.
            // the source will be the session owner.
            if (StandardProjectService.VERBOSE) {
                System.out.println("Actor Role " + actorRole.toString() + " getter method not found on object.  Encountered WTException:  ");
                wte.printStackTrace();
            }
        }
        catch (InvocationTargetException ite) {
            if (StandardProjectService.VERBOSE) {
                System.out.println("Actor Role " + actorRole.toString() + " getter method not found on object.  Encountered InvocationTargetException:  ");
                ite.printStackTrace();
            }
        }
        catch (IllegalAccessException iae) {
            if (StandardProjectService.VERBOSE) {
                System.out.println("Actor Role " + actorRole.toString() + " getter method not found on object.  Encountered IllegalAccessException:  ");
                iae.printStackTrace();
            }
        }

        // if the getter method was not found on the persistable then use the principal
        // that is currently running the app.
        if (userRef == null) {
            // When there is no getter or it returns null, the role resolves to the principal
            // running the current session. So this method never returns null.
            userRef = WTPrincipalReference.newWTPrincipalReference( SessionHelper.manager.getPrincipal() );
        }

        if (StandardProjectService.VERBOSE) {
            System.out.println("Exit resolveActorRole.  Found: " + userRef.getName());
        }

        return userRef;
    }

    /**
     * Re-assigns the Project to which this ProjectManaged belongs,
     * regardless of version and iteration.
     * @param object The ProjectManaged that will be re-assigned
     * @param project The ProjectReference to which the object will reference
     * @return The ProjectManaged with a new ProjectReference
     * @throws wt.project.ProjectException wt exception occurs while project does is disbled
     * @throws wt.util.WTException
     **/
    public ProjectManaged doReproject(ProjectManaged object, ProjectReference project)throws WTException,ProjectException {

        Transaction xact = null;

        if (StandardProjectService.VERBOSE) {
            System.out.println("Enter doReproject:" + IdentityFactory.getDisplayIdentifier(object) + '\n' + "Project=" + object.getProjectName());
        }

        try {
            // Updating the object and dispatching REPROJECT run in one transaction. A veto from
            // any listener rolls back the update.
            xact = new Transaction();
            xact.start();

            Project resolvedProject;
            // A null reference clears the object's project.
            if (project!=null) {
                resolvedProject = (Project)project.getObject();
            }
            else {
                resolvedProject = null;
            }

            object = setProject(object, resolvedProject);
            PersistenceServerHelper.manager.update((Persistable)object);
            dispatchVetoableEvent("REPROJECT", object);
            xact.commit();
            // The transaction is nulled after commit, so the finally block rolls back only on
            // failure.
            xact = null;
        }
        catch ( WTPropertyVetoException wtpve) {
            // A veto is rethrown as a ProjectException. The rollback in the finally block still
            // runs.
            throw new ProjectException(wtpve);
        }
        finally {
            if (xact!=null) {
                xact.rollback();
            }
        }

        if (StandardProjectService.VERBOSE) {
            System.out.println("Exit doReproject");
        }

        return object;
    }

    /**
     * Validates that reprojecting a ProjectManagedobject to a given
     * Project is allowed.  The association is permissible if the
     * ProjectManaged object is the latest iteration, it is not checked
     * out or it is not a working copy.
     * If the project is not null then the Project must be enabled.
     * @param object The ProjectManaged that will be re-assigned
     * @param projectRef The ProjectReference to which the object will reference
     * @return The given ProjectManaged
     * @throws wt.project.ProjectException If the association is not allowed
     * @throws wt.util.WTException wt exception occurs while getting the project
     **/
    public ProjectManaged validateReproject(ProjectManaged object, ProjectReference projectRef) throws WTException,ProjectException {
        // validate project enabled
        if (projectRef !=null) {
            // A null reference skips the enabled check, so moving an object out of every project
            // is always allowed by this test.
            Project project = (Project)projectRef.getObject();
            if (!project.isEnabled()) {
                Object[] args = { IdentityFactory.getDisplayIdentifier(project), IdentityFactory.getDisplayIdentity( object ) };
                throw new ProjectException( RESOURCE, "22", args );
            }
        }

        String strDisplay = WTMessage.getLocalizedMessage(RESOURCE, "15", null);
        // Checks run in order: latest iteration, then modify access, then working copy, then
        // checked out. The first failure is the one reported.
        validateIsLatestIteration(object, strDisplay);
        AccessControlHelper.manager.checkAccess( object, AccessPermission.MODIFY );

        if (isWorkingCopy(object)) {
            throw new ProjectException(RESOURCE, "17", null);
        }
        if (isCheckedOut(object)) {
            Object[] args = {strDisplay};
            throw new ProjectException(RESOURCE, "20", args);
        }
        return object;
    }

    /**
     * Returns the Projects found within the given AdministrativeDomain
     * @param domainName The name of the AdministrativeDomain that contains the Projects
     * @return A Vector of ObjectReference(s) for those Project(s) found within the AdministrativeDomain
     * @throws wt.project.ProjectException wt exception occurs while finding the projects
     * @throws wt.util.WTException
     **/
    public Vector getCandidateProjects(String domainName) throws WTException,ProjectException {
        if (StandardProjectService.VERBOSE) {
            System.out.println("Enter getCandidateProjects" + domainName);
        }
        AdministrativeDomain domain = null;
        if (domainName != null) {
            domain = AdministrativeDomainHelper.manager.getDomain(domainName);
        }
        if (StandardProjectService.VERBOSE) {
            System.out.println("Exit getCandidateProjects");
        }
        return findProjectsByDomain(domain);
        
    }
 
    /**
     * Returns the Projects that are currently available
     * @return A Vector of ObjectReference(s) for those Project(s) available
     * @throws wt.project.ProjectException wt exception occurs while finding the projects
     * @throws wt.util.WTException
     **/
    public Vector getCandidateProjects() throws WTException,ProjectException {
        if (StandardProjectService.VERBOSE) {
            System.out.println("Enter getCandidateProjects()");
        }
        Vector result = new Vector();
        ProjectCache cache = ProjectCache.getProjectCache();
        // The cached path filters on enabled and READ access in memory. The query path filters
        // only on enabled and keeps the order from the sorted conversion.
        if (cache!=null) { // Use cached query if project service cache is enabled...
            Enumeration items = cache.getEntries();
            while (items.hasMoreElements()) {
                ProjectReference ref = (ProjectReference)items.nextElement();
                Project project = (Project)ref.getObject();
                if ( project.isEnabled() && AccessControlHelper.manager.hasAccess( project, AccessPermission.READ ) ) {
                    result.addElement(ref);
                }
            }
        }
        else {
            QuerySpec qSpec = new QuerySpec(Project.class);
            qSpec.appendSearchCondition( new SearchCondition(Project.class, "enabled", "TRUE") );
            QueryResult qr = PersistenceHelper.manager.find(qSpec);
            result = projectQRtoProjectRefVector(qr);
        }
        if (StandardProjectService.VERBOSE) {
            System.out.println("Exit getCandidateProjects()");
        }
        return result;
    }

    /**
     * Returns the Projects found within the given AdministrativeDomain
     * @param dRef The DomainRef that contains the Projects
     * @return A Vector of ObjectReference(s) for those Project(s) found within the AdministrativeDomain
     * @throws wt.project.ProjectException wt exception occurs while finding the projects
     * @throws wt.util.WTException
     **/
    public Vector getCandidateProjects(AdminDomainRef dRef) throws WTException,ProjectException {
        if (StandardProjectService.VERBOSE) {
            System.out.println("Enter getCandidateProjects(domainRef)");
        }
        AdministrativeDomain domain = null;
        if (dRef != null) {
            domain = (AdministrativeDomain)dRef.getObject();
        }
        if (StandardProjectService.VERBOSE) {
            System.out.println("Exit getCandidateProjects");
        }
        return findProjectsByDomain(domain);
    }

    /**
     * Returns an Array of all the ProjectRoles found for all ProjectManaged classes.
     * @return An Array of all the ProjectRoles found for all ProjectManaged classes
     * @throws wt.util.WTException
     **/
    public Role[] allRoles() throws WTException {
        return Role.getRoleSet();
    }

    /**
     * Returns the Project referenced by the given ProjectManaged
     * @param object The Persistable that references the Project
     * @return The Project referenced by the given ProjectManaged: if it exists, null otherwise.
     * @throws wt.project.ProjectException wt exception occurs while getting the project
     * @throws wt.util.WTException
     **/
    public Project getProject(ProjectManaged object) throws WTException,ProjectException {
        Project result = null;
        ProjectReference ref = object.getProjectId();
        if (ref !=null) {
            result = (Project)ref.getObject();
        }
        return result;
    }

    /**
     * Returns the Project that is found within the given AdministrativeDomain using
     * the project name
     * @param domain The AdministrativeDomain that contains the Project
     * @param projectName The name of the Project. This string is case sensitive and
     * may not be null.
     * @return The Project with the given project name in the given domain.
     * @throws wt.project.ProjectException wt exception occurs while getting the project
     * @throws wt.util.WTException
     **/
    public Project getProject(AdministrativeDomain domain, String projectName) throws WTException,ProjectException {
        if (StandardProjectService.VERBOSE) {
            System.out.println("Enter getProject:" + projectName);
        }
        Project result = null;
        ProjectCache cache = ProjectCache.getProjectCache();
        if (cache!=null) { // Use cached query if project service cache is enabled...
            int count = 0;
            Enumeration items = cache.getEntries();
            while (items.hasMoreElements()) {
                ProjectReference ref = (ProjectReference)items.nextElement();
                Project thisProject = (Project)ref.getObject();
                if (AccessControlHelper.manager.hasAccess( ref.getObject(), AccessPermission.READ )) {
                    // Domains are compared by name, not by identity. The domain must not be null,
                    // or getName throws.
                    if (((AdministrativeDomain)thisProject.getDomainRef().getObject()).getName().equals(domain.getName())
                    && thisProject.getName().equals(projectName)) {
                        result = thisProject;
                        count++;
                    }
                }
            }
            // The cache path throws when nothing matches, while the query path below returns null.
            // Callers see different results depending on whether caching is on.
            if (result==null) {
                Object[] args = {projectName, domain};
                throw new ProjectException(RESOURCE, "9", args);
            }
            else if (count > 1) {
                Object[] args = {domain, projectName};
                throw new ProjectException(RESOURCE, "10", args);
            }
        }
        else {
            try { // Use query if project service cache is not enabled...
                QuerySpec qSpec = new QuerySpec(Project.class);
                qSpec.appendWhere(DomainAdministeredHelper.getSearchCondition(domain));
                qSpec.appendAnd();
                qSpec.appendWhere( new SearchCondition( Project.class, "name", "=", projectName ) );
                QueryResult queryResult = PersistenceServerHelper.manager.query( qSpec );
                // Only the first row is taken. Duplicates are not reported on this path.
                if ( queryResult.hasMoreElements() ) {
                result = (Project)queryResult.nextElement();
                }
            }
            catch ( WTException wte ) {
                throw new ProjectException(wte);
            }
        }
        if (StandardProjectService.VERBOSE) {
            System.out.println("Exit getProject");
            if (result==null) {
                System.out.println("Not Found:" + projectName);
            }
            else {
                System.out.println("Found:" + result.getIdentity());
            }
        }
        return result;
    }


    /**
     * Returns the Project referenced by a given identity.  The identity string is 
     * the project name for the project, followed by a space, followed by the domain
     * path of the project in parenthesis (e.g. myProject (/Domain/Path)).
     * @param identityString The identity of the project in the format 
     * projectName (domain path).
     * @return The project matching this identity, if it exists.  Null in other cases.
     * @throws wt.project.ProjectException wt exception occurs while getting the project
     * @throws wt.util.WTException
     **/
    public Project getProject(String identityString) throws WTException,ProjectException {
        if (StandardProjectService.VERBOSE) {
            System.out.println("Enter getProject:" + identityString);
        }
        
        // Look for a Project object with this name.
        QuerySpec qSpec = new QuerySpec(Project.class);
        qSpec.appendWhere(new SearchCondition(Project.class, "name", "=", identityString));
        QueryResult queryResult = PersistenceServerHelper.manager.query(qSpec);

		if ( StandardProjectService.VERBOSE )
		{
			System.out.println("Found " + queryResult.size() + " Project Objects by name lookup");
		}

        // If there are more than one, we cannot tell which one to return.
        if (queryResult.size() > 1){
	        String projectObjectIdentities = getStringOfProjectIdentities(queryResult);
            Object[] args = {projectObjectIdentities};
            throw new WTException(RESOURCE, "24", args);
		}

        // If there is one, return that one.
        else if (queryResult.size() == 1)
            return (Project) queryResult.nextElement();
            
		
        // Try to parse the project project name and domain path out of the seed.
        String projectName = "";
        String domainPath = "";
        Project result = null;

		/* Parse out the project name and domain path.
	 	 * parenIndex is the index of the first open parenthesis, before the domain path;
		 * finalParenIndex is the index of the first closing parenthesis in the seed.
	 	 */
	
        String seed = identityString.trim();

        // The expected form is "name (domain path)". For "Docs (/Default/Eng)" this gives
        // projectName "Docs" and domainPath "/Default/Eng".
        int parenIndex = seed.indexOf("(");
        int finalParenIndex = seed.indexOf(")");
	
        // If there is no open paren, just give up
        if (parenIndex > 0) {
            domainPath = seed.substring(parenIndex + 1, finalParenIndex);
            // Drops the single character before "(", which is assumed to be the separating space.
            projectName = seed.substring(0, parenIndex - 1);
            if (StandardProjectService.VERBOSE) {
                System.out.println("About to look for projectName = " + projectName);
                System.out.println("About to look for domainPath = " + domainPath);
            }
            AdministrativeDomain aDom = null;
			
            // Search for the administrative domain matching the domain path.
            try {
                aDom = AdministrativeDomainHelper.manager.getDomain(domainPath.trim());
            }
            catch (WTException wte) {
                // Domain lookup failures turn into a null result instead of an exception.
                return null;
            }

            if (aDom == null) {
                return null;
            }
		
            // Search for a project with the given name and domain.
            result = getProject(aDom, projectName);
        }   
        //Format error
        else { // The seed is not of the correct form.
		    return null;
        }

        if (StandardProjectService.VERBOSE) {
            System.out.println("Exit getProject");
            if (result==null) {
                System.out.println("Not Found:" + seed);
            }
            else {
                System.out.println("Found:" + result.getIdentity());
            }
        }
        return result;
    }
    

    /**
     * Sets the Project that is found within the given AdministrativeDomain using
     * the project name and associates it to the given ProjectManaged, regardless of version & iteration.
     * @param object The ProjectManagedthat will be associated with the Project
     * @param projectName The name of the Project
     * @param domain The AdministrativeDomain that contains the Project
     * @return The ProjectManaged that is associated with the Project
     * @throws wt.project.ProjectException wt exception occurs while setting the project
     * @throws wt.util.WTException
     * @throws wt.util.WTPropertyVetoException
     **/
    public ProjectManaged setProject(ProjectManaged object, String projectName, String domain) throws WTException,ProjectException,WTPropertyVetoException {
        Project project = null;
        // Both names are trimmed, and must not be null.
        projectName = projectName.trim();
        domain = domain.trim();
        ProjectCache cache = ProjectCache.getProjectCache();
        if (cache!=null) { // Use cached query if project service cache is enabled...
            int count = 0;
            Enumeration items = cache.getEntries();
            while (items.hasMoreElements()) {
                ProjectReference ref = (ProjectReference)items.nextElement();
                Project thisProject = (Project)ref.getObject();
                if (AccessControlHelper.manager.hasAccess( ref.getObject(), AccessPermission.READ )) {		
                    // The domain is matched by the trimmed name string. Projects the user cannot
                    // read are ignored even if they match.
                    if (((AdministrativeDomain)thisProject.getDomainRef().getObject()).getName().equals(domain)
                    && thisProject.getName().equals(projectName)) {
                        project = thisProject;
                        count++;
                    }
                }
            }
            if (project==null) {
                Object[] args = {projectName, domain};
                throw new ProjectException(RESOURCE, "9", args);
            }
            else if (count > 1) {
                Object[] args = {domain, projectName};
                throw new ProjectException(RESOURCE, "10", args);
            }
        }
        else { // Use query if project service cache is not enabled...
            QuerySpec qSpec = new QuerySpec(Project.class);
            AdministrativeDomain domainObj = AdministrativeDomainHelper.manager.getDomain(domain);
            SearchCondition sc = new SearchCondition(Project.class, "name",
            "=", projectName);
            qSpec.appendWhere(DomainAdministeredHelper.getSearchCondition(domainObj));
            qSpec.appendAnd();
            qSpec.appendWhere(sc);
            QueryResult queryResult = PersistenceHelper.manager.find(qSpec);
            // Exactly one match is needed. Zero gives message 9 and more than one gives message
            // 10, the same as on the cache path.
            if (queryResult.size() != 1) {
                if (queryResult.size() == 0) {
                    Object[] args = {projectName, domain};
                    throw new ProjectException(RESOURCE, "9", args);
                }
                Object[] args = {domain, projectName};
                throw new ProjectException(RESOURCE, "10", args);
            }
            project = (Project)queryResult.nextElement();
        }
        // Only the in-memory reference is set. Nothing is persisted here.
        return setProject(object, project);
    }

    /**
     * Re-assigns the Project to which this ProjectManaged belongs,
     * regardless of version and iteration.  Process includes
     * validation and event notifications
     * @param object The ProjectManaged that will be re-assigned
     * @param project The ProjectReference to which the object will reference
     * @return The ProjectManaged with a new ProjectReference
     * @throws wt.project.ProjectException wt exception occurs while setting the project
     * @throws wt.util.WTException
     **/
    public ProjectManaged reproject(ProjectManaged object, ProjectReference project) throws WTException,ProjectException  {
        if (StandardProjectService.VERBOSE) {
            if (project==null) {
                System.out.println("Enter reproject:" + IdentityFactory.getDisplayIdentifier(object) + " to no project ");
            }
            else {
                System.out.println("Enter reproject:" + IdentityFactory.getDisplayIdentifier(object) + " to " + project.getIdentity());
            }
        }
        // The object is reloaded before validation, so the checks and the update work on stored
        // state and not on the caller's copy.
        ProjectManaged result = (ProjectManaged)PersistenceServerHelper.manager.restore((Persistable)object);  
        validateReproject(result, project);
        result = doReproject(result, project);
        if (StandardProjectService.VERBOSE) {
            System.out.println("Exit reproject");
        }
        // A refreshed copy is returned, so the caller sees any values that listeners or the update
        // changed.
        return (ProjectManaged)PersistenceHelper.manager.refresh((Persistable)result);
    }

    /**
     * Stores the given tag on the current method context, or removes it
     * when the tag is null.
     * @param tag The value to store, or null to clear it
     * @throws wt.util.WTException
     **/
    public void setIgnoreDelete(Object tag) throws WTException {
        // A null tag removes the key, so the value lives only until it is cleared or the method
        // context ends.
        if (tag != null) {
            MethodContext.getContext().put(IGNORE_DELETE_KEY, tag);
        }
        else {
            MethodContext.getContext().remove(IGNORE_DELETE_KEY);
        }
    }
    
   /**
     * Returns the members of the given project. 
     * @param project The Project for which to get the members. 
     * @return The list of principals. 
     * @exception wt.util.WTException general WT exception 
     **/
    public Vector getMembers(Project project) throws WTException {
        return project.getMembers();
    }
    
   /**
     * Creates a new project using the given project as a template, with the given
     * name and folder location. 
     * @param template The Project to copy. 
     * @param projectName New project name. 
     * @param folderPath Folder Path for new object 
     * @param saveFlag save the copy if true 
     * @return The copied Project. 
     * @exception wt.util.WTException general WT exception 
     **/
    public Project copyProject(Project template, String projectName, String folderPath, boolean saveFlag) throws WTException {
    
        if (StandardProjectService.VERBOSE) {
            System.out.println("Enter copyProject");
        }
        Project copy = null;

        try {
            copy = (Project)template.duplicate();

            // An empty name gets a localized prefix plus the template name.
            if (projectName != null && projectName.length() > 0) {
                copy.setName(projectName);
            }
            else {
                String appendedName =  WTMessage.getLocalizedMessage(RESOURCE, "21", null) + " " + template.getName();
                copy.setName(appendedName);
            }
            
            // Without a path, the copy goes into the template's folder.
            if (folderPath != null && folderPath.length() > 0) {
                // path specific
                FolderHelper.assignLocation(copy, folderPath);  
            }
            else {
                // same as template
                FolderHelper.assignLocation(copy, FolderHelper.getFolder(template));
            }

            // When saveFlag is false, the copy is returned unsaved but with its name and location
            // already set.
            if (saveFlag) {
                copy = (Project)PersistenceHelper.manager.save(copy);

                // Refreshed after save, so the returned copy carries the stored state.
                copy = (Project)PersistenceHelper.manager.refresh(copy);
            }
        }
        catch (WTPropertyVetoException wtpve) {
            throw new ProjectException(wtpve);
        }

        if (StandardProjectService.VERBOSE) {
            System.out.println("Exit copyProject");
        }

        return copy;
    }
    
    /**
     * Returns the all the available Projects.
     * @return A Vector of Projects
     * @throws wt.project.ProjectException wt exception occurs while finding the projects
     * @throws wt.util.WTException
     **/
    public Vector getProjects() throws WTException,ProjectException {
        if (StandardProjectService.VERBOSE) {
            System.out.println("Enter getProjects()");
        }
        Vector result = new Vector();
        ProjectCache cache = ProjectCache.getProjectCache();
        // With the cache on, only projects the user can read are returned. The query path does no
        // explicit access check here.
        if (cache!=null) { // Use cached query if project service cache is enabled...
            Enumeration items = cache.getEntries();
            while (items.hasMoreElements()) {
                ProjectReference ref = (ProjectReference)items.nextElement();
                if (AccessControlHelper.manager.hasAccess( ref.getObject(), AccessPermission.READ )) {
                    result.addElement(ref);
                }
            }
        }
        else { // Use query if project service cache is not enabled...
            QuerySpec qSpec = new QuerySpec(Project.class);
            QueryResult qr = PersistenceHelper.manager.find(qSpec);
            result = projectQRtoProjectRefVector(qr);
        }
        if (StandardProjectService.VERBOSE) {
            System.out.println("Exit getProjects()");
        }
        return result;
    }

    /**
     * Gives you a Vector of ObjectReferences of the ProjectManagedobjects 
     * using the specified Project.
     * @param ref The ProjectReference for which to get the ProjectManaged objects that 
     * reference this project
     * @return A Vector of ObjectReference(s) of Persistable
     * @throws wt.project.ProjectException wt exception occurs while getting the objects
     * @throws wt.util.WTException
     **/
    public Vector whereUsed(ProjectReference ref) throws WTException,ProjectException {
        if (StandardProjectService.VERBOSE) {
            System.out.println("Enter whereUsed:" + ref.getName());
        }
        Vector usedObjects = null;
        QueryResult result = null;
        try {
            QuerySpec qSpec = new QuerySpec(ProjectManaged.class);
            // Matches on the project's object identifier in projectId.key. The reference must
            // resolve to a persistent Project.
            qSpec.appendWhere(new SearchCondition(ProjectManaged.class, "projectId.key",
            "=", PersistenceHelper.getObjectIdentifier((Project)(ref.getObject()))));
            result = PersistenceServerHelper.manager.query(qSpec);   
        }  
        catch (WTException wte) {
            throw new ProjectException(wte);
        }
        usedObjects = new Vector();
        while (result.hasMoreElements()) {
            Persistable pm = (Persistable)result.nextElement();
            usedObjects.addElement(ObjectReference.newObjectReference(pm));
        }
        if (StandardProjectService.VERBOSE) {
            System.out.println("Exit whereUsed:" + ref.getName());
        }
        return usedObjects;
    }
    
    /**
     * Makes a team or instance of a ProjectManaged Object.
     * @param object Project with identity set
     * @return Always null
     * @throws wt.util.WTException
     **/
    public ProjectReference createTeamInstance(Persistable object) throws WTException {
        // Placeholder; no team instance is created
        return null;
    }

    /**
     * Returns all of the inferred projects that are enabled and not templates.
     * @return A Vector of enabled inferred projects
     * @throws wt.project.ProjectException wt exception occurs while finding the projects
     * @throws wt.util.WTException
     **/
    public Vector getTeamInstances() throws WTException,ProjectException {
        if (StandardProjectService.VERBOSE) {
            System.out.println("Enter getTeamInstances()");
        }
        Vector result = new Vector();
        QuerySpec qSpec = new QuerySpec(Project.class);
        qSpec.appendSearchCondition( new SearchCondition(Project.class, "enabled", "TRUE") );
        qSpec.appendAnd();
        qSpec.appendSearchCondition( new SearchCondition(Project.class, "template", "FALSE") );
        QueryResult qr = PersistenceHelper.manager.find(qSpec);
        result = projectQRtoProjectRefVector(qr); 
        if (StandardProjectService.VERBOSE) {
            System.out.println("Exit getTeamInstances()");
        }
        return result;
    }

    /**
     * Returns a list of names for the available Projects.
     * @return A Vector of Strings
     * @throws wt.util.WTException
     **/
    public Vector getProjectNames() throws WTException {
        if (StandardProjectService.VERBOSE) {
            System.out.println("Enter getProjectNames()");
        }
        Vector result = new Vector();
        ProjectCache cache = ProjectCache.getProjectCache();
        if (cache!=null) { // Use cached query if project service cache is enabled...
            Enumeration items = cache.getEntries(); 
            while (items.hasMoreElements()) {
                ProjectReference ref = (ProjectReference)items.nextElement();
                Project thisProject = (Project)ref.getObject();
                if (AccessControlHelper.manager.hasAccess( thisProject, AccessPermission.READ )) {		
                    result.addElement(ref.getIdentity()); 
                }
            }
        }
        else { // Use query if project service cache is not enabled...
            QuerySpec qSpec = new QuerySpec(Project.class); 
            QueryResult qr = PersistenceHelper.manager.find(qSpec);
            while (qr.hasMoreElements()) {
                Project project = (Project)qr.nextElement();
                result.addElement(project.getIdentity());
            }
        }
        if (StandardProjectService.VERBOSE) {
            System.out.println("Exit getProjectNames()");
        }
        return result;
    }

    /**
     * Returns a list of enabled names for the available Projects.
     * @return A Vector of Strings
     * @throws wt.util.WTException
     **/
    public Vector getEnabledProjectNames() throws WTException {
        if (StandardProjectService.VERBOSE) {
            // This prints "Exit" at entry.
            System.out.println("Exit getEnabledProjectNames()");
        }
        Vector result = new Vector();
        // The elements are ProjectReferences, which getCandidateProjects returns on both paths.
        Vector projects = getCandidateProjects();
        Enumeration enumer = projects.elements();
        while(enumer.hasMoreElements()) {
            Project project = (Project)((ProjectReference)enumer.nextElement()).getObject();
            result.addElement(project.getIdentity());
        }
        if (StandardProjectService.VERBOSE) {
            System.out.println("Exit getEnabledProjectNames()");
        }
        return result;
    }
    
   /**
     * Returns a String of List of Project Identities from a QueryResult of Projects. 
     * IdentityFactory.getDisplayIdentifier is used to build each string element.
     * @param qr QueryResult of Project objects 
     * @return A String of the Project Identities. 
     * @throws wt.util.WTException
   */
    private String getStringOfProjectIdentities(QueryResult qr) throws WTException, ProjectException {
        // Starts with a single space. Each identity after the first is preceded by the localized
        // separator, for example " A and B".
        String projectObjectIdentities = " ";  // Formatted string of the Project Identities IdentityFactory.getDisplayIdentifier(obj)
        Project p = null;
        int i = 0;                             // Counter used on the QueryResult, will be the number of items in the QueryResult when the iterator is complete
        
        while (qr.hasMoreElements()) {
            p = (Project)qr.nextElement();
            i = i + 1;
            if (i > 1){
                String andString = WTMessage.getLocalizedMessage(RESOURCE, "23", null);
                projectObjectIdentities = projectObjectIdentities + andString; }
            
            projectObjectIdentities = projectObjectIdentities + IdentityFactory.getDisplayIdentifier(p);
	   }

	return projectObjectIdentities;
    }
    

    protected void processLatestIterationChange (ProjectManaged oldIteration, ProjectManaged newIteration) throws WTException {
		if (StandardProjectService.VERBOSE) {
		    System.out.println("Enter processLatestIterationChange" + ":" + getIdentity(oldIteration));
		}
		if (StandardProjectService.VERBOSE) {
		    System.out.println("Status of original ProjectManaged object.....");
		        if (oldIteration.getProjectId() == null) {
		            System.out.println("Project = null ");
		        } else {
		            System.out.println("Project = " + oldIteration.getProjectId().getIdentity());
		        }
		    System.out.println("Status of replacement ProjectManaged object.....");
		        if ( newIteration.getProjectId() == null) {
		            System.out.println("Project = null");
		        } else {
		            System.out.println("Project = " + newIteration.getProjectId().getIdentity());
		        }
		}

		// The old iteration's reference is replaced with the new iteration's own ProjectReference
		// instance, not a copy. A null project on the new iteration clears the old one's project.
		oldIteration = setProject(oldIteration, newIteration.getProjectId());

		if (StandardProjectService.VERBOSE) {
		    System.out.println("Status of original ProjectManaged object after the cookie maintenance is complete.....");
		    if (oldIteration.getProjectId() == null) {
		        System.out.println("Project = null");
		    } else {
		        System.out.println("Project = " + oldIteration.getProjectId().getIdentity());
		    }
		}

	  	if (StandardProjectService.VERBOSE) {
	    	System.out.println("Exit processLatestIterationChange" );
	   	}
    }

    /**
     * Returns a vector containing the Projects of the given AdministrativeDomain
     * and the system domain.
     * @param domain The AdministrativeDomain in which to find Projects
     * @return a Vector of Projects of the given AdministrativeDomain and
     * the system domain.
     * @throws wt.project.ProjectException Exception occurs while looking for the projects
     **/
    private Vector findProjectsByDomain(AdministrativeDomain domain) throws ProjectException {

		if (StandardProjectService.VERBOSE) {
	     	System.out.println("Enter findProjectsByDomain:");
	    	if (domain == null) {
	         	System.out.println(" with NULL domain");
			} else {
		        System.out.println(" with " + domain.toString());
	       	}
	    }
	    QueryResult result = null;
	    Vector projects = null;
	    try {
	        // Searches only enabled template projects in the system domain, or in that domain and
	        // the given one when a domain is passed.
	        QuerySpec   qSpec = new QuerySpec(Project.class);
	        AdministrativeDomain systemDomain = AdministrativeDomainHelper.manager.getDomain(AdministrativeDomainHelper.SYSTEM_DOMAIN);
	       	qSpec.appendWhere(new SearchCondition(Project.class, "enabled", "TRUE"));
			qSpec.appendAnd();
			// only templates
			qSpec.appendWhere(new SearchCondition(Project.class, "template", "TRUE"));
			qSpec.appendAnd();
			// restrict them to the given domain and the system domain
			qSpec.appendOpenParen();
			qSpec.appendWhere(DomainAdministeredHelper.getSearchCondition(systemDomain));
	    	// A null domain limits the search to the system domain.
	    	if (domain!=null) {
                SearchCondition searchCondition = (DomainAdministeredHelper.getSearchCondition(domain));
	            qSpec.appendOr();
	            qSpec.appendWhere(searchCondition);
	       	}
			qSpec.appendCloseParen();
	        result = PersistenceServerHelper.manager.query(qSpec);   
	        projects = projectQRtoProjectRefVector(result);
	    }
	    catch (WTException wte) {
	        throw new ProjectException(wte);
	    }
	    if (StandardProjectService.VERBOSE) {
	        System.out.println("Exit findProjectByDomain:" 
	        + result.size() + " Project(s) found ");
		}
	    return projects;
    }


    private Vector projectQRtoProjectRefVector(QueryResult resultSet) throws WTException {
    	Vector projectRefs = new Vector();
    	// Projects are sorted by identity collation key, so the order does not depend on database
    	// order.
    	SortedEnumeration sorted = new SortedEnumeration(resultSet, 
   			new IdentityCollationKeyFactory());
    	while (sorted.hasMoreElements()) {
        	Project project = (Project)sorted.nextElement();
        	projectRefs.addElement(ProjectReference.newProjectReference(project));
    	}
    	return projectRefs;
    }

    private static Cabinet getContainingCabinet(CabinetBased folderedObject) throws WTException {
        Cabinet cabinet = null;
        // Cabinets stand for themselves. Shortcuts and folder entries resolve through their
        // cabinet reference, and anything else gives null.
        if (folderedObject instanceof Cabinet) {
            cabinet = (Cabinet)folderedObject;
        }
        else if (folderedObject instanceof Shortcut) {
            CabinetReference ref = ((Shortcut)folderedObject).getCabinetReference();
            if (ref!=null) {
                cabinet = (Cabinet)ref.getObject();
            }
        }
        else if (folderedObject instanceof FolderEntry) {
            CabinetReference ref = FolderHelper.getCabinetReference(folderedObject);
            if (ref!=null) {
                cabinet = (Cabinet)ref.getObject();
            }
        }
        return cabinet;
    }

   /**
     * Returns a collection of WT principals for the specified role.  If no principals are 
     * found, an empty enumeration is returned. 
     * @param role The Role for which to get an enumeration of principals. 
     * @param indirectHolder The IndirectRoleHolder object. 
     * @param actorHolder The ActorRoleHolder object used to lookup principals, may be null. 
     * @param object The Persistable constructed from the holder. 
     * @exception wt.project.ProjectException Exception occurs while looking for the project. 
     **/
    private Enumeration resolveRole( Role role, IndirectRoleHolder indirectHolder, ActorRoleHolder actorHolder, Persistable object )
        throws ProjectException,WTException {
    
        if (StandardProjectService.VERBOSE) {
            System.out.println("--------------------------Enter resolveRole: " + role.toString() );
        }
        Enumeration resolvedPrincipals = null;

        // Check ActorRole and then Role
        if (actorHolder != null ) {
  
            /** Resolve role principals using enterprise lookup (ACTOR ROLE)*/
            resolvedPrincipals = resolveByAllPrincipals(role, actorHolder, object);

            // Actor-based principals take priority. Role-target resolution is tried only when they
            // give nothing.
            if ( (resolvedPrincipals != null) && resolvedPrincipals.hasMoreElements()) {
                // No further resolution needed
            }
            else {
                /** If actor not found, then attempt to resolve using Indirect Principals (ROLE) */
                resolvedPrincipals = resolveByRole( role, indirectHolder, actorHolder, object );
            }
        }
    
        /** If all else fails then use the lookup service target (ROLE TARGET)*/
        if ( (resolvedPrincipals == null) || !resolvedPrincipals.hasMoreElements()) {
    
            resolvedPrincipals = resolveByAllPrincipals(role, indirectHolder, object);
        }

        if (StandardProjectService.VERBOSE) {
            System.out.println("Exit resolveRole");
        }
    
        return resolvedPrincipals;
    }

   /**
     * Resolves a role holder using principals defined in all sources. such as principals
     * from an Actor Role and Role
     * @param role The Role being resolved
     * @param actorHolder The ActorRoleHolder object used to lookup principals
     * @param object The Persistable constructed from the holder
     * @return The enumeration of WTPrincipalReference(s)
     * @throws wt.util.WTException
     **/
    private Enumeration resolveByAllPrincipals( Role role, ActorRoleHolder actorHolder, Persistable object ) throws WTException {
        if (StandardProjectService.VERBOSE) {
            System.out.println("Enter resolveAllPrincipals" );
        }
        Enumeration allPrincipals = null;
        Vector fullPrincipalList = new Vector();
        // Actor-derived principals come first, then those assigned directly in the holder.
        // Duplicates are not removed.
        Enumeration actorRolePrincipals = resolveByActorRole( role, actorHolder, object );
        Enumeration rolePrincipals = resolveByPrincipal( role, actorHolder );

        while ( actorRolePrincipals.hasMoreElements() ) {
            fullPrincipalList.addElement( actorRolePrincipals.nextElement() );
        }
        while ( rolePrincipals.hasMoreElements() ) {
            fullPrincipalList.addElement( rolePrincipals.nextElement() );
        }
        allPrincipals = fullPrincipalList.elements();
        if (StandardProjectService.VERBOSE) {
            System.out.println("Exit resolveAllPrincipals" );
        }
        return allPrincipals;
    }

    /**
     * Resolves a role holder using Actor principals found based on
     * custom attributes on an object.
     * @param role The Role being resolved
     * @param actorHolder The ActorRoleHolder object used to lookup principals
     * @param object The Persistable constructed from the holder
     * @return The enumeration of WTPrincipalReference(s)
     * @throws wt.util.WTException
     **/
    private Enumeration resolveByActorRole( Role role, ActorRoleHolder actorHolder, Persistable object ) throws WTException {

        if (StandardProjectService.VERBOSE) {
            System.out.println("Enter resolveByActorRole" );
        }
        Vector actorRolePrincipals = new Vector();
        WTPrincipalReference resolvedPrincipal = null;
        // getActorRoleTarget is called before the null check on actorHolder, so a null actorHolder
        // throws here instead of being skipped.
        Enumeration actorRoles = actorHolder.getActorRoleTarget(role);

        if (actorRoles != null && actorHolder != null) {
            while ( actorRoles.hasMoreElements() ) {
                // resolveActorRole never returns null, so every actor role adds one principal, at
                // worst the session principal.
                resolvedPrincipal = resolveActorRole( (ActorRole)actorRoles.nextElement(), object );

                if (resolvedPrincipal != null) {
                    actorRolePrincipals.addElement(resolvedPrincipal);
                }
            }
        }
        if (StandardProjectService.VERBOSE) {
            System.out.println("Exit resolveByActorRole" );
        }
        return actorRolePrincipals.elements();
    }


    /**
     * Returns the principals assigned to the role in the given holder, or an
     * empty enumeration if there are none
     * @param role The Role being resolved
     * @param holder The RoleHolder to read the principals from, may be null
     * @return The enumeration of principals
     * @throws wt.util.WTException
     **/
    private Enumeration resolveByPrincipal( Role role, RoleHolder holder ) throws WTException {
        if (StandardProjectService.VERBOSE) {
            System.out.println("Enter resolveByPrincipal: " + role.toString() );
        }
        Enumeration rolePrincipals = null;
        Vector fullPrincipalList = null;

        if (holder != null) {
            rolePrincipals = holder.getPrincipals(role);
        }
        
        // A missing principal list is turned into an empty enumeration, so callers can iterate
        // without null checks.
        if (rolePrincipals == null) {
           fullPrincipalList = new Vector();
           rolePrincipals = fullPrincipalList.elements();
        }
        if (StandardProjectService.VERBOSE) {
            System.out.println("Exit resolveByPrincipal" );
        }
        return rolePrincipals;
    }

    /**
     * Resolves a role holder using Actor principals found based on
     * an role holders Actor Role
     * @param role The Role being resolved
     * @param indirectHolder The IndirectRoleHolder whose Actor Role can be used to aqquire Principals
     * @param actorHolder The ActorRoleHolder object used to lookup principals
     * @param object The Persistable constructed from the holder
     * @return The enumeration of WTPrincipalReference(s)
     * @throws wt.util.WTException
     **/

    private Enumeration resolveByRole( Role role, IndirectRoleHolder indirectHolder, ActorRoleHolder actorHolder, Persistable object ) throws WTException {
        if (StandardProjectService.VERBOSE) {
            System.out.println("Enter resolveByRole:" + role.toString() );
        }
        WTPrincipalReference resolvedPrincipal = null;
        Vector roleResolvedPrincipals = new Vector();
        Role principalRole = null;
        Enumeration allPrincipals  = null;
        Enumeration roleTargets = indirectHolder.getRoleTarget(role);

        // Role targets are resolved only with an actor holder. Each target role is expanded
        // through all principal sources, and the results are merged in order.
        if (roleTargets != null && actorHolder != null && roleTargets.hasMoreElements()) {
            while ( roleTargets.hasMoreElements() ) {
                principalRole = (Role)roleTargets.nextElement();
                allPrincipals = resolveByAllPrincipals( principalRole, actorHolder, object );

                while ( allPrincipals != null && allPrincipals.hasMoreElements() ) {
                    resolvedPrincipal = ( WTPrincipalReference )allPrincipals.nextElement();
                    roleResolvedPrincipals.addElement(resolvedPrincipal);
                }
            }
        }
        if (StandardProjectService.VERBOSE) {
            System.out.println("Exit resolveByRole" );
        }
        return roleResolvedPrincipals.elements();
    }


    /**
     * Applies resolved principals to the Role
     * @param role The Role being resolved
     * @param resolvedPrincipals An enumeration of WTPrincipalReference(s)
     * @param principalHolder The RoleHolder containing the resolved role
     * @throws wt.util.WTException
     **/
    private void applyResolution( Role role, Enumeration resolvedPrincipals, RoleHolder principalHolder )
        throws WTException {
                
        if (StandardProjectService.VERBOSE) {
            System.out.println("Enter applyResolution" );
        }
        WTPrincipal resolvedPrincipal;
    
        // An empty resolution still registers the role, with a null principal, so the role shows
        // up in the holder with nobody assigned.
        if (! resolvedPrincipals.hasMoreElements() ) {
                
            // Add the role without a principal
            principalHolder.addPrincipal( role, null );
        }
        else {
                
            // Add the principal(s)
            while (resolvedPrincipals.hasMoreElements() ) {
                WTPrincipalReference pRef = (WTPrincipalReference)resolvedPrincipals.nextElement();
                // Disabled principals are skipped. If every principal is disabled, the role is not
                // added at all, which differs from the empty case above.
                if ( !pRef.isDisabled() ) {
                    resolvedPrincipal = (WTPrincipal)pRef.getObject();
                    principalHolder.addPrincipal( role, resolvedPrincipal );
                    if (StandardProjectService.VERBOSE) {
                        System.out.println("Resolved principal: "+resolvedPrincipal.getName()+" for role: "+role.getDisplay());
                    }
                }
            }
        }
        if (StandardProjectService.VERBOSE) {
            System.out.println("Exit applyResolution" );
        }
    
    }

    private boolean isWorkingCopy(ProjectManaged object) throws WTException {
        boolean workingCopy = false;
        // Non-Workable objects are never working copies and never checked out.
        if (object instanceof Workable && WorkInProgressHelper.isWorkingCopy((Workable)object)) {
            workingCopy = true;
        }
        return workingCopy;
    }

    private boolean isCheckedOut(ProjectManaged object) throws WTException {
        boolean checkedOut = false;
        if (object instanceof Workable && WorkInProgressHelper.isCheckedOut((Workable)object)) {
            checkedOut = true;
        }
        return checkedOut;
    }

    private void validateIsLatestIteration(ProjectManaged object, String strNotLatestMsg) throws WTException {
        // Don't update the project if this is not the latest iteration
        if ( object instanceof Iterated ) {
            // The object is restored from the database before the check, so the latest-iteration
            // test uses the stored state rather than the caller's in-memory copy. A caller holding
            // a stale copy is therefore judged by what is persisted.
            boolean isLatest = VersionControlHelper.isLatestIteration( (Iterated)(ProjectManaged)PersistenceServerHelper.manager.restore((Persistable)object) );
            if (!isLatest) {
                Object[] args = {strNotLatestMsg};
                throw new ProjectException(RESOURCE, "19", args);
            }
        }
    }

    private void validateProject(ProjectManaged object) throws WTException {
        // The project lookup runs as the administrator, so a user who cannot read the Project
        // still gets the "disabled" check on store. The previous effective principal is saved here
        // and must be put back in the finally block.
        WTPrincipal restorePrincipal = SessionContext.setEffectivePrincipal( SessionHelper.manager.getAdministrator() );
        try {
            // validate project enabled
            ProjectReference projectRef = object.getProjectId();
            if (projectRef !=null) {
                Project project = (Project)projectRef.getObject();
                if (!project.isEnabled()) {
                    Object[] args = { IdentityFactory.getDisplayIdentifier(project), IdentityFactory.getDisplayIdentity( object ) };
                    throw new ProjectException(RESOURCE, "22", args);
                }
            }
        }
        finally {
            // This must run even when the check throws, or the rest of the request would keep
            // running with administrator rights.
            SessionContext.setEffectivePrincipal( restorePrincipal );
        }
    }
    
    private ProjectManaged setProject(ProjectManaged object, Project project) throws WTException {   
        try {
            if (project == null) {
                object.setProjectId(null);
                if (StandardProjectService.VERBOSE) {
                    System.out.println("setProject(ProjectManaged,Project): Null Project");
                }
            } 
            else {
                object.setProjectId(ProjectReference.newProjectReference(project));
                if (StandardProjectService.VERBOSE) {
                    System.out.println("setProject(ProjectManaged,Project): Project Identity: " + project.getIdentity());
                }
            }
        }
        catch (WTPropertyVetoException wtpve) {
            throw new ProjectException(wtpve);
        }
        return object;
    }
    
    private ProjectManaged setProject(ProjectManaged object, ProjectReference project) throws WTException {   
        try {
            if (project == null) {
                object.setProjectId(null);
                if (StandardProjectService.VERBOSE) {
                    System.out.println("setProject(ProjectManaged,ProjectReference): Null Project");
                }
            } 
            else {
                object.setProjectId(project);
                if (StandardProjectService.VERBOSE) {
                    System.out.println("setProject(ProjectManaged,ProjectReference): Project Identity: " + project.getIdentity());
                }
            }
        }
        catch (WTPropertyVetoException wtpve) {
            throw new ProjectException(wtpve);
        }
        return object;
    }
    
    // Get a printable identity string for verbose output: the class name, or "unknown" for persistent objects.
    private String getIdentity(ProjectManaged object) {
        String strIdentity = object.getClass().getName();
        // Persistent objects print as "unknown"; only non-persistent ones show their class name.
        if (PersistenceHelper.isPersistent((Persistable)object)) {
            strIdentity = "unknown";
        }
        return strIdentity;
    }
    
    private Object getIgnoreDelete() {
        return MethodContext.getContext().get(IGNORE_DELETE_KEY);
    }
}
