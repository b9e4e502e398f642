package wt.team;

import java.io.Serializable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.apache.log4j.Logger;
import wt.admin.AdminDomainRef;
import wt.admin.AdministrativeDomainManagerEvent;
import wt.admin.DomainAdministered;
import wt.events.KeyedEvent;
import wt.fc.BinaryLink;
import wt.fc.IdentityServiceEvent;
import wt.fc.Link;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceManagerEvent;
import wt.fc.QueryResult;
import wt.fc.SequencePool;
import wt.fc.StandardPersistenceManager;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTKeyedMap;
import wt.fc.collections.WTSet;
import wt.fc.collections.WTValuedMap;
import wt.folder.CabinetBased;
import wt.folder.FolderHelper;
import wt.identity.IdentityFactory;
import wt.inf.container.WTContained;
import wt.inf.container.WTContainerHelper;
import wt.inf.team.ContainerTeam;
import wt.inf.team.ContainerTeamHelper;
import wt.inf.team.ContainerTeamManaged;
import wt.inf.team.ContainerTeamServiceEvent;
import wt.log4j.LogR;
import wt.method.MethodContext;
import wt.org.OrganizationServicesEvent;
import wt.org.WTGroup;
import wt.org.WTPrincipal;
import wt.org.WTUser;
import wt.pom.PersistenceException;
import wt.pom.Transaction;
import wt.pom.TransactionListener;
import wt.services.ManagerException;
import wt.services.ManagerService;
import wt.services.ServiceEventListenerAdapter;
import wt.services.StandardManager;
import wt.session.SessionContext;
import wt.session.SessionHelper;
import wt.util.WTException;
import wt.util.WTProperties;
import wt.util.WTPropertyVetoException;
import wt.util.WTRuntimeException;
import wt.vc.Iterated;
import wt.vc.VersionControlServiceEvent;
import wt.vc.wip.WorkInProgressHelper;
import wt.vc.wip.WorkInProgressServiceEvent;
import wt.vc.wip.Workable;

/**
 * Standard implementation of the TeamService and TeamServiceSvr.
 */
public class StandardTeamService extends StandardManager
    implements TeamServiceSvr, TeamService, Serializable 
{

    private static final String RESOURCE = "wt.team.teamResource";
    private static final String CLASSNAME = StandardTeamService.class.getName();
    private static final Object IGNORE_DELETE_KEY = new Object ();
    public static final Object TEAM = new Object ();

    static private final String teamKey = "Team";

    public static final String RETEAM_WITHOUT_MODIFYING = "RETEAM_WITHOUT_MODIFYING";

    private static final String SERVICE_NAME = "TeamService";

    private static final boolean ENABLED_ONLY;
    private static final boolean ADD_LC_ROLES_IN_CREATE;
    private static final boolean BYPASS_DELETE_EVENT_DISPATCH;
    private static final boolean ALLOW_RERESOLUTION_LC_ROLES;
    private static final SequencePool sequencePool;
    /**
     * This is the MethodContext key under which the PRE_UNDO_CHECKOUT listener stores its target
     * map. The PRE_DELETE multi-object listener reads it later in the same method context.
     */
    private static final Object UNDO_CHECKOUT_KEY = new Object();

    private static int CHUNKSIZE;
    private static final boolean ADD_ENTIRE_CONTAINER_TEAM;
    private static int TEAM_CHUNKSIZE;
    private static final boolean RERESOLVE_CONTAINER_TEAM;
    private static final boolean PRESERVE_ROLE;

    private static final boolean SETUP_PARTICIPANTS_SHOW_GUEST_ROLE;

    /**
      * This flag is used by StandardTeamService in PRE_NEW_VERSION event
      * If it's true, Revision remains related to TeamTemplate object(if exists) of original object.
      * If it's false, Revision doesn't remain related to TeamTemplate object.
      * Defaulted to false
    */
    private static final boolean RETAIN_TEAM_TEMPLATE_ON_REVISE;

    private static final String TERMINATE_PROCESS_ON_TEAMDELETION = "terminateProcessOnTeamDeletion";

    private static final Logger logger = LogR.getLogger("wt.team");

    private static final String deleteRPMSQL = "delete from roleprincipalmap where ida3a4=?";

    /**
     * Every wt.team.* setting is read once at class load, so a changed property takes effect only
     * after a restart. A failure here throws ExceptionInInitializerError, and the service class
     * cannot load at all.
     */
    static
    {
      try
      {  
        WTProperties wtProps = WTProperties.getLocalProperties();

        ENABLED_ONLY = wtProps.getProperty("wt.team.cache.enabledOnly", false);
        ADD_LC_ROLES_IN_CREATE = wtProps.getProperty("wt.team.addLCRolesInCreate", true);
        BYPASS_DELETE_EVENT_DISPATCH = wtProps.getProperty("wt.team.bypassDeleteEventDispatchOnReteam", true);
        ALLOW_RERESOLUTION_LC_ROLES = wtProps.getProperty("wt.team.re-resolveRoles", false);

        sequencePool = new SequencePool(TeamSequence.class);

        CHUNKSIZE = wtProps.getProperty("wt.team.chunkSize", 900);

        ADD_ENTIRE_CONTAINER_TEAM = wtProps.getProperty("wt.team.addEntireContainerTeam", false);
        TEAM_CHUNKSIZE = wtProps.getProperty("wt.team.teamChunkSize", 2000);
        RERESOLVE_CONTAINER_TEAM = wtProps.getProperty("wt.team.re-resolveContainerTeam", false);
        PRESERVE_ROLE = wtProps.getProperty("wt.team.preserveRole", true);
        SETUP_PARTICIPANTS_SHOW_GUEST_ROLE = wtProps.getProperty("wt.team.setupParticipants.showGuestRoleMembers", true);
       RETAIN_TEAM_TEMPLATE_ON_REVISE = wtProps.getProperty("wt.team.retainTeamTemplateOnRevise", false);
      }
      catch(Throwable  t)
      {
        if(logger.isDebugEnabled())
        {
          logger.debug("TeamService: Error reading wt.team.* properties");
          logger.debug(t.getLocalizedMessage(),t);
        }
        // Rethrowing is also what lets the compiler accept the final fields, since no path leaves
        // them unassigned.
        throw new ExceptionInInitializerError(t);
      }
    }

  /**
   * This listener pushes a team template change into the template cache. The change is pushed when
   * the transaction commits, or at once for an identity change.
   */
  static class TeamTemplateFlusher
      implements TransactionListener
  {
    TeamTemplate template;
    String action;
    /**
     * The cache may be null, so every use checks it first. When it is null, nothing is updated.
     */
    private static TeamTemplateCache templCache = (TeamTemplateCache)TeamTemplateCache.getTeamTemplateCache();

    public TeamTemplateFlusher(TeamTemplate teamTemplate, String as)
    {
      template = teamTemplate;
      action = as;
      // Only an identity change touches the cache before commit. The other actions wait for
      // notifyCommit.
      if (templCache != null && action.equals("PRE_CHANGE_IDENTITY"))
        templCache.update(template, action);
    }

    public void notifyCommit()
    {
      if (templCache != null)
      {
        // After commit, an identity change is reported to the cache as POST_MODIFY. The cache
        // therefore sees two updates: the early one and this one.
        if(action.equals("PRE_CHANGE_IDENTITY"))
          action = "POST_MODIFY";
        templCache.update(template, action);
      }
    }

    /**
     * Rollback makes no cache update.
     */
    public void notifyRollback()
    {

    }
  }


  @Override
  public String getConceptualClassname()
  {
    return CLASSNAME;
  }

  // Add listeners.
  protected void performStartupProcess()
      throws ManagerException
  {
    super.performStartupProcess();
    ManagerService mgr = getManagerService();

    //prevent a team template from being deleted if it is in use
    ServiceEventListenerAdapter seTemplateListener = new ServiceEventListenerAdapter(getConceptualClassname())
    {
      @Override
      public void notifyVetoableEvent(Object event)
          throws WTException
      {

        Persistable obj = (Persistable)((PersistenceManagerEvent)event).getTarget();
        // A template equal to getIgnoreDelete() skips both the in-use check and the cache update.
        if(obj instanceof TeamTemplate && !obj.equals(StandardTeamService.this.getIgnoreDelete()))
        {
          Vector result = StandardTeamService.this.whereUsed(TeamTemplateReference.newTeamTemplateReference((TeamTemplate)obj));

          // Any reference returned by whereUsed vetoes the delete with message "26".
          if(result.size() > 0)
          {
            Object[] objArr = {IdentityFactory.getDisplayIdentifier(obj)};
            TeamException e = new TeamException(StandardTeamService.RESOURCE, "26", objArr);
            if(StandardTeamService.logger.isDebugEnabled())
              StandardTeamService.logger.debug(e.getLocalizedMessage(),e);
            throw e;
          }
          try
          {
            // The cache update is registered only after the in-use check has passed, so a vetoed
            // delete never reaches the cache.
            Transaction.addTransactionListener(new TeamTemplateFlusher((TeamTemplate)obj, "PRE_DELETE"));
          }
          catch (PersistenceException e)
          {
            if (StandardTeamService.logger.isDebugEnabled())
              StandardTeamService.logger.debug(e.getLocalizedMessage(), e);
            throw new WTRuntimeException(e, "Couldn't add transaction listener.");
          }
        }
        // This is independent of the template branch and runs on every PRE_DELETE of a group.
        if(obj instanceof WTGroup)
        {
          StandardTeamService.this.deleteRolePrincipalMaps((WTGroup)obj);
        }

      }

      @Override
      public void notifyVetoableMultiObjectEvent(Object event)
              throws WTException
      {
        WTCollection target = (WTCollection) ((KeyedEvent) event).getEventTarget();
        WTCollection teamManagedObjs = target.subCollection(TeamManaged.class, true);
        // Work on a copy, so the removals below leave the event target untouched.
        WTCollection allObjs = new WTHashSet(teamManagedObjs);
        WTKeyedMap checkedOutObjs = null;
          // The map is present only when a PRE_UNDO_CHECKOUT ran earlier in this method context.
          // Otherwise every team managed target is handed on.
          if (MethodContext.getContext().get(UNDO_CHECKOUT_KEY) != null) 
          {
                checkedOutObjs =  (WTKeyedMap) MethodContext.getContext().get(UNDO_CHECKOUT_KEY);
          }
          // objects mapped to working copies in an undo checkout are not deleted with their teams
          if (checkedOutObjs != null) 
          {
                WTCollection workingCopies = (WTSet) checkedOutObjs.wtKeySet().subCollection(TeamManaged.class, true);
                Iterator it = workingCopies.persistableIterator();
                while (it.hasNext()) 
                {
                   // The value mapped to a working copy key is dropped from the set to delete.
                   // Keys with no mapped value change nothing.
                   Object obj = checkedOutObjs.get(it.next());
                   if (obj != null) 
                         allObjs.remove(obj);
                }
          }
          // When nothing is left to delete, the session switch is skipped as well.
          if(allObjs.size() > 0)
          {
              SessionContext myCtx = null;
              try 
              {
                // The teams are deleted as Administrator. The previous context returned here is
                // restored in finally, even when the delete throws.
                myCtx = SessionContext.newContext();
                SessionHelper.manager.setAdministrator();
                StandardTeamService.this.deleteNonSharedTeams(allObjs);
              } 
              finally 
              {
                if(myCtx != null) 
                {
                        SessionContext.setContext(myCtx);
                }
              }
          }
      }
    };
    mgr.addEventListener(seTemplateListener, PersistenceManagerEvent.generateEventKey("PRE_DELETE"));

    //remember the undo checkout target map for the delete listener
    ServiceEventListenerAdapter seCheckoutListener = new ServiceEventListenerAdapter(getConceptualClassname())
    {
        public void notifyVetoableMultiObjectEvent(Object event) throws WTException {
            WTValuedMap undoCheckoutDataMap = ((WorkInProgressServiceEvent)event).getTargetMap();
            // The map is kept only for the rest of this method context, so that the later
            // PRE_DELETE of the same undo checkout can see it.
            MethodContext.getContext().put(UNDO_CHECKOUT_KEY, undoCheckoutDataMap);
        }
    };
    mgr.addEventListener(seCheckoutListener, WorkInProgressServiceEvent.generateEventKey("PRE_UNDO_CHECKOUT"));

    //delete the role to principal mappings of a principal being disabled
    ServiceEventListenerAdapter seDisableListener = new ServiceEventListenerAdapter(getConceptualClassname())
    {
      public void notifyVetoableEvent(Object event) throws WTException {
        WTPrincipal target = ((OrganizationServicesEvent)event).getPrincipal();
        // The maps are removed before the principal is disabled, and this listener can veto the
        // disable by throwing.
        StandardTeamService.this.deleteRolePrincipalMaps(target);
      }
    };

    mgr.addEventListener(seDisableListener, OrganizationServicesEvent.generateEventKey("PRE_DISABLE"));



    //do not allow a team template to be stored in a personal cabinet
    ServiceEventListenerAdapter seRetainListener = new ServiceEventListenerAdapter(getConceptualClassname())
    {
      @Override
      public void notifyVetoableEvent(Object event) 
          throws WTException {

        Persistable obj = (Persistable)((PersistenceManagerEvent)event).getTarget();
        if(obj instanceof TeamTemplate)
        {       
          // Every TeamTemplate is cast to CabinetBased here. A template in a personal cabinet
          // vetoes the store with message "5" before any cache listener is added.
          if(FolderHelper.inPersonalCabinet((CabinetBased)obj))
          {
              throw new TeamException(RESOURCE,"5",null);
          }
          try {
            Transaction.addTransactionListener(new TeamTemplateFlusher((TeamTemplate)obj, "PRE_STORE"));
          }
          catch (PersistenceException e) {
            if(StandardTeamService.logger.isDebugEnabled())
              StandardTeamService.logger.debug(e.getLocalizedMessage(),e);
            throw new WTRuntimeException(e, "Couldn't add transaction listener.");
          }
        }

      }
    };
    mgr.addEventListener(seRetainListener, PersistenceManagerEvent.generateEventKey("PRE_STORE"));


    //load the role maps of a modified team template and refresh the template cache on commit
    ServiceEventListenerAdapter mergerListener = new ServiceEventListenerAdapter(getConceptualClassname())
    {
      @Override
      public void notifyVetoableEvent(Object event)
          throws WTException
      {
        Persistable target = (Persistable)((PersistenceManagerEvent)event).getTarget();
        if(target instanceof TeamTemplate)
        {
          TeamTemplate tmpl = (TeamTemplate)target;
          try
          {
            // The returned maps are discarded. These calls run only so that the maps are loaded
            // while the transaction is still open.
            tmpl.getRolePrincipalMap();
            tmpl.getRoleActorRoleMap();

            Transaction.addTransactionListener(new TeamTemplateFlusher(tmpl, "POST_MODIFY"));
          }
          catch (PersistenceException e) {
            if(StandardTeamService.logger.isDebugEnabled())
              StandardTeamService.logger.debug(e.getLocalizedMessage(),e);
            throw new WTRuntimeException(e, "Couldn't add transaction listener.");
          }
        }
      }
    };
    mgr.addEventListener(mergerListener, PersistenceManagerEvent.generateEventKey("POST_MODIFY"));

    //this listener inflates the team references of team managed objects in query results
    ServiceEventListenerAdapter filterGuestListener = new ServiceEventListenerAdapter(getConceptualClassname())
    {
      @Override
	public void notifyVetoableEvent(Object event)
        throws WTException
      {
          PersistenceManagerEvent pme = (PersistenceManagerEvent)event;       

          QueryResult result = pme.getQueryResult();
          // Inflation happens only when the display attributes ask for wt.team. Otherwise the
          // result is left unread.
          if (StandardPersistenceManager.requiresInflate("wt.team", pme.getDisplayAttributes())){
              while(result.hasMoreElements()){
                  Object persistable = result.nextElement();
                  // Objects that are not team managed, and those with a null team reference, pass
                  // through unchanged.
                  if (persistable instanceof TeamManaged){
                      TeamReference teamRef = ((TeamManaged)persistable).getTeamId();
                      if( teamRef != null) {
                          teamRef.inflate();
                      }
                  }
              }
              // The loop consumed the result, so it must be reset. Without the reset, later
              // readers of the event would see an empty result.
              result.reset();
          }
      }
    };

    mgr.addEventListener(filterGuestListener, PersistenceManagerEvent.generateEventKey("INFLATE_RESULT"));

    //process the change of the latest iteration when an iteration is superseded
    ServiceEventListenerAdapter versionListener = new ServiceEventListenerAdapter(getConceptualClassname())
    {
      @Override
      public void notifyVetoableEvent(Object event)
          throws WTException
      {
        VersionControlServiceEvent cse = (VersionControlServiceEvent)event;
        Iterated oldVersion = cse.getSupersededIteration();
        Iterated newVersion = cse.getSupersedingIteration();

        if(oldVersion instanceof TeamManaged)
        {
          // When the superseded iteration is team managed, the superseding one is cast to
          // TeamManaged as well.
          StandardTeamService.this.processLatestIterationChange((TeamManaged)oldVersion, (TeamManaged)newVersion);
        }
      }
    };

    mgr.addEventListener(versionListener, VersionControlServiceEvent.generateEventKey("PRE_SUPERSEDE"));

    ServiceEventListenerAdapter cleanupListener = new ServiceEventListenerAdapter(getConceptualClassname())
    {
      @Override
      public void notifyVetoableEvent(Object event)
          throws WTException
      {
        PersistenceManagerEvent pme = (PersistenceManagerEvent)event;
        Persistable target = pme.getTarget();
        Link oldlink = pme.getAssociatedLink();

        // Only these three link types trigger cleanup, and only when the target is a
        // WTRoleHolder2.
        if(target instanceof WTRoleHolder2 && (oldlink instanceof RoleActorRoleLink ||
                                               oldlink instanceof RoleRoleLink ||
                                               oldlink instanceof RolePoolLink))
          StandardTeamService.this.processCleanupLinkEvent((WTRoleHolder2)target, (BinaryLink)oldlink);
      }
    };

    mgr.addEventListener(cleanupListener, PersistenceManagerEvent.generateEventKey("CLEANUP_LINK")); 

    ServiceEventListenerAdapter containerTeamListener = new ServiceEventListenerAdapter(getConceptualClassname())
 {
      /**
       * Overridden to replace a user with another in every container
       * where that container team is used
       */
      @Override
      public void notifyVetoableEvent(Object event) throws WTException
      {
          ContainerTeamServiceEvent ctse = (ContainerTeamServiceEvent) event;
          ContainerTeam ct = (ContainerTeam) ctse.getTarget();
          List containers = ContainerTeamHelper.service.findContainersForTeam(ct);
          WTUser oldUser = ctse.getRemovedUser();
          WTUser newUser = ctse.getUser();
          // The removed user is replaced by the new user in every container that uses this
          // container team.
          for (int i = 0, size = containers.size(); i < size; i++)
          {
              ContainerTeamManaged container = (ContainerTeamManaged) containers.get(i);
              StandardTeamService.this.replaceUserWithAnother(container, oldUser, newUser);
          }
      }
      
    };
    mgr.addEventListener(containerTeamListener, ContainerTeamServiceEvent.generateEventKey(
        "REPLACE_MEMBER"));


      // When the domain of a team managed object changes, the domain of its team is changed as well,
      // as Administrator, unless the object is in a non-classic container or is a working copy.
      ServiceEventListenerAdapter RLSDomainChangeListener = new ServiceEventListenerAdapter(getConceptualClassname())
      {
          public void notifyVetoableEvent(Object event) throws WTException {
              wt.admin.AdministrativeDomainManagerEvent ade = (wt.admin.AdministrativeDomainManagerEvent) event;
              DomainAdministered per = (DomainAdministered) ade.getEventTarget();
              if ((per instanceof TeamManaged)) {
                  // The team's domain is changed as Administrator. The caller's session is
                  // restored in finally, including after the early returns below.
                  SessionContext original = null;
                  try {
                      original = SessionContext.newContext();
                      SessionHelper.manager.setAdministrator();
                      TeamReference teamRef = ((TeamManaged)per).getTeamId();
                      // With no team reference, there is nothing to move.
                      if (teamRef != null) {
                               if (per instanceof WTContained) {
                                    // A null container reference goes on to the domain change.
                                    // Only a non-null, non-classic container stops it.
                                    if ((((WTContained)per).getContainerReference() != null) && !WTContainerHelper.isClassicRef(((WTContained)per).getContainerReference())) {
                                        return;
                                    }
                               }
                               // A working copy's team keeps its domain.
                               if ((per instanceof Workable) && WorkInProgressHelper.isWorkingCopy((Workable)per)) {
                                   return;
                               } else {   
                                   AdminDomainRef toDomainRef = ade.getDomainRef();
                                   StandardTeamService.changeAdministrativeDomain(toDomainRef, teamRef);
                               }
                          }
                } finally {
                      if (original != null) {
                            SessionContext.setContext(original);
                        }
                    }
              }
              
          }
      };

      mgr.addEventListener(RLSDomainChangeListener,  wt.admin.AdministrativeDomainManagerEvent.generateEventKey("PRE_CHANGE_DOMAIN"));
      
        ServiceEventListenerAdapter seReviseListenerAdapter = new ServiceEventListenerAdapter(getConceptualClassname())
        {
                @Override
                public void notifyVetoableEvent(Object event) throws WTException {
                           Iterated wrkCopy = ((VersionControlServiceEvent)event).getIteration();
                           // Reset the team reference on the new version, and the team template reference
                           // too unless it is retained on revise.
                           if(wrkCopy instanceof TeamManaged)
                           {
                               if (logger.isTraceEnabled()) logger.debug("TeamService PRE_NEW_VERSION listener: Set only Team reference null. "
                              		                                   + "Keep team template reference as it is, on " + PersistenceHelper.getObjectIdentifier(wrkCopy));
                               // setTeam returns the object to keep using. The template reset
                               // below is applied to that returned object, not to the original.
                               wrkCopy = (Iterated) setTeam((TeamManaged)wrkCopy, (TeamReference)null);
                               // With the default of false, the new version loses its team
                               // template as well as its team.
                               if( !(RETAIN_TEAM_TEMPLATE_ON_REVISE))
                               {
                            	   if (logger.isTraceEnabled()) logger.trace("TeamService PRE_NEW_VERSION listener: wt.team.retainTeamTemplateOnRevise : " + RETAIN_TEAM_TEMPLATE_ON_REVISE);
                                   wrkCopy = (Iterated) setTeamTemplate((TeamManaged)wrkCopy, (TeamTemplate)null);
                               }
                           }
                }
        };

        getManagerService().addEventListener(seReviseListenerAdapter, VersionControlServiceEvent.generateEventKey("PRE_NEW_VERSION"));
        ServiceEventListenerAdapter identityListener = new ServiceEventListenerAdapter(getConceptualClassname()) {
              public void notifyVetoableEvent(Object event) throws WTException {
                  Object iteration = ((IdentityServiceEvent)event).getEventTarget();
                  if (iteration instanceof TeamTemplate) {
                    try {
                          // The flusher constructor updates the cache right away for
                          // PRE_CHANGE_IDENTITY, before the identity change commits.
                          Transaction.addTransactionListener(new TeamTemplateFlusher((TeamTemplate)iteration, "PRE_CHANGE_IDENTITY"));
                      }
                          catch (PersistenceException e) {
                          if(StandardTeamService.logger.isDebugEnabled())
                              StandardTeamService.logger.debug(e.getLocalizedMessage(),e);
                          throw new WTRuntimeException(e, "Couldn't add transaction listener.");
                      }
                  }
              }
          };
        getManagerService().addEventListener(identityListener, IdentityServiceEvent.generateEventKey("PRE_CHANGE_IDENTITY"));
    }

    public void registerEvents(ManagerService mgr) {
        // This registers the RETEAM branch so that TeamServiceEvent "RETEAM" keys can be
        // dispatched and listened to.
        mgr.addEventBranch(TeamServiceEvent.generateEventKey("RETEAM"),
                           TeamServiceEvent.class.getName(),
                           "RETEAM");
    }

    /**
     * Any listener can veto by throwing, and the exception reaches the caller unchanged.
     */
    protected void dispatchVetoableEvent(String key, TeamManaged obj)
      throws WTException, WTPropertyVetoException
    {
      TeamServiceEvent tse = new TeamServiceEvent(this, key, obj);
      getManagerService().dispatchVetoableEvent(tse, tse.getEventKey());
    }

    /**
     * The service is built through this factory so that initialize() runs before the instance is
     * returned.
     */
    public static StandardTeamService newStandardTeamService()
      throws WTException
    {
      StandardTeamService newStandardTeamService = new StandardTeamService();
      newStandardTeamService.initialize();
      return newStandardTeamService;
    }

}
