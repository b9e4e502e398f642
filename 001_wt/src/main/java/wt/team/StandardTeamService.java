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
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import wt.access.AccessControlHelper;
import wt.access.AccessPermission;
import wt.events.summary.ModifyTeamSummaryEvent;
import wt.fc.ObjectIdentifier;
import wt.fc.PersistenceServerHelper;
import wt.fc.batch.DeleteBatchSpec;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTList;
import wt.inf.container.WTContainer;
import wt.introspection.WTIntrospector;
import wt.lifecycle.LifeCycleManaged;
import wt.lifecycle.PhaseTemplate;
import wt.org.WTPrincipalReference;
import wt.project.ActorRole;
import wt.project.Role;
import wt.projmgmt.admin.Project2;
import wt.query.ClassTableExpression;
import wt.query.CompositeWhereExpression;
import wt.query.LogicalOperator;
import wt.query.SearchCondition;
import wt.session.SessionServerHelper;
import wt.util.WTMessage;
import wt.admin.AdministrativeDomain;
import wt.admin.DomainAdministeredHelper;
import wt.fc.ObjectReference;
import wt.fc.WTObject;
import wt.ownership.OwnershipHelper;
import wt.query.QuerySpec;
import wt.admin.AdministrativeDomainHelper;
import wt.fc.collections.WTKeyedHashMap;
import wt.inf.container.LookupSpec;
import wt.inf.container.WTContainerRef;
import wt.notify.Notifiable;
import wt.fc.IdentityCollationKeyFactory;
import wt.folder.FolderEntry;
import wt.inf.container.ContainerIterator;
import wt.inf.team.ContainerTeamReference;
import wt.util.SortedEnumeration;
import wt.enterprise.RevisionControlled;
import wt.fc.cache.ReferenceCache;
import wt.inf.container.ExchangeContainer;
import wt.inf.container.OrgContainer;
import wt.inf.library.WTLibrary;
import wt.inf.sharing.DataSharingHelper;
import wt.lifecycle.LifeCycleException;
import wt.lifecycle.LifeCycleHelper;
import wt.locks.LockHelper;
import wt.locks.Lockable;
import wt.org.OrganizationServicesHelper;
import wt.pdmlink.PDMLinkProduct;
import wt.sandbox.SandboxHelper;
import wt.vc.Versionable;
import wt.vc.wip.CheckoutInfo;
import wt.vc.wip.WorkInProgressState;
import wt.workflow.work.WorkflowHelper;
import java.util.Hashtable;
import wt.vc.VersionControlHelper;
import wt.workflow.engine.WfProcess;
import java.math.BigDecimal;
import wt.dataservice.DataServiceFactory;
import wt.dataservice.Datastore;
import wt.dataservice.SQLServer;
import wt.fc.ReferenceFactory;
import wt.fc.batch.UpdateBatchSpec;
import wt.fc.batch.UpdateColumnExpression;
import wt.query.ArrayExpression;
import wt.query.ClassAttribute;
import wt.query.ClassViewExpression;
import wt.query.ConstantExpression;
import wt.query.KeywordExpression;
import wt.query.SQLFunction;
import wt.query.SubSelectExpression;
import wt.fc.ObjectVector;
import wt.fc.collections.CollectionContainsDeletedException;
import wt.fc.collections.CollectionsHelper;
import wt.fc.collections.RefreshSpec;
import wt.query.QueryException;
import wt.fc.ObjectNoLongerExistsException;
import wt.fc.QueryKey;
import wt.folder.Cabinet;
import wt.project.RoleActorRoleTable;
import wt.project.RolePrincipalTable;
import wt.project.RoleRoleTable;
import wt.pds.StatementSpec;
import java.util.ResourceBundle;
import wt.workflow.WfException;
import wt.workflow.engine.WfState;

/**
 * Standard implementation of the TeamService and TeamServiceSvr.
 */
public class StandardTeamService extends StandardManager
    implements TeamServiceSvr, TeamService, Serializable 
{

    private static final String RESOURCE = "wt.team.teamResource";
    private static final String CLASSNAME = StandardTeamService.class.getName();

    /**
     * A private Object used as a MethodContext key is matched by identity, so only code holding
     * this reference can read or set the entry.
     */
    private static final Object IGNORE_DELETE_KEY = new Object();
    public static final Object TEAM = new Object ();

    static private final String teamKey = "Team";

    public static final String RETEAM_WITHOUT_MODIFYING = "RETEAM_WITHOUT_MODIFYING";

    private static final String SERVICE_NAME = "TeamService";
    /**
     * When true, the team template cache lookups are skipped and templates always come from the
     * container lookup queries.
     */
    private static final boolean ENABLED_ONLY;

    /** determine if a lifecycle state's roles are added at team creation time */
    private static final boolean ADD_LC_ROLES_IN_CREATE;
    private static final boolean BYPASS_DELETE_EVENT_DISPATCH;

    /**
     * When true, resolveLCRoles clears the phase roles before re-resolving them and batch-deletes
     * map rows for members no longer resolved.
     */
    private static final boolean ALLOW_RERESOLUTION_LC_ROLES;
    /** sequence pool used for naming teams */
    private static final SequencePool sequencePool;
    /**
     * This is the MethodContext key under which the PRE_UNDO_CHECKOUT listener stores its target
     * map. The PRE_DELETE multi-object listener reads it later in the same method context.
     */
    private static final Object UNDO_CHECKOUT_KEY = new Object();
  /**
   * Number of holder ids put into one IN query by getRPMAndWTPrincipalAttrs.
   */
  private static int CHUNKSIZE;
    private static final boolean ADD_ENTIRE_CONTAINER_TEAM;
    private static int TEAM_CHUNKSIZE;
    /**
     * When set, the roles of the affected teams are augmented again after a user is replaced.
     */
    private static final boolean RERESOLVE_CONTAINER_TEAM;

    /**
     * Chooses how deleteRolePrincipalMaps removes a principal: clear it in maps where it is a
     * role's only member, or delete only the non-team maps.
     */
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
    /**
     * Static logger object, used for logging
     */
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
    private static TeamTemplateCache templCache = TeamTemplateCache.getTeamTemplateCache();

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

        Persistable obj = ((PersistenceManagerEvent)event).getTarget();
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

        Persistable obj = ((PersistenceManagerEvent)event).getTarget();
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
        Persistable target = ((PersistenceManagerEvent)event).getTarget();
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
        if (ttr == null || ttr.getObject() == null || !AccessControlHelper.manager.hasAccess(ttr.getObject(), AccessPermission.READ)) {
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

    /**
     * Gets enabled TeamTemplate objects administered to the domain called
     * from.
     * 
     * @param containerRef
     *            the WTContainerRef of the container to search in.
     * @param domain
     *            the domain that the team templates should be administered
     *            to; may be null.
     * @return Vector
     **/
    @Override
    public Vector findCandidateTeamTemplates(WTContainerRef containerRef, AdminDomainRef domain)
            throws WTException, TeamException {
        if (logger.isTraceEnabled())
            logger.trace("Enter findCandidateTeamTemplates(domainRef)");

        // A null container throws a TeamException with resource key "11" and the argument
        // "containerRef"; the other lookups below use the same rule.
        if (containerRef == null) {
            Object s[] = { "containerRef" };
            throw new TeamException("wt.team.teamResource", "11", s);
        }

        AdministrativeDomain dMain = null;
        // A null domain is passed on as null to the domain finder.
        if (domain != null)
            dMain = (AdministrativeDomain) domain.getObject();

        if (logger.isTraceEnabled())
            logger.trace("Exit findCandidateTeamTemplates");

        return findEnabledTeamTemplatesByDomain(containerRef, dMain);
    }

    /**
     * Creates a copy of a <CODE>TeamTemplate</CODE>. Optionally, the
     * role/participant and role/actor role mappings can also be copied. If no
     * name is given, the copy is named after the original template, prefixed
     * with a localized string. The work is done in a transaction that is rolled
     * back if the copy fails.
     * 
     * @param container
     *            the <code>WTContainerRef</code> of the container that the
     *            copy is placed in; if null, the container of the original is
     *            used.
     * @param oldTemplate
     *            the TeamTemplate to copy.
     * @param name
     *            the name of the copy.
     * @param cabinetPath
     *            the folder path of the copy; if empty, the folder path of the
     *            original is used.
     * @param includeMap
     *            a flag to indicate that the copy should be saved together
     *            with the role mappings of the original.
     * @return the TeamTemplate created.
     **/
    @Override
    public TeamTemplate copyTeamTemplate(WTContainerRef container, TeamTemplate oldTemplate, String name,
            String cabinetPath, boolean includeMap) throws WTException {
        if (logger.isTraceEnabled())
            logger.trace("Enter copyTeamTemplate");
        TeamTemplate newTemplate = null;
        Transaction trx = new Transaction();
        try {
            trx.start();
            // The duplicate is made inside the transaction, so a later failure leaves nothing
            // behind.
            newTemplate = (TeamTemplate) oldTemplate.duplicate();

            // A null or empty name produces the localized prefix, a space and the original name.
            // For example, with a prefix "X" and an original named "Design", the copy is named "X
            // Design".
            if (name == null || name.length() <= 0) {
                String copyName = WTMessage.getLocalizedMessage("wt.team.teamResource", "21", null);
                newTemplate.setName(copyName + " " + oldTemplate.getName());
            } else
                newTemplate.setName(name);

            // The raw container argument is passed here even when it is null. The fallback to the
            // original's container below applies only to the container reference.
            if (cabinetPath == null || cabinetPath.length() <= 0)
                FolderHelper.assignLocation(newTemplate, FolderHelper.getFolderPath((FolderEntry) oldTemplate), container);
            else
                FolderHelper.assignLocation(newTemplate, cabinetPath, container);

            if (container == null)
                newTemplate.setContainerReference(oldTemplate.getContainerReference());
            else
                newTemplate.setContainerReference(container);

            // The copy is owned by the current session principal, not by the owner of the
            // original.
            OwnershipHelper.setOwner(newTemplate, SessionHelper.manager.getPrincipal());

            // if we have been told to, copy the user/role mappings too
            if (includeMap) {
                // The copy is saved first, and newTemplate is replaced by the saved object, so the mapping
                // objects are built against the persisted copy. When includeMap is false, nothing
                // is saved in this method and the caller gets the unsaved duplicate.
                newTemplate = (TeamTemplate) PersistenceHelper.manager.save(newTemplate);
                Map roleMap = cloneMap(oldTemplate.getRolePrincipalMap());
                removeSecuredPrincipals(roleMap);
                // An empty map, for example when every principal was removed above, stores
                // nothing.
                if (roleMap.size() > 0) {
                    WTHashSet set = new WTHashSet();
                    createRolePrincipalMaps(set, newTemplate, roleMap);
                    PersistenceHelper.manager.store(set);
                }
                Map roleActorRoleMap = cloneMap(oldTemplate.getRoleActorRoleMap());
                if (roleActorRoleMap.size() > 0) {
                    WTHashSet set = new WTHashSet();
                    createRoleActorRoleMaps(set, newTemplate, roleActorRoleMap);
                    PersistenceHelper.manager.store(set);
                }
            }
            trx.commit();
            // Clearing the reference marks the commit as done, so the finally block rolls back
            // only when something failed before this point, including unchecked exceptions.
            trx = null;
        } catch (WTPropertyVetoException e) {
            if (logger.isDebugEnabled())
                logger.debug(e.getLocalizedMessage(), e);
            throw new TeamException(e);
        } finally {
            if (trx != null) {
                trx.rollback();
            }
        }
        if (logger.isTraceEnabled())
            logger.trace("Exit copyTeamTemplate");
        return newTemplate;
    }

    /**
     * Gets a TeamTemplate object by name. The team template cache and the
     * method context are checked before the database is queried.
     * 
     * @param container
     *            the WTContainerRef of the container to search in.
     * @param name
     *            the name of the TeamTemplate.
     * @return TeamTemplate
     **/
    @Override
    public TeamTemplate getTeamTemplate(WTContainerRef container, String name) throws WTException, TeamException {

        if (logger.isTraceEnabled())
            logger.trace("Enter getTeamTemplate:" + name);

        if (container == null) {
            Object s[] = { "containerRef" };
            throw new TeamException("wt.team.teamResource", "11", s);
        }

        TeamTemplate tmplt = null;

        TeamTemplateCache cache = TeamTemplateCache.getTeamTemplateCache();

        // The cache is skipped when it is absent or ENABLED_ONLY is set.
        if (cache != null && !ENABLED_ONLY) {
            TeamTemplateReference ref = cache.getTeamTemplateReference(container, name);
            if (ref != null) {
                TeamTemplate thetmp = (TeamTemplate) ref.getObject();
                // A cached template is used only with READ access. Otherwise the lookup falls
                // through to the method context and the database.
                if (AccessControlHelper.manager.hasAccess(thetmp, AccessPermission.READ)) {
                    tmplt = cache.getTeamTemplate(ref);
                    if (tmplt != null)
                        return tmplt;
                }
            }
        }

        // Per-call memo keyed by container and name. Only hits are stored (see below), so a name
        // that is not found is queried again on every call.
        MethodContext context = MethodContext.getContext();
        Object o = context.get(getKey(container, name));
        if (o != null) {
            if (logger.isTraceEnabled())
                logger.trace("===> TeamTemplate found in method context " + name);
            // The memo holds the object as it was before the refresh, while the database path
            // returns a refreshed object.
            return (TeamTemplate) o;
        }
        if (logger.isTraceEnabled())
            logger.trace("===> getTeamTemplate not found in method context.  Querying db " + name);

        QuerySpec qs = new QuerySpec(TeamTemplate.class);
        qs.appendWhere(new SearchCondition(TeamTemplate.class, "name", "=", name));

        LookupSpec spec = new LookupSpec(qs, container);
        try {
            // Asks for all matches, so that the count check below can reject a name that resolves
            // to more than one template.
            spec.setFirstMatchOnly(false);
            spec.setFilterOverrides(true);
        } catch (WTPropertyVetoException e) {
            if (logger.isDebugEnabled())
                logger.debug(e.getLocalizedMessage(), e);

            throw new WTException(e);
        }

        QueryResult qr = WTContainerHelper.service.lookup(spec);

        if (logger.isTraceEnabled())
            logger.trace("Found " + qr.size() + " TeamTemplate Objects by name " + name);

        // More than one match throws, listing the identities of all of them. No match returns
        // null, and a single match is used.
        if (qr.size() > 1) {
            String tmplateIdentities = getStringOfTeamTemplateIdentities(qr);

            Object s[] = { tmplateIdentities };
            throw new WTException("wt.team.teamResource", "31", s);
        } else if (qr.size() == 1) {
            tmplt = (TeamTemplate) qr.nextElement();
        }

        if (logger.isTraceEnabled()) {
            logger.trace("Exit getTeamTemplate");
            if (tmplt == null)
                logger.trace("Not Found:" + name);
            else
                logger.trace("Found:" + tmplt.getIdentity());
        }

        if (tmplt == null)
            return null;
        else {
            context.put(getKey(container, name), tmplt);
            return (TeamTemplate) PersistenceHelper.manager.refresh(tmplt);
        }
    }

    /**
     * Creates a team for the given object from a role holder and stores its
     * role/principal mappings.
     * 
     * @param roleHolder
     *            the role holder the team is created from.
     * @param teamName
     *            the name of the team.
     * @param persistable
     *            the object the team is created for.
     * @return the TeamReference created.
     **/
    @Override
    public TeamReference createTeam(WTRoleHolder2 roleHolder, String teamName, Persistable persistable)
            throws WTException {
        if (logger.isTraceEnabled())
            logger.trace("Entering createTeam for object " + persistable);

        // Creating the team, resolving its members, saving the team and then storing its mappings
        // all happen in one transaction. A failure at any step rolls back all of them.
        Transaction trx = new Transaction();
        SessionServerHelper.manager.isAccessEnforced();
        Team team;
        try {
            trx.start();
            Team newTeam = createTeam(roleHolder, teamName, persistable, false);
            Map roleMap = resolveAllTeamMembers(roleHolder, newTeam, persistable, null);
            WTHashSet set = new WTHashSet();
            team = (Team) createRolePrincipalMaps(set, newTeam, roleMap);
            PersistenceHelper.manager.save(team);
            PersistenceHelper.manager.store(set);
            trx.commit();
            trx = null;
        } finally {
            if (trx != null) {
                trx.rollback();
            }
        }
        return TeamReference.newTeamReference(team);
    }

    /**
     * Creates and persists a TeamTemplate object. If no cabinet is given, the
     * template is placed in the folder of the system domain. The template is
     * saved as the administrator.
     * 
     * @param containerRef
     *            the WTContainerRef of the container that this TeamTemplate is
     *            going to be placed in.
     * @param teamTemplateName
     *            the name of the <code>TeamTemplate</code> that you're
     *            creating, it can be changed at a later date.
     * @param cabinetName
     *            the folder path that this <CODE>TeamTemplate</CODE> is going
     *            to be placed in.
     * @param libraryName
     *            the description of the TeamTemplate.
     * @param teamTemplateCategory
     *            category of the TeamTemplate.
     * @param doAssign
     *            whether the TeamTemplate is enabled.
     * @return the TeamTemplateReference created, or null if it could not be
     *         created.
     **/
    @Override
    public TeamTemplateReference createTeamTemplate(WTContainerRef containerRef, String teamTemplateName,
            String cabinetName, String libraryName, TeamCategory teamTemplateCategory, boolean doAssign)
            throws WTException {
        TeamTemplateReference teamTemplateRef = null;
        TeamTemplate teamTemplate = null;

        if (containerRef == null) {
            Object s[] = { "containerRef" };
            throw new TeamException("wt.team.teamResource", "11", s);
        }

        teamTemplate = TeamTemplate.newTeamTemplate();

        try {
            teamTemplate.setContainerReference(containerRef);
            // An empty or null name leaves the identity unset.
            if (((teamTemplateName != null) && !teamTemplateName.equals(""))) {
                teamTemplate.setTeamTemplateIdentity(teamTemplateName);
            }

            if (((cabinetName != null) && !cabinetName.equals(""))) {
                FolderHelper.assignLocation(teamTemplate, cabinetName, containerRef);
            } else {
                // The default folder is "/" followed by the system domain name.
                FolderHelper.assignLocation(teamTemplate, "/" + AdministrativeDomainHelper.SYSTEM_DOMAIN,
                        containerRef);
            }

            teamTemplate.setEnabled(true);

            if (((libraryName != null) && !libraryName.equals(""))) {
                teamTemplate.setDescription(libraryName);
            }

            if (teamTemplateCategory != null) {
                teamTemplate.setCategory(teamTemplateCategory);
            }

            // The final enabled state comes from doAssign alone.
            if (doAssign)
                teamTemplate.setEnabled(true);
            else
                teamTemplate.setEnabled(false);

            OwnershipHelper.setOwner(teamTemplate, SessionHelper.manager.getPrincipal());
            // The save runs as the administrator, and the previous principal is restored even if
            // the save throws. The owner was set to the caller before this switch, so the caller
            // remains the owner.
            WTPrincipal previousPrincipal = SessionContext
                    .setEffectivePrincipal(SessionHelper.manager.getAdministrator());
            try {
                PersistenceHelper.manager.save(teamTemplate);
            } finally {
                SessionContext.setEffectivePrincipal(previousPrincipal);
            }
            teamTemplate = (TeamTemplate) PersistenceHelper.manager.refresh(teamTemplate);
        } catch (WTException exception) {
            if (logger.isDebugEnabled())
                logger.debug(exception.getLocalizedMessage(), exception);

            return null;
        } catch (WTPropertyVetoException exception) {
            if (logger.isDebugEnabled())
                logger.debug(exception.getLocalizedMessage(), exception);

            return null;
        }
        teamTemplateRef = TeamTemplateReference.newTeamTemplateReference(teamTemplate);
        return teamTemplateRef;
    }

    /**
     * Gets a TeamTemplate Object by name which is administered to the domain
     * called from.
     * 
     * @param container
     *            the WTContainerRef of the container to search in.
     * @param domain
     *            the domain that the team template should be administered to.
     * @param teamTemplateName
     *            the name of the TeamTemplate.
     * @return TeamTemplate
     **/
    @Override
    public TeamTemplate getTeamTemplate(WTContainerRef container, wt.admin.AdministrativeDomain domain,
            String teamTemplateName) throws WTException, TeamException {
        if (logger.isTraceEnabled())
            logger.trace("Enter getTeamTemplate:" + teamTemplateName);

        if (container == null) {
            Object s[] = { "containerRef" };
            throw new TeamException("wt.team.teamResource", "11", s);
        }

        TeamTemplate tmplt = null;

        TeamTemplateCache cache = TeamTemplateCache.getTeamTemplateCache();
        if (cache != null && !ENABLED_ONLY) {
            TeamTemplateReference ref = cache.getTeamTemplateReference(container, teamTemplateName);

            if (ref != null) {
                TeamTemplate theTeamTemplate = (TeamTemplate) ref.getObject();

                if (domain == null) {
                    return theTeamTemplate;
                }

                // Domains are compared by name, not by identity.
                AdministrativeDomain tmpdomain = (AdministrativeDomain) theTeamTemplate.getDomainRef().getObject();

                if (((AccessControlHelper.manager.hasAccess(theTeamTemplate, AccessPermission.READ))
                        && (tmpdomain.getName().equals(domain.getName()))))
                    tmplt = cache.getTeamTemplate(ref);

                // A cache hit always ends here, and the database is never consulted. The result is
                // null unless the caller has READ access and the domain names match.
                return tmplt;
            }

        }
        try {
            QuerySpec qs = new QuerySpec(TeamTemplate.class);

            // to add the domain search condition
            if (domain != null) {
                qs.appendWhere(DomainAdministeredHelper.getSearchCondition(domain));
                qs.appendAnd();
            }

            qs.appendWhere(new SearchCondition(TeamTemplate.class, "name", "=", teamTemplateName));

            LookupSpec spec = new LookupSpec(qs, container);
            QueryResult qr = WTContainerHelper.service.lookup(spec);

            // Only the first result is taken. Unlike the other overload, duplicates are not
            // rejected.
            if (qr.hasMoreElements()) {
                tmplt = (TeamTemplate) qr.nextElement();
            }
        } catch (WTException ce) {
            if (logger.isDebugEnabled())
                logger.debug(ce.getLocalizedMessage(), ce);

            throw new TeamException(ce);
        }

        if (logger.isTraceEnabled()) {
            logger.trace("Exit getTeamTemplate");
            if (tmplt == null)
                logger.trace("Not Found:" + teamTemplateName);
            else
                logger.trace("Found:" + tmplt.getIdentity());
        }

        return tmplt;
    }

    /**
     * Gets TeamDistributionList object by name
     * 
     * @param container
     *            the WTContainerRef of the container to search in.
     * @param name
     *            the name of the team distribution list
     * @return TeamDistributionList
     **/
    @Override
    public TeamDistributionList getTeamDistributionList(WTContainerRef container, String name)
            throws WTException, TeamException {
        if (logger.isTraceEnabled())
            logger.trace("Enter getTeamDistributionList:" + name);

        if (container == null) {
            Object s[] = { "containerRef" };
            throw new TeamException("wt.team.teamResource", "11", s);
        }

        TeamDistributionList tdlRef = null;
        QueryResult qr = null;

        QuerySpec qs = new QuerySpec(TeamDistributionList.class);
        qs.appendWhere(new SearchCondition(TeamDistributionList.class, "name", "=", name));

        // The container filter is added only if TeamDistributionList implements WTContained. The
        // plain find binds the query to exactly this container.
        if (WTContained.class.isAssignableFrom(TeamDistributionList.class)) {
            qs.appendAnd();
            qs.appendWhere(WTContainerHelper.getWhereContainerIs(container));
        }

        qr = PersistenceHelper.manager.find(qs);

        if (logger.isTraceEnabled())
            logger.trace("Found " + qr.size() + " Team Objects by name lookup");

        // More than one list with the name throws, one is returned, and none gives null.
        if (qr.size() > 1) {
            String tmplateIdentities = getStringOfTeamDistributionListIdentities(qr);

            Object s[] = { tmplateIdentities };
            throw new WTException("wt.team.teamResource", "37", s);
        } else if (qr.size() == 1) {
            tdlRef = (TeamDistributionList) qr.nextElement();

            if (logger.isTraceEnabled()) {
                logger.trace("Found:" + tdlRef.getIdentity());
                logger.trace("Exit getTeamDistribtionList");
            }
            return tdlRef;
        } else
            return null;
    }

    /**
     * Gets the enabled team distribution lists of a container.
     * 
     * @param containerRef
     *            the WTContainerRef of the container to search in.
     * @return vector of team distribution lists
     **/
    @Override
    public Vector findCandidateTeamDistributionLists(WTContainerRef containerRef) throws WTException, TeamException {
        if (containerRef == null) {
            Object s[] = { "containerRef" };
            throw new TeamException("wt.team.teamResource", "11", s);
        }

        if (logger.isTraceEnabled())
            logger.trace("Enter findCandidateTeamDistributionLists()");

        Vector cList = new Vector();

        QuerySpec qs = new QuerySpec(TeamDistributionList.class);
        // Only enabled distribution lists are returned.
        qs.appendSearchCondition(new SearchCondition(TeamDistributionList.class, "enabled", "TRUE"));

        if (WTContained.class.isAssignableFrom(TeamDistributionList.class)) {
            qs.appendAnd();
            qs.appendSearchCondition(WTContainerHelper.getWhereContainerIs(containerRef));
        }

        QueryResult qr = PersistenceHelper.manager.find(qs);
        cList = teamDistributionListQRtoTeamDistributionListRefVector(qr);

        if (logger.isTraceEnabled())
            logger.trace("Exit findCandidateTeamDistributionLists()");

        return cList;
    }

    /**
     * Gets enabled TeamDistributionList objects administered to the domain
     * called from.
     * 
     * @param containerRef
     *            the WTContainerRef of the container to search in.
     * @param domain
     *            the domain that the team distribution list should be
     *            administered to.
     * @return Vector
     **/
    @Override
    public Vector findCandidateTeamDistributionLists(WTContainerRef containerRef, AdminDomainRef domain)
            throws WTException, TeamException {
        if (logger.isTraceEnabled())
            logger.trace("Enter findCandidateTeamDistributionLists(domainRef)");

        if (containerRef == null) {
            Object s[] = { "containerRef" };
            throw new TeamException("wt.team.teamResource", "11", s);
        }

        Vector cList = new Vector();

        AdministrativeDomain dMain = null;
        if (domain != null)
            dMain = (AdministrativeDomain) domain.getObject();

        cList = findEnabledTeamDistributionListsByDomain(containerRef, dMain);
        if (logger.isTraceEnabled())
            logger.trace("Exit findCandidateTeams");

        return cList;
    }

    /**
     * Gets a TeamDistributionList object by name which is administered to the
     * domain called from, disabled TeamDistributionList are included.
     * 
     * @param container
     *            the WTContainerRef of the container to search in.
     * @param domain
     *            the domain that the team distribution list should be
     *            administered to.
     * @param distributionlistName
     *            the name of the distribution list.
     * @return TeamDistributionList
     **/
    @Override
    public TeamDistributionList getTeamDistributionList(WTContainerRef container,
            wt.admin.AdministrativeDomain domain, String distributionlistName) throws WTException, TeamException {
        if (logger.isTraceEnabled())
            logger.trace("Enter getTeamDistributionList:" + distributionlistName);

        if (container == null) {
            Object s[] = { "containerRef" };
            throw new TeamException("wt.team.teamResource", "11", s);
        }

        TeamDistributionList tdlist = null;
        try {
            QuerySpec qs = new QuerySpec(TeamDistributionList.class);
            // Unlike the template lookup, the domain condition is always added here; there is no
            // branch for a null domain.
            qs.appendWhere(DomainAdministeredHelper.getSearchCondition(domain));
            qs.appendAnd();
            qs.appendWhere(new SearchCondition(TeamDistributionList.class, "name", "=", distributionlistName));

            if (WTContained.class.isAssignableFrom(TeamDistributionList.class)) {
                qs.appendAnd();
                qs.appendWhere(WTContainerHelper.getWhereContainerIs(container));
            }

            QueryResult qr = PersistenceHelper.manager.find(qs);

            if (qr.hasMoreElements()) {

                tdlist = (TeamDistributionList) qr.nextElement();
            }
        } catch (WTException ce) {
            if (logger.isDebugEnabled())
                logger.debug(ce.getLocalizedMessage(), ce);

            throw new TeamException(ce);
        }
        if (logger.isTraceEnabled()) {
            logger.trace("Exit getTeamDistributionList");
            if (tdlist == null)
                logger.trace("Not Found:" + distributionlistName);
            else
                logger.trace("Found:" + tdlist.getIdentity());
        }

        return tdlist;
    }

    /**
     * Gets the team template names of a container.
     * 
     * @param containerRef
     *            the WTContainerRef of the container to search in.
     * @return Vector of team template identities
     **/
    @Override
    public Vector getTeamTemplateNames(WTContainerRef containerRef) throws WTException {
        if (logger.isTraceEnabled())
            logger.trace("Enter getTeamTemplateNames()");

        if (containerRef == null) {
            Object s[] = { "containerRef" };
            throw new TeamException("wt.team.teamResource", "11", s);
        }

        Vector ttNames = new Vector();
        TeamTemplate tmpRef;

        TeamTemplateCache cache = TeamTemplateCache.getTeamTemplateCache();
        if (cache != null && !ENABLED_ONLY) {
            // collect the readable, enabled templates of the container and its ancestors
            Vector names = new Vector();
            ContainerIterator citer = WTContainerHelper.getAncestors(containerRef);
            while (citer.hasNext()) {
                Enumeration tenum = cache.getEntries(citer.nextContainerRef());
                while (tenum.hasMoreElements()) {
                    tmpRef = (TeamTemplate) tenum.nextElement();
                    if (AccessControlHelper.manager.hasAccess(tmpRef, AccessPermission.READ)) {
                        if (tmpRef.isEnabled()) {
                            // A template reachable through several ancestor containers appears
                            // only once.
                            if (!names.contains(tmpRef.getIdentity())) {
                                names.addElement(tmpRef.getIdentity());
                            }
                        }
                    }
                }
            }

            // Names are returned in identity collation order.
            Enumeration enumNames = new SortedEnumeration(names.elements(), new IdentityCollationKeyFactory());
            while (enumNames.hasMoreElements()) {
                ttNames.addElement(enumNames.nextElement());
            }

        } else {
            // This branch lists every template the lookup returns, in lookup order, without the
            // enabled, access, duplicate and sorting steps of the cache branch.
            QuerySpec qs = new QuerySpec(TeamTemplate.class);
            LookupSpec spec = new LookupSpec(qs, containerRef);
            QueryResult qr = WTContainerHelper.service.lookup(spec);
            while (qr.hasMoreElements()) {
                tmpRef = (TeamTemplate) qr.nextElement();
                ttNames.addElement(tmpRef.getIdentity());
            }
        }
        if (logger.isTraceEnabled())
            logger.trace("Exit getTeamTemplateNames()");

        return ttNames;
    }

    /**
     * Same as <code>findTeamTemplates(containerRef, false)</code>.
     * 
     * @param containerRef
     *            the WTContainerRef of the container to search in.
     * @return Vector
     **/
    @Override
    public Vector findTeamTemplates(WTContainerRef containerRef) throws WTException {
        return findTeamTemplates(containerRef, false);
    }

    /**
     * Same as <code>getTeamTemplates(containerRef, false)</code>.
     * 
     * @param containerRef
     *            the WTContainerRef of the container to search in.
     * @return Vector
     **/
    @Override
    public Vector getTeamTemplates(WTContainerRef containerRef) throws WTException, TeamException {
        return getTeamTemplates(containerRef, false);
    }

    /**
     * Sets the team template of a team managed object, looking the template up
     * by name in the given administrative domain.
     * 
     * @param containerRef
     *            the WTContainerRef of the container to search in.
     * @param team
     *            the team managed object
     * @param templateName
     *            team template name
     * @param domain
     *            administrative domain name
     * @return the updated team managed object, or null if the domain could not
     *         be found
     **/
    @Override
    public TeamManaged setTeamTemplate(WTContainerRef containerRef, TeamManaged team, String templateName,
            String domain) throws WTException, TeamException, WTPropertyVetoException {
        TeamTemplate tt = null;
        TeamManaged retVate = null;
        // Both strings are trimmed before any lookup, so a null template name or domain throws a
        // NullPointerException.
        templateName = templateName.trim();
        domain = domain.trim();

        AdministrativeDomain admin_domain = null;
        // An unknown domain, or a failure while finding it, returns null instead of throwing. The
        // template lookup that follows can still throw.
        try {
            admin_domain = AdministrativeDomainHelper.manager.getDomain(domain);
        } catch (WTException e) {
            if (logger.isDebugEnabled())
                logger.debug(e.getLocalizedMessage(), e);

            return retVate;

        }
        if (admin_domain == null)
            return retVate;
        tt = getTeamTemplate(containerRef, admin_domain, templateName);

        retVate = setTeamTemplate(team, tt);
        return retVate;
    }

    /**
     * Finds all participants of a role holder, by role.
     * 
     * @param roleHolder
     *            the role holder
     * @return map of the role holder's roles to their participants
     **/
    @Override
    public HashMap findAllParticipantsByRole(WTRoleHolder2 roleHolder) throws WTException {
        if (logger.isTraceEnabled())
            logger.trace("Enter findAllParticipantsByName, roleholder= " + roleHolder);

        // Container teams and templates read their map through a reference's read-only object, and
        // the result must be a HashMap or the cast fails. Other role holders go through the
        // principal-map query.
        if (roleHolder instanceof ContainerTeam) {
            ContainerTeamReference cteamRef = ContainerTeamReference
                    .newContainerTeamReference((ContainerTeam) roleHolder);
            ContainerTeam cteam = (ContainerTeam) cteamRef.getReadOnlyObject();
            return (HashMap) cteam.getRolePrincipalMap();
        } else if (roleHolder instanceof TeamTemplate) {
            TeamTemplateReference teamRef = TeamTemplateReference.newTeamTemplateReference((TeamTemplate) roleHolder);
            TeamTemplate team = (TeamTemplate) teamRef.getReadOnlyObject();
            return (HashMap) team.getRolePrincipalMap();
        } else {
            return (HashMap) populateRolePrincipalHash(roleHolder);
        }
    }

    /**
     * Given a role holder return the role-principal mappings.
     * 
     * @param roleHolder
     *            the role holder
     * @return Map which represents the participant mappings
     **/
    @Override
    public Map populateRolePrincipalHash(WTRoleHolder2 roleHolder) throws WTException {
        return populateRolePrincipalHash(roleHolder, false);
    }

    /**
     * Given an actor role holder return the role/actor role mappings.
     * 
     * @param actorRoleHolder
     *            the actor role holder
     * @return Map which represents the role/actor role mappings
     **/
    @Override
    public Map populateRoleActorRoleMap(WTActorRoleHolder2 actorRoleHolder) throws WTException {
        if (logger.isTraceEnabled())
            logger.trace("Entering populateRoleActorRolelMap");

        HashMap roleMap = new HashMap();
        try {
            String keyName = "theWTActorRoleHolder2Reference.key";
            QuerySpec qs = new QuerySpec();
            int wt = qs.appendClassList(RoleActorRoleMap.class, false);
            qs.appendSelectAttribute("role", wt, false);
            qs.appendSelectAttribute("actorRole", wt, false);
            qs.appendSearchCondition(new SearchCondition(RoleActorRoleMap.class, keyName, "=",
                    PersistenceHelper.getObjectIdentifier(actorRoleHolder)));

            QueryResult qr = PersistenceHelper.manager.find(qs);
            Role role = null;
            ActorRole actorRole = null;
            while (qr.hasMoreElements()) {
                // Each row is an Object[] ordered like the select attributes above: the role at
                // index 0 and the actor role at index 1.
                Object[] tmpValues = (Object[]) qr.nextElement();
                addToMap(roleMap, (Role) tmpValues[0], (ActorRole) tmpValues[1]);
            }
        } catch (WTException e) {
            if (logger.isDebugEnabled())
                logger.debug(e.getLocalizedMessage(), e);
        }
        if (logger.isTraceEnabled()) {
            logger.trace("Exiting populateRoleActorRoleMap: map contains");
            printResults(roleMap);
        }

        return roleMap;
    }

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
				TeamReference teamRef= lcmObjectMap.get(lcmObj);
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
			
			TeamReference teamRefTemp = lcmObjectMap.get(lcm);
	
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
								participant = OrganizationServicesHelper.manager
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
					&& (!(((Object) roleHolder) instanceof ExchangeContainer))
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
                        team.addPrincipal(currentRole,currentNewRoleMember);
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

    /**
     * Replace user in all workflow teams of the container they are a member of.
    **/
    private void replaceUser(ContainerTeamManaged ctm, WTUser oldUser, WTUser newUser)
    throws WTException
    {
        if (logger.isTraceEnabled())
            logger.trace("Entering replaceUser for " + oldUser.getName());
        Transaction trx = new Transaction();
        // Access enforcement is off so maps of teams the caller cannot see are still changed; the
        // previous setting is restored in finally.
        boolean isEnabled = SessionServerHelper.manager.setAccessEnforced(false);
        try
        {
            trx.start();
            Enumeration enumeration = findWorkflowTeams(oldUser, ctm);
            Object r1role = null, rpm = null, participant = null;
            Hashtable htTeam = new Hashtable();

            while (enumeration.hasMoreElements())
            {

                RolePrincipalMap map = (RolePrincipalMap)enumeration.nextElement();
                // The holder is cast to Team; the query only returns maps whose holder id is a
                // team id of a TeamManaged object in the container.
                Team teamIn = (Team) PersistenceHelper.manager.navigate(map,"theWTRoleHolder2",RolePrincipalLink.class,true).nextElement();

                // Each team is kept once by its id, so augmentRoles runs once per team even when
                // the old user holds several roles in it.
                if (htTeam.get(teamIn.getPersistInfo().getObjectIdentifier().idAsString()) == null)
                    htTeam.put(teamIn.getPersistInfo().getObjectIdentifier().idAsString(),teamIn);

                // check if new user is already part of this team. If so, just delete the old role principal map
                if(findRolePrincipalMap(map.getRole(), newUser, teamIn).hasMoreElements())
                {
                    PersistenceHelper.manager.delete(map);
                }
                else{
                // The map is refreshed before the participant is changed so the save works on its
                // current persisted state.
                RolePrincipalMap rpm2 = (RolePrincipalMap) PersistenceHelper.manager.refresh(map);
                rpm2.setPrincipalParticipant(WTPrincipalReference.newWTPrincipalReference(newUser));
                PersistenceHelper.manager.save( rpm2 );
            }
            }

            // Roles are augmented only after every map has been changed, once for each distinct
            // team collected above.
            if (RERESOLVE_CONTAINER_TEAM)
            {
                Enumeration teams = htTeam.elements();

                while (teams.hasMoreElements())
                {
                    Team team = (Team)teams.nextElement();
                    LifeCycleHelper.service.augmentRoles(team);
                }
            }
            trx.commit();
            // Clearing trx after commit keeps the finally block from rolling back a committed
            // transaction.
            trx = null;
            if (logger.isTraceEnabled())
                logger.debug("exiting replaceUser for " + oldUser.getName());
        }
        catch (WTPropertyVetoException wtpve)
        {
            throw new WTException(wtpve);
        }
        finally
        {
            SessionServerHelper.manager.setAccessEnforced(isEnabled);
            if (trx != null) trx.rollback();
        }
    }

    /**
     * Get the role principal maps of the user in the workflow teams of the container
     * @param wtUser
     * @param wtContainer
     * @exception WTException
     * @return Enumeration of RolePrincipalMap
     */
    private static Enumeration findWorkflowTeams(WTUser wtUser, WTContainer wtContainer)
    throws WTException
    {
        if (logger.isTraceEnabled())
            logger.debug("entering findWorkflowTeams for " + wtUser.getName() + " in " + wtContainer.getName());
        QueryResult output = null;

        Datastore datastore = DataServiceFactory.getDefault().getDatastore();
        SubSelectExpression subselect = null;

        // On SQL Server the ids of the contained objects are read first and passed as an id list.
        // Other datastores use one subselect over a class view.
        if (datastore instanceof SQLServer)
        {
            QuerySpec qs1 = new QuerySpec();
            int ii1 = qs1.appendClassList(WTContained.class, false);
            qs1.appendSelectAttribute("thePersistInfo.theObjectIdentifier.id", ii1, false);
            qs1.appendWhere(WTContainerHelper.getWhereContainerIs(WTContainerRef.newWTContainerRef(wtContainer)), ii1);

            output = PersistenceServerHelper.manager.query(qs1);
            long[] theIds = null;
            if (output != null)
            {
                if (output.hasMoreElements())
                {
                    // The array is sized from the result count, and each id is read from the first
                    // column as a BigDecimal.
                    theIds = new long[output.size()];

                    int i=0;
                    while(output.hasMoreElements())
                    {
                        Object obj[] = (Object[])output.nextElement();
                        theIds[i] = ((BigDecimal)obj[0]).longValue();
                        i++;
                    }
                }

                QuerySpec subQs = new QuerySpec();
                int subcls = subQs.appendClassList(TeamManaged.class, false);
                subQs.appendSelectAttribute("teamId.key.id", subcls, false);
                subQs.appendWhere(new SearchCondition(TeamManaged.class, "thePersistInfo.theObjectIdentifier.id", theIds, false ));
                subQs.setAdvancedQueryEnabled(true);
                subselect = new SubSelectExpression(subQs);

                QuerySpec qs = new QuerySpec();
                qs.setAdvancedQueryEnabled(true);
                qs.appendClassList(RolePrincipalMap.class, true);

                qs.appendWhere(new SearchCondition(RolePrincipalMap.class,
                "principalParticipant.key", "=",
                PersistenceHelper.getObjectIdentifier(wtUser)));
                qs.appendAnd();

                ClassAttribute ca = new ClassAttribute(RolePrincipalMap.class,
                "theWTRoleHolder2Reference.key.id");
                qs.appendWhere(new SearchCondition(ca, "IN", subselect));
                output = PersistenceHelper.manager.find(qs);
            }

        }
        else
        {

            QuerySpec qs1 = new QuerySpec();
            // The view is limited to TeamManaged classes that also implement WTContained, so the
            // container condition can be applied to it.
            ClassViewExpression classviewex = new ClassViewExpression(TeamManaged.class);
            List list = new ArrayList(1);
            list.add(WTContained.class);
            classviewex.setIncludedInterfaces(list);
            int teamidx = qs1.appendFrom(classviewex);
            qs1.appendSelectAttribute("teamId.key.id", teamidx, false);

            ClassAttribute cat = new ClassAttribute(TeamManaged.class, "thePersistInfo.theObjectIdentifier.id");
            qs1.appendWhere(WTContainerHelper.getWhereContainerIs(WTContainerRef.newWTContainerRef(wtContainer)), teamidx);
            qs1.setAdvancedQueryEnabled(true);
            subselect = new SubSelectExpression(qs1);

            QuerySpec qs = new QuerySpec();
            qs.setAdvancedQueryEnabled(true);
            qs.appendClassList(RolePrincipalMap.class, true);

            qs.appendWhere(new SearchCondition(RolePrincipalMap.class,
            "principalParticipant.key", "=",
            PersistenceHelper.getObjectIdentifier(wtUser)));
            qs.appendAnd();

            ClassAttribute ca = new ClassAttribute(RolePrincipalMap.class,
            "theWTRoleHolder2Reference.key.id");
            qs.appendWhere(new SearchCondition(ca, "IN", subselect));
            output = PersistenceHelper.manager.find(qs);
        }

        // Only the RolePrincipalMap in the first column of each row is kept. The returned
        // enumeration walks this filled vector, not the live query result.
        Vector result = new Vector(output.size());

        while (output.hasMoreElements())
        {
            Object obj[] = (Object[])output.nextElement();
            result.add((Persistable)obj[0]);
        }
        return result.elements();
    }

    /**
     * Changes the administrative domain of the referenced team
     * @param admindomainref
     * @param teamref
     * @exception WTException
     */
    private static void changeAdministrativeDomain(AdminDomainRef admindomainref, TeamReference teamref)
    throws WTException
    {
        Transaction trx = new Transaction();
        try
        {
            trx.start();
            boolean isEnabled = SessionServerHelper.manager.setAccessEnforced(false);
            try
            {
                Team wtteam = (Team)teamref.getObject();
                // The team is locked and then refreshed, so the domain change is applied to the
                // state read under the lock.
                PersistenceServerHelper.manager.lock( wtteam, true );
                wtteam = (Team) PersistenceHelper.manager.refresh( wtteam );
                AdministrativeDomainHelper.manager.changeAdministrativeDomain(wtteam, admindomainref);
            }
            finally
            {
                // Access enforcement is restored before commit, and also when the domain change
                // throws.
                SessionServerHelper.manager.setAccessEnforced(isEnabled);
            }
            trx.commit();
            trx = null;
        }
        finally
        {
            if (trx != null) trx.rollback();
        }
    }


    /**
     * Removes the principal from its role principal maps. In case of PRESERVE_ROLE
     * the maps where the principal is the only member of a role keep the role with
     * the principal cleared and the other maps are deleted; otherwise the collected
     * maps of role holders that are not teams are deleted.
     * @param p
     * @exception WTException
     */
    private void deleteRolePrincipalMaps(WTPrincipal p)
    throws WTException
    {
        Transaction trx = new Transaction();
        long startProcess=System.currentTimeMillis();
        logger.trace("wt.team.StandardTeamService.deleteRolePrincipalMaps Started..."+startProcess);
        // Disable access enforcement when scanning for role-principal maps
        boolean isEnabled = SessionServerHelper.manager.setAccessEnforced(false);
        try
        {
            trx.start();
            // This runs in both modes. It updates container teams and team templates, and its id
            // set is only used when PRESERVE_ROLE is off.
            Set ttDelSet = updateRPMWhichisNotRealtedWithTeam(p);

            // The update runs before the delete. The cleared maps no longer reference p, so the
            // delete query cannot pick them up.
            if (PRESERVE_ROLE)
            {
                ClassTableExpression cte = new ClassTableExpression( RolePrincipalMap.class );
                // The principal reference is cleared in all three columns (class name, id and the
                // participant column), while the map and its role stay in place.
                UpdateColumnExpression updateRPMcol1 = new UpdateColumnExpression(
                new ClassAttribute(RolePrincipalMap.class, "principalParticipant.key.classname"), 
                KeywordExpression.Keyword.NULL.newKeywordExpression(String.class));

                UpdateColumnExpression updateRPMcol2 = new UpdateColumnExpression(
                new ClassAttribute(RolePrincipalMap.class, "principalParticipant.key.id"),
                KeywordExpression.Keyword.NULL.newKeywordExpression(Long.class));

                UpdateColumnExpression updateRPMcol3 = new UpdateColumnExpression(
                new ClassAttribute(RolePrincipalMap.class, "principalParticipant"),
                KeywordExpression.Keyword.NULL.newKeywordExpression(Boolean.class));

                // Selects p's maps that are the only map in their role of that role holder (count
                // = 1).
                SearchCondition sc = new SearchCondition(new ClassAttribute(RolePrincipalMap.class,
                "thePersistInfo.theObjectIdentifier.id"),"IN",
                new SubSelectExpression(getQuerySpecToDeleteRPMRetaledtoTeam(p,true)));
                long start=System.currentTimeMillis();
                UpdateBatchSpec ubsRPM = new UpdateBatchSpec(cte, sc, new UpdateColumnExpression[]{
                    updateRPMcol1,
                    updateRPMcol2,
                    updateRPMcol3
            });
                int cnt = PersistenceServerHelper.manager.execute(ubsRPM);
                long end=System.currentTimeMillis();

                logger.trace("wt.team.StandardTeamService.deleteRolePrincipalMaps UpdateBatchSpec Cnt.."+cnt+
                "\nTotal time in UpdateBatchSpec EndTime :: "+(end-start));

                cte =  new ClassTableExpression( RolePrincipalMap.class );
                sc = new SearchCondition(new ClassAttribute(RolePrincipalMap.class,
                "thePersistInfo.theObjectIdentifier.id"),"IN",
                new SubSelectExpression(getQuerySpecToDeleteRPMRetaledtoTeam(p,false)));

                DeleteBatchSpec dbsRPM = new DeleteBatchSpec(cte, sc);
                start=System.currentTimeMillis();
                cnt = PersistenceServerHelper.manager.execute(dbsRPM);
                end=System.currentTimeMillis();
                logger.trace("wt.team.StandardTeamService.deleteRolePrincipalMaps DeleteBatchSpec Cnt.."
                        + cnt + "\nTotal time in DeleteBatchSpec EndTime :: "+ (end-start));

            }
            else
            {
                // With PRESERVE_ROLE off, only the maps collected for non-team role holders are
                // deleted here.
                if(ttDelSet.size() > 0)
                {
                    DeleteBatchSpec deleteSpec = new DeleteBatchSpec();
                    deleteSpec.setTarget(new ClassTableExpression(RolePrincipalMap.class));
                    int idx = 0;
                    Iterator it = ttDelSet.iterator();
                    // Ids are deleted in IN lists of at most 50000. For example, 120000 ids give
                    // two full batches of 50000 and a final batch of 20000.
                    Long[] longArray = new Long[50000];
                    while(it.hasNext())
                    {
                        // When the array is full, the current id is not read in this pass. It is
                        // read on the next iteration, after the batch has been flushed.
                        if(idx < 50000)
                        {
                            longArray[idx] = (Long)it.next();
                            idx++;
                        }
                        else
                        {
                            idx = 0;
                            // The same spec object is reused, and only its where clause is
                            // replaced for each batch.
                            DeleteBatchSpec deleteSpec1 = deleteSpec;
                            deleteSpec1.setWhere(new SearchCondition(new ClassAttribute(RolePrincipalMap.class, "thePersistInfo.theObjectIdentifier.id"),
                            "IN",
                            new ArrayExpression(longArray, longArray.length)));
                            logger.trace("The deleteSpec1::" + deleteSpec1);
                            long start=System.currentTimeMillis();
                            int cnt  = PersistenceServerHelper.manager.execute(deleteSpec1);
                            long end=System.currentTimeMillis();
                            logger.trace("For Non Team Cnt(" + idx + ")::" + cnt +
                            "\nTotal time in DeleteBatchSpec EndTime :: "+(end-start));
                            //cnt holds number deleted
                            longArray = new Long[50000];
                        }

                    }//while
                    if(idx > 0)
                    {
                        deleteSpec.setWhere(new SearchCondition(new ClassAttribute(RolePrincipalMap.class, "thePersistInfo.theObjectIdentifier.id"),
                        "IN",
                        new ArrayExpression(longArray, idx)));
                        logger.trace("The deleteSpec::" + deleteSpec);
                        long start=System.currentTimeMillis();
                        int cnt  = PersistenceServerHelper.manager.execute(deleteSpec);
                        long end=System.currentTimeMillis();
                        logger.trace("FOr Non Team Cnt(" + idx + ")::" + cnt +
                        "\nTotal time in DeleteBatchSpec EndTime :: "+(end-start));
                        //cnt holds number deleted
                    }
                }//if
            }
            trx.commit();
            trx = null;
        }
        catch (WTPropertyVetoException wtpve)
        {
            if (logger.isDebugEnabled())
                logger.debug(wtpve.getLocalizedMessage(), wtpve);
            throw new WTException(wtpve);
        }
        finally
        {
            // The transaction is rolled back before access enforcement is restored.
            if (trx != null) trx.rollback();
            SessionServerHelper.manager.setAccessEnforced(isEnabled);
        }
        long endProcess=System.currentTimeMillis();
        logger.trace("wt.team.StandardTeamService.deleteRolePrincipalMaps Update/delete Done..."+endProcess+
        "\nTotal time in StandardTeamService.deleteRolePrincipalMap :: "+(endProcess-startProcess));

    }

    /**    This method builds a QuerySpec for the RolePrincipalMaps of the principal
    *    whose role holder is not a wt.team.Team.
    * *@param p
    *    *@return QuerySpec
    */
    private QuerySpec getQuerySpecForRPMNotRetaledtoTeam(WTPrincipal p)
    throws WTException, WTPropertyVetoException
    {
        QuerySpec qs = new QuerySpec();
        int idx = qs.appendClassList(RolePrincipalMap.class, true);
        qs.appendWhere(new SearchCondition(RolePrincipalMap.class,
        "principalParticipant.key", "=", PersistenceHelper.getObjectIdentifier(p)),new int[]{idx});

        qs.appendAnd();
        // specify that we don't want workflow roles which are a part of a team
        qs.appendWhere(new SearchCondition(RolePrincipalMap.class, "theWTRoleHolder2Reference.key.classname",
        "NOT LIKE", "wt.team.Team"),new int[]{idx});
        logger.trace("wt.team.StandardTeamService.getQuerySpecForRPMNotRetaledtoTeam Query is :: "+qs.toString());
        return qs;
    }

    /**
     * Calls updateReadOnlyContainerTeam or updateReadOnlyTeamTemplate for the principal's
     * maps whose role holder is not a team, and returns the ids of the maps to delete.
     */
    private Set updateRPMWhichisNotRealtedWithTeam(WTPrincipal p)
    throws WTException, WTPropertyVetoException
    {
        long startTime = System.currentTimeMillis();
        logger.trace("wt.team.StandardTeamService.updateRPMWhichisNotRealtedWithTeam Started..." + startTime);
        ReferenceFactory refFactory = new ReferenceFactory();
        QueryResult rpmResults = PersistenceServerHelper.manager.query(getQuerySpecForRPMNotRetaledtoTeam(p));
        // Sized so that all rows fit without rehashing at the default 0.75 load factor. For
        // example, 300 rows give a capacity of 401.
        Set ttDelSet = new HashSet((int)(rpmResults.size() / .75) + 1);
        logger.trace("rpmResults Size..." + rpmResults.size());
        long uid = PersistenceHelper.getObjectIdentifier(p).getId();
        while(rpmResults.hasMoreElements()) 
        {
            Object[] curObj = (Object[]) rpmResults.nextElement();
            RolePrincipalMap map = (RolePrincipalMap) curObj[0];
            if(map == null)
            {
                logger.trace("RPM is null...");
                continue;
            }
            //Check only for given PrincipalParticipant
            if( map.getPrincipalParticipant().getObjectId().getId() != uid)
            {
                continue;
            }
            WTRoleHolder2 roleHolder = null;
            // A role holder that cannot be resolved throws WTRuntimeException. The map is then
            // logged and skipped.
            try
            {
                roleHolder = map.getWTRoleHolder2();
            }
            catch(WTRuntimeException wtre)
            {
                logger.trace("StandardTeamService:WTRoleHolder for roleprincipalmap "
                + map + " does not exist");
                if (logger.isDebugEnabled())
                {
                    logger.debug(wtre.getLocalizedMessage(), wtre);
                }
            }
            if(roleHolder == null)
            {
                logger.trace("roleHolder is null...");
                continue;
            }

            long rolePrincipalMapId = map.getPersistInfo().getObjectIdentifier().getId();
            if(roleHolder instanceof ContainerTeam)
            {
                // Container team maps are handled only for principals that are not a WTUser. A
                // user's maps in container teams are neither updated here nor put in the delete
                // set.
                if (! (p instanceof WTUser))
                {
                    updateReadOnlyContainerTeam(
                    (ContainerTeam)roleHolder,
                    map,
                    null,
                    false);
                    logger.trace(roleHolder + " is container Team");
                    logger.trace("RPM added into finalDelSet..." + rolePrincipalMapId);
                    ttDelSet.add(new Long(rolePrincipalMapId));
                }
            }
            else if(roleHolder instanceof TeamTemplate)
            {
                // Team template maps are updated with the map's role and put in the delete set for
                // any principal.
                updateReadOnlyTeamTemplate(
                ((TeamTemplate)roleHolder),
                map,
                map.getRole(),
                false);
                logger.trace(roleHolder + " is Team Template");
                logger.trace("RPM added into finalDelSet..." + rolePrincipalMapId);
                ttDelSet.add(new Long(rolePrincipalMapId));
            }
        }//while     
        long endTime = System.currentTimeMillis();
        logger.trace("wt.team.StandardTeamService.updateRPMWhichisNotRealtedWithTeam "+ endTime
        + "\nTotal time in StandardTeamService.updateRPMWhichisNotRealtedWithTeam :: "
        + (endTime - startTime));

        return ttDelSet;
    }

    /**
     * Builds a query for the ids of the principal's role principal maps whose role and
     * role holder have only this map (zeroCriteria true) or more than one map (zeroCriteria false).
     * @param p
     * @param zeroCriteria
     * @return the query spec
     * @throws WTException
     * @throws WTPropertyVetoException
     */
    private QuerySpec getQuerySpecToDeleteRPMRetaledtoTeam(WTPrincipal p,boolean zeroCriteria)
    throws WTException, WTPropertyVetoException
    {
        // The inner query joins RolePrincipalMap with itself. For each of p's maps (rpmclass2) it
        // matches every map (rpmclass1) with the same role and role holder. The rows are grouped
        // by role and holder id, so COUNT is the number of maps in that role of that holder.
        QuerySpec outerQs = new QuerySpec();
        QuerySpec innerQs = new QuerySpec();
        // The inner aliases get their own prefix so they stay distinct from the outer query's
        // aliases.
        innerQs.getFromClause().setAliasPrefix("temp");
        
        int rpmclass1 = innerQs.appendFrom(new ClassViewExpression(RolePrincipalMap.class));
        int rpmclass2 = innerQs.appendFrom(new ClassViewExpression(RolePrincipalMap.class));
  
        String theWTRoleHolder2IDAttName = "theWTRoleHolder2Reference.key.id";

        //Get the COUNT
		SQLFunction countSQLFunction = SQLFunction.newSQLFunction("COUNT", new ClassAttribute(RolePrincipalMap.class,"theWTRoleHolder2Reference.key.id"));
		countSQLFunction.setColumnAlias("t_cnt");
		innerQs.appendSelect(countSQLFunction, rpmclass2, false);

		innerQs.appendSelect(new ClassAttribute(RolePrincipalMap.class, "role"), rpmclass2, false);
	    innerQs.appendSelect(new ClassAttribute(RolePrincipalMap.class, "theWTRoleHolder2Reference.key.id"), rpmclass2, false);
	    
        
        innerQs.appendWhere(new SearchCondition(RolePrincipalMap.class,"principalParticipant.key", "=",	PersistenceHelper.getObjectIdentifier(p)),
        new int[]{rpmclass2});

        innerQs.appendAnd();
        innerQs.appendWhere(new SearchCondition(RolePrincipalMap.class,"role", RolePrincipalMap.class,"role"),
              new int[]{rpmclass1, rpmclass2});
        innerQs.appendAnd();
        innerQs.appendWhere(new SearchCondition(RolePrincipalMap.class,theWTRoleHolder2IDAttName, RolePrincipalMap.class, theWTRoleHolder2IDAttName),
              new int[]{rpmclass1, rpmclass2 });

        innerQs.appendGroupBy(new ClassAttribute(RolePrincipalMap.class, "role"), rpmclass2, false);
        innerQs.appendGroupBy(new ClassAttribute(RolePrincipalMap.class, "theWTRoleHolder2Reference.key.id"), rpmclass2, false);
        
        if(zeroCriteria)
        {
            // Count 1: p is the only member of the role on that holder. A role with p and two
            // others counts 3 and falls under the other branch.
            innerQs.appendHaving(new SearchCondition(countSQLFunction, "=", new ConstantExpression(new Integer(1))),new int[]{rpmclass2});
 		}
        else
        {
		   innerQs.appendHaving(new SearchCondition(countSQLFunction, ">", new ConstantExpression(new Integer(1))),new int[]{rpmclass2});
        }

        //Build the outerQuery
        int outsideclass = outerQs.appendFrom(new ClassViewExpression(RolePrincipalMap.class));
        // The outer query joins the grouped rows back to RolePrincipalMap on role and holder id to
        // return map ids.
        int inneridx = outerQs.appendFrom(new SubSelectExpression(innerQs));
        Class inCls = outerQs.getClassAt(inneridx);
		String subClassAlias = outerQs.getFromClause().getAliasAt(inneridx);
		outerQs.setAdvancedQueryEnabled(true);
		outerQs.setQueryLimit(-1);

		outerQs.appendSelect(new ClassAttribute(RolePrincipalMap.class, "thePersistInfo.theObjectIdentifier.id"), outsideclass, false);

		//Compare the Role
        outerQs.appendWhere(new SearchCondition(RolePrincipalMap.class, "role", inCls, "role"),new int[]{outsideclass,inneridx});
        outerQs.appendAnd();

        //Compare the InCls Role Holder Id
        outerQs.appendWhere(new SearchCondition(RolePrincipalMap.class,theWTRoleHolder2IDAttName,
                inCls, theWTRoleHolder2IDAttName),new int[]{outsideclass, inneridx});

		outerQs.appendAnd();

		// Without this condition, the join on role and holder would also return the other members'
		// maps of the same role.
		outerQs.appendWhere(new SearchCondition(RolePrincipalMap.class,
		"principalParticipant.key", "=",PersistenceHelper.getObjectIdentifier(p)),
		new int[]{ outsideclass});

        logger.trace("wt.team.StandardTeamService.getQuerySpecToDeleteRPMRetaledtoTeam("+zeroCriteria+") Query is :: "+outerQs.toString());
        return outerQs;
    }

    /**
     * Deletes every RolePrincipalMap whose role holder is the given team with a single batch
     * delete, without loading the maps. The finally block rolls back unless commit was reached.
     */
    private static void deleteRolePrincipalMaps(wt.team.Team team)
        throws WTException
    {
        Transaction transaction;
        transaction = new Transaction();
        try
        {
            String holderKey = "theWTRoleHolder2Reference.key";
            DeleteBatchSpec deleteSpec = new DeleteBatchSpec();
            deleteSpec.setTarget(new ClassTableExpression(wt.team.RolePrincipalMap.class));
            deleteSpec.setWhere(new SearchCondition(wt.team.RolePrincipalMap.class, holderKey, "=", wt.fc.PersistenceHelper.getObjectIdentifier(team)));
            wt.fc.PersistenceServerHelper.manager.execute(deleteSpec);
            transaction.commit();
            transaction = null;
        }
        catch(WTPropertyVetoException e)
        {
            if(logger.isDebugEnabled())
                logger.debug(e.getLocalizedMessage(), e);
            throw new WTException(e);
        }
        finally
        {
            if(transaction != null)
                transaction.rollback();
        }
    }

    /**
     * For each role in membersToRemove that also has a list in members, a non-empty chosen list is
     * removed from the members list, which changes the caller's list. One OR term (principal AND
     * role) is then appended for each member that remains. An empty chosen list is instead filled
     * with all members of that role, and no term is added. For example, members R=[a,b,c] with
     * chosen R=[a] leaves R=[b,c] and adds terms for b and c. With chosen R=[], chosen becomes
     * [a,b,c].
     */
    private CompositeWhereExpression buildRemoveMembersWhereClause(Map membersToRemove, Map members, CompositeWhereExpression criMembersToRemove)
        throws WTException
    {
        if(logger.isTraceEnabled())
            logger.trace("Entering buildRemoveMembersWhereClause");
        java.util.Iterator roleIterator = membersToRemove.keySet().iterator();
        while(roleIterator.hasNext()) 
        {
            Role role = (Role)roleIterator.next();
            if(members.get(role) != null)
            {
                List vecRoleChosen = (List) membersToRemove.get(role);
                List vecRole = (java.util.List)members.get(role);
                if(vecRoleChosen.size() > 0)
                {
                    vecRole.removeAll(vecRoleChosen);
                    for(int i = 0; i < vecRole.size(); i++)
                    {
                        WTPrincipalReference principalReference = (WTPrincipalReference)vecRole.get(i);
                        // The OR expression is created only when the first term is needed, so null
                        // is returned if criMembersToRemove came in null and no term was added.
                        if(criMembersToRemove == null)
                        {
                            criMembersToRemove = new CompositeWhereExpression();
                            criMembersToRemove.setOperator(LogicalOperator.OR);
                        }
                        CompositeWhereExpression memberExpression = new CompositeWhereExpression();
                        memberExpression.setOperator(LogicalOperator.AND);
                        memberExpression.append(new SearchCondition(RolePrincipalMap.class, "principalParticipant.key", "=", (ObjectIdentifier)principalReference.getKey()));
                        memberExpression.append(new SearchCondition(RolePrincipalMap.class, "role", "=", role));
                        criMembersToRemove.append(memberExpression);
                    }

                    continue;
                }
                vecRoleChosen.addAll(vecRole);
            }
        }
        if(logger.isTraceEnabled())
            logger.trace("Exiting buildRemoveMembersWhereClause");
        return criMembersToRemove;
    }

    /**
     * A principal is added only when it is non-null, so a null principal for a new role adds no
     * key. Values are Vectors. The table passed in is changed and then returned.
     */
    private Hashtable addToHash(Hashtable rolePrincipalHash, Role role, WTPrincipalReference principalReference)
    {
        java.util.Vector vector = new Vector();
        if(rolePrincipalHash.get(role) == null)
        {
            if(principalReference != null)
            {
                vector = new Vector();
                vector.addElement(principalReference);
                rolePrincipalHash.put(role, vector);
            }
        } else
        if(principalReference != null)
            ((java.util.Vector)rolePrincipalHash.get(role)).addElement(principalReference);
        return rolePrincipalHash;
    }

    /**
     * A role with no entry is left alone. A Vector emptied by removal stays in the table.
     */
    private Hashtable removeFromHash(Hashtable rolePrincipalHash, Role role, WTPrincipalReference principalReference)
    {
        java.util.Vector vector = new Vector();
        if(rolePrincipalHash.get(role) == null)
            return rolePrincipalHash;
        if(principalReference != null)
            ((java.util.Vector)rolePrincipalHash.get(role)).removeElement(principalReference);
        return rolePrincipalHash;
    }

    /**
     * Output is produced only at trace level. A role with a null list prints only its role line.
     */
    private void printResults(Map members)
    {
        if(logger.isTraceEnabled())
        {
            java.util.Iterator roleIterator = members.keySet().iterator();
            while(roleIterator.hasNext())
            {
                Role role = (Role)roleIterator.next();
                logger.trace("\t Role: " + role.toString());
                java.util.List list = (java.util.List)members.get(role);
                if(list != null)
                {
                    for(java.util.Iterator objectIterator = list.iterator(); objectIterator.hasNext(); logger.trace("\t \t Found object: " + objectIterator.next()));
                }
            }

        }
    }

    /**
     * Builds "containerName:namespace". Access enforcement is off while the container name is
     * read, and any failure is wrapped in a WTException.
     */
    private String getKey(WTContainerRef containerRef, String namespace)
        throws WTException
    {
        boolean oldValue = SessionServerHelper.manager.setAccessEnforced(false);
        String key = null;
        try
        {
            key = containerRef.getName() + ":" + namespace;
        }
        catch(Exception exception)
        {
            if(logger.isDebugEnabled())
                logger.debug(exception.getLocalizedMessage(), exception);
            throw new WTException(exception);
        }
        finally
        {
            SessionServerHelper.manager.setAccessEnforced(oldValue);
        }
        return key;
    }

    private QueryResult findRolePrincipalMap(Role role, WTPrincipal principal, WTRoleHolder2 roleHolder, boolean disabledFlag)
        throws WTException
    {
        if(logger.isTraceEnabled())
            logger.trace("Enter findRolePrincipalMap");
        QueryResult queryResult = null;
        // The role and principal filters are each optional and are ANDed only when both are given,
        // so with both null every RolePrincipalMap linked to roleHolder is returned.
        QuerySpec querySpec = new QuerySpec(RolePrincipalMap.class, RolePrincipalLink.class);
        if(role != null)
            querySpec.appendWhere(new SearchCondition(RolePrincipalMap.class, "role", "=", role));
        if(principal != null)
        {
            if(role != null)
                querySpec.appendAnd();
            querySpec.appendWhere(new SearchCondition(RolePrincipalMap.class, "principalParticipant.key", "=", wt.fc.PersistenceHelper.getObjectIdentifier(principal)));
        }
        queryResult = wt.fc.PersistenceHelper.manager.navigate(roleHolder, "theRolePrincipalMap", querySpec, true);
        if(logger.isTraceEnabled())
            logger.trace("found " + queryResult.size() + " RolePrincipalMap Objects");
        WTHashSet mapSet = new WTHashSet(queryResult.getObjectVectorIfc().getVector());
        try
        {
            RefreshSpec refreshSpec = new RefreshSpec();
            refreshSpec.setDeleteAction(1);
            CollectionsHelper.manager.refresh(mapSet, refreshSpec);
        }
        catch(WTPropertyVetoException e)
        {
            throw new WTException(e.getLocalizedMessage());
        }
        ObjectVector objectVector = null;
        // The deletions of disabled principals' maps run in this transaction, so they are
        // committed together or rolled back if anything below throws before commit.
        Transaction transaction = new Transaction();
        try
        {
            transaction.start();
            objectVector = new ObjectVector();
            java.util.Iterator mapIterator = mapSet.persistableIterator();
            boolean oldValue = false;
            // Access enforcement is turned off so that principal state can be read and maps
            // deleted whatever the caller's rights; the finally block always restores the previous
            // setting.
            oldValue = SessionServerHelper.manager.setAccessEnforced(false);
            try
            {
                RolePrincipalMap rolePrincipalMap = null;
                WTPrincipalReference principalParticipant = null;
                while(mapIterator.hasNext()) 
                {
                    rolePrincipalMap = (RolePrincipalMap)mapIterator.next();
                    principalParticipant = rolePrincipalMap.getPrincipalParticipant();
                    // A disabled user in a ContainerTeam keeps its map, which is returned only
                    // when disabledFlag is true. Any other disabled principal has its map deleted
                    // and it is never returned. Maps with enabled or null principals are always
                    // returned.
                    if(principalParticipant != null && principalParticipant.isDisabled())
                    {
                        if(roleHolder instanceof ContainerTeam && principalParticipant.getObject() instanceof WTUser)
                        {
                            if(disabledFlag)
                                objectVector.addElement(rolePrincipalMap);
                            continue;
                        }
                        if(logger.isTraceEnabled())
                            logger.trace("Found a disabled principal in the list - deleting it!");
                        try
                        {
                            wt.fc.PersistenceHelper.manager.delete(rolePrincipalMap);
                        }
                        catch(CollectionContainsDeletedException e) 
                        {
                           logger.error("Collection contains deleted object.No Action." + e.getMessage()) ;
                        }
                        continue;
                    }
                    objectVector.addElement(rolePrincipalMap);
                }
            }
            finally
            {
                SessionServerHelper.manager.setAccessEnforced(oldValue);
            }
            queryResult = new QueryResult(objectVector);
            transaction.commit();
            transaction = null;
        }
        finally
        {
            if(transaction != null)
                transaction.rollback();
        }
        if(logger.isTraceEnabled())
            logger.trace("Exit findRolePrincipalMap");
        return queryResult;
    }

    private void updateReadOnlyContainerTeam(ContainerTeam containerTeam, RolePrincipalMap rolePrincipalMap, Role role, boolean isAdd)
        throws WTException
    {
        ContainerTeamReference containerTeamReference = ContainerTeamReference.newContainerTeamReference(wt.fc.PersistenceHelper.getObjectIdentifier(containerTeam));
        ContainerTeam readOnlyTeam = (ContainerTeam)containerTeamReference.getReadOnlyObject();
        
        // Loops until the cached read-only team has its role-principal map loaded. Each pass calls
        // getRolePrincipalMap on the current copy, resets the reference and fetches the read-only
        // object again.
        while(readOnlyTeam.getReadOnlyRolePrincipalMap() == null ) 
        {
            readOnlyTeam.getRolePrincipalMap();
            containerTeamReference.reset();
            readOnlyTeam = (ContainerTeam)containerTeamReference.getReadOnlyObject();
        }             
        ContainerTeam writableTeam = (ContainerTeam)containerTeamReference.getObject();
        Map map = readOnlyTeam.getRolePrincipalMap();
        // The map is copied, including each role's list, so the edits below never touch the lists
        // held by the cached read-only team. The writable team receives the edited copy, which
        // ReferenceCache.update then installs in place of readOnlyTeam.
        Map clonedMap = cloneMap(map);
        if(logger.isTraceEnabled())
            logger.trace("updateReadOnlyContainerTeam: action=add? " + isAdd + ", size prior to update " + clonedMap.size());
        // isAdd true means add, and rolePrincipalMap must then be non-null. On removal, a null
        // rolePrincipalMap drops the whole entry for role instead of a single principal.
        if(isAdd)
            addToMap(clonedMap, rolePrincipalMap.getRole(), rolePrincipalMap.getPrincipalParticipant());
        else
        if(rolePrincipalMap != null)
            removeFromMap(clonedMap, rolePrincipalMap.getRole(), rolePrincipalMap.getPrincipalParticipant());
        else
            clonedMap.remove(role);
        writableTeam.setRolePrincipalMap(clonedMap);
        ReferenceCache.getInstance().update(writableTeam, readOnlyTeam);
        if(logger.isTraceEnabled())
        {
            logger.trace("updateReadOnlyContainerTeam: rolePrincipalHash updated in cache, vector has " + writableTeam.getRolePrincipalMap().size() + " elements.");
            printResults(writableTeam.getRolePrincipalMap());
        }
    }

    private void updateReadOnlyTeamTemplate(TeamTemplate template, RolePrincipalMap rolePrincipalMap, Role role, boolean add)
        throws WTException
    {
        TeamTemplateReference teamTemplateReference = TeamTemplateReference.newTeamTemplateReference(wt.fc.PersistenceHelper.getObjectIdentifier(template));
        TeamTemplate readOnlyTeamTemplate = (TeamTemplate)teamTemplateReference.getReadOnlyObject();
        
        while(readOnlyTeamTemplate.getReadOnlyRolePrincipalMap() == null ) 
        {
            readOnlyTeamTemplate.getRolePrincipalMap();
            teamTemplateReference.reset();
            readOnlyTeamTemplate = (TeamTemplate)teamTemplateReference.getReadOnlyObject();
        }                
        TeamTemplate writableTeamTemplate = (TeamTemplate)teamTemplateReference.getObject();
        Map map = readOnlyTeamTemplate.getRolePrincipalMap();
        Map clonedMap = cloneMap(map);
        if(logger.isTraceEnabled())
            logger.trace("updateReadOnlyTeamTemplate: action=add? " + add + ", size prior to update " + clonedMap.size());
        if(add)
            addToMap(clonedMap, rolePrincipalMap.getRole(), rolePrincipalMap.getPrincipalParticipant());
        else
        if(rolePrincipalMap != null)
            removeFromMap(clonedMap, rolePrincipalMap.getRole(), rolePrincipalMap.getPrincipalParticipant());
        else
            clonedMap.remove(role);
        writableTeamTemplate.setRolePrincipalMap(clonedMap);
        // The untouched role-actor-role map is carried over from the read-only template, so the
        // entry installed in the cache has both maps set.
        writableTeamTemplate.setRoleActorRoleMap(readOnlyTeamTemplate.getReadOnlyRoleActorRoleMap());
        ReferenceCache.getInstance().update(writableTeamTemplate, readOnlyTeamTemplate, true);
        if(logger.isTraceEnabled())
        {
            logger.trace("updateReadOnlyTeamTemplate: rolePrincipalHash updated in cache, vector has " + writableTeamTemplate.getRolePrincipalMap().size() + " elements.");
            printResults(writableTeamTemplate.getRolePrincipalMap());
        }
    }

    private void updateReadOnlyTeamTemplate(TeamTemplate template, RoleActorRoleMap roleActorRoleMap, Role role, boolean add)
        throws WTException
    {
        TeamTemplateReference teamTemplateReference = TeamTemplateReference.newTeamTemplateReference(wt.fc.PersistenceHelper.getObjectIdentifier(template));
        TeamTemplate readOnlyTeamTemplate = (TeamTemplate)teamTemplateReference.getReadOnlyObject();        
         
        // This waits on the role-principal map even though the actor-role map is the one edited,
        // because the principal map is copied unchanged onto the writable template below.
        while( readOnlyTeamTemplate.getReadOnlyRolePrincipalMap()== null ) 
        {
            readOnlyTeamTemplate.getRolePrincipalMap();
            teamTemplateReference.reset();
            readOnlyTeamTemplate = (TeamTemplate)teamTemplateReference.getReadOnlyObject();
        }      
        
        TeamTemplate writableTeamTemplate = (TeamTemplate)teamTemplateReference.getObject();
        Map map = readOnlyTeamTemplate.getRoleActorRoleMap();
        Map clonedMap = cloneMap(map);
        if(logger.isTraceEnabled())
            logger.trace("updateReadOnlyTeamTemplate: action=add? " + add + ", size prior to update " + clonedMap.size());
        if(add)
            addToMap(clonedMap, roleActorRoleMap.getRole(), roleActorRoleMap.getActorRole());
        else
        if(roleActorRoleMap != null)
            removeFromMap(clonedMap, roleActorRoleMap.getRole(), roleActorRoleMap.getActorRole());
        else
            clonedMap.remove(role);
        writableTeamTemplate.setRoleActorRoleMap(clonedMap);
        // The untouched role-principal map is carried over, as the other overload does for the
        // actor-role map.
        writableTeamTemplate.setRolePrincipalMap(readOnlyTeamTemplate.getReadOnlyRolePrincipalMap());
        ReferenceCache.getInstance().update(writableTeamTemplate, readOnlyTeamTemplate, true);
        if(logger.isTraceEnabled())
        {
            logger.trace("updateReadOnlyTeamTemplate: roleActorRoleMap updated in cache, vector has " + writableTeamTemplate.getRoleActorRoleMap().size() + " elements.");
            printResults(writableTeamTemplate.getRoleActorRoleMap());
        }
    }

    /**
     * The role's list is created even when obj is null, so the role key then exists with an empty
     * list. Duplicates are never added.
     */
    private void addToMap(Map map, Role role, Object obj)
    {
        List<Object> list = (List<Object>) map.get(role);
        if(list == null)
        {
            list = new ArrayList<Object>();
            map.put(role, list);
        }
        if(obj != null && !list.contains(obj))
            list.add(obj);
    }

    /**
     * A list emptied here stays in the map under its role.
     */
    private void removeFromMap(Map map, Role role, Object obj)
    {
        List<Object> list = (List<Object>) map.get(role);
        if(list == null)
            return;
        if(obj != null && list.contains(obj))
            list.remove(obj);
    }

    private Map cloneMap(Map original)
    {
        // This is a shallow copy of the map followed by a clone of each value list, so list edits
        // stay isolated while the elements are shared. The map must be a HashMap with ArrayList
        // values, otherwise a ClassCastException is thrown.
        Map mapClone = (Map)((HashMap)original).clone();
        Map.Entry entry = null;
        for(java.util.Iterator iterator = mapClone.entrySet().iterator(); iterator.hasNext();)
        {
            entry = (Map.Entry)iterator.next();
            entry.setValue(((java.util.ArrayList)entry.getValue()).clone());
        }

        return mapClone;
    }

    /**
     * Finds, for each of the given teams, the ids of the TeamManaged objects (all its
     * descendants except WfProcess) that use that team.
     *
     * @param  colTeamIds -
     *                              ObjectIdentifiers of the teams to look up.
     *
     * @return Map -
     *                   team ObjectIdentifier mapped to the ids of its TeamManaged objects, WfProcess excluded.
     *
     * @throws WTException
     *
     * @see TeamManaged
     */
    private Map<ObjectIdentifier,Set<Long>> getTeamManagedObjectID_excludingWfProcess_ForGivenTeam(HashSet<ObjectIdentifier> colTeamIds) throws WTException
    {
        Map<ObjectIdentifier,Set<Long>> mapOfTeamAndItsManagedObject = new HashMap<ObjectIdentifier,Set<Long>>();

        try
        {
            QuerySpec querySpec = new QuerySpec();
            querySpec.setAdvancedQueryEnabled(true);

            int indexOfTeamClassInQuery = querySpec.appendFrom(new ClassViewExpression(wt.team.Team.class));
            // Team and TeamManaged are joined but not selected whole. Only the two ids below are
            // selected, so each row is an Object[] of {team id, managed object id}.
            querySpec.setSelect(indexOfTeamClassInQuery, false);

            //In FROM clause
            ClassViewExpression cve = new ClassViewExpression(wt.team.TeamManaged.class);
            List<Class<?>> exludedClasses = new ArrayList<Class<?>>(1);
            exludedClasses.add(WfProcess.class);
            try
            {
                cve.setExcludedDescendants(exludedClasses);
            }
            catch(WTPropertyVetoException e)
            {
                if(logger.isDebugEnabled())
                    logger.debug(e.getLocalizedMessage(), e);

                throw new WTException(e);
            }

            int indexOfTeamManagedClassInQuery = querySpec.appendFrom(cve);
            querySpec.setSelect(indexOfTeamManagedClassInQuery, false);

            //SELECT clause
            querySpec.appendSelect(new ClassAttribute(Team.class, "thePersistInfo.theObjectIdentifier.id"), indexOfTeamClassInQuery, false );
            querySpec.appendSelect(new ClassAttribute(TeamManaged.class, "thePersistInfo.theObjectIdentifier.id"), indexOfTeamManagedClassInQuery, false );

            //WHERE clause
            Object [] teamIds = colTeamIds.toArray();
            long [] teamIdLongVals = new long[teamIds.length];
            for (int i = 0; i < teamIds.length; i++)
            {
                teamIdLongVals[i] = ((ObjectIdentifier)teamIds[i]).getId();
            }

            SearchCondition scTeamAndTeamManaged = new SearchCondition(
                                              new ClassAttribute(TeamManaged.class,"teamId.key.id"),
                                              "=",
                                              new ClassAttribute(Team.class, "thePersistInfo.theObjectIdentifier.id"));

            // The chunk's team ids go into a single value-list condition, so the chunk size bounds
            // the length of that list.
            querySpec.appendWhere(new SearchCondition(Team.class,"thePersistInfo.theObjectIdentifier.id", teamIdLongVals));
            querySpec.appendAnd();
            querySpec.appendWhere(scTeamAndTeamManaged, new int[]{indexOfTeamManagedClassInQuery, indexOfTeamClassInQuery});

            if(logger.isDebugEnabled())
               logger.debug("In getTeamManagedObjectID_excludingWfProcess_ForGivenTeam()- query :: "+querySpec.toString());

            QueryResult result = PersistenceServerHelper.manager.query(querySpec);

            ObjectIdentifier myTeamId = null;
            long managedObjId = 0;

            //Populating the Map
            while(result != null && result.hasMoreElements())
            {
               Object []teamIdWithTeamManagedObjectId = (Object[])result.nextElement();
               myTeamId=null;
               managedObjId = 0;
               if(teamIdWithTeamManagedObjectId[0]!=null)
               {
                  // The ids come back from the query as BigDecimal and are narrowed to long.
                  long tempTeamId = ((BigDecimal)teamIdWithTeamManagedObjectId[0]).longValue();
                  myTeamId = ObjectIdentifier.newObjectIdentifier(wt.team.Team.class, tempTeamId);
               }
               if(teamIdWithTeamManagedObjectId[1]!=null)
               {
                  managedObjId = ((BigDecimal)teamIdWithTeamManagedObjectId[1]).longValue();
               }
               // Rows with a null on either side are skipped, so only teams with at least one
               // non-WfProcess managed object appear in the result.
               if(myTeamId!=null && managedObjId!=0)
               {
                  //Populate the map
                  if(mapOfTeamAndItsManagedObject.containsKey(myTeamId))
                  {
                     mapOfTeamAndItsManagedObject.get(myTeamId).add(Long.valueOf(managedObjId));
                  }
                  else
                  {
                     Set<Long> collectionObjects = new HashSet<Long>();
                     collectionObjects.add(Long.valueOf(managedObjId));
                     mapOfTeamAndItsManagedObject.put(myTeamId,collectionObjects);
                  }
                  if(logger.isDebugEnabled())
                     logger.debug(" In getTeamManagedObjectID_excludingWfProcess_ForGivenTeam()- getting populated with teamId= " + myTeamId.toString() + " teammanagedId= " + managedObjId);
               }
            }
            if(logger.isDebugEnabled())
               logger.debug(" Out getTeamManagedObjectID_excludingWfProcess_ForGivenTeam() map = " + mapOfTeamAndItsManagedObject.toString());
        }
        catch(QueryException e)
        {
            e.printStackTrace();
            throw new WTException(e);
        }
        return mapOfTeamAndItsManagedObject;
    }

    /*
     * Selects the teams of the second map whose managed objects all appear among the
     * objects given for the same team in the first map; those teams are to be deleted.
     * Note that the value sets of the second map are emptied of the given objects.
     *
     * @param  teamToGivenCollectionMapping - team ObjectIdentifier mapped to the ids of the given objects.
     *
     * @param  teamToAllExistingTeamMangedMapping - team ObjectIdentifier mapped to the ids of all
     *                   its TeamManaged objects, WfProcess excluded.
     */
    private Set<ObjectIdentifier> filterKeysFromGivenMaps_whoseValuePartExactlyMatches(Map<ObjectIdentifier,Set<Long>> teamToGivenCollectionMapping, Map<ObjectIdentifier,Set<Long>> teamToAllExistingTeamMangedMapping)
    {
        Set<ObjectIdentifier> eligibleTeamsForDeletion = new HashSet<ObjectIdentifier>();

        Map<ObjectIdentifier,Set<Long>> teamToExistingTeamManagedMapping_clone = new HashMap<ObjectIdentifier,Set<Long>>();
        // Only the outer map is copied. Its value sets are the same objects as in
        // teamToAllExistingTeamMangedMapping.
        teamToExistingTeamManagedMapping_clone.putAll(teamToAllExistingTeamMangedMapping);

        for(ObjectIdentifier teamOid_1 : teamToAllExistingTeamMangedMapping.keySet())
        {
            if(teamToGivenCollectionMapping.containsKey(teamOid_1))
            {
                Set<Long> valueOfClonedMap = teamToExistingTeamManagedMapping_clone.get(teamOid_1);
                Set<Long> valueOfTeamToGivenCollectionMapping = teamToGivenCollectionMapping.get(teamOid_1);
                if(valueOfClonedMap != null)
                {
                    if(logger.isDebugEnabled())
                    {
                        logger.debug(" In fetchEligibleTeamsToDelete( ), valueOfClonedMap:: " + valueOfClonedMap.toString());
                        logger.debug(" In fetchEligibleTeamsToDelete( ), valueOf teamToGivenCollectionMapping:: " + valueOfTeamToGivenCollectionMapping.toString());
                    }

                    // A team is eligible only if every managed object it has is among the given
                    // ones. For example, if T is used by {1,2,3} and {1,2} are given, {3} remains
                    // and T is kept. If {1,2,3} are given, T is selected. A given team with no
                    // TeamManaged rows is not in the second map, so it is never selected.
                    valueOfClonedMap.removeAll(valueOfTeamToGivenCollectionMapping);
                    if(valueOfClonedMap.isEmpty())
                    {
                        if(logger.isDebugEnabled())
                           logger.debug(" In fetchEligibleTeamsToDelete( ), team selected for deletion::" + teamOid_1.toString());

                        eligibleTeamsForDeletion.add(teamOid_1);
                    }
                }
                else
                {
                    System.out.println(" Erroneous data: value cannot be null. Atleast those provided as WTCollection in deleteNonSharedTeams() should be present");
                }
            }
            else
            {
                System.out.println(" Erroneous data:keys of teamToAllExistingTeamMangedMapping should be same or atleast subset of teamToGivenCollectionMapping");
            }
        }
        return eligibleTeamsForDeletion;
    }

    /**
     * Deletes the teams of the given TeamManaged objects that are used by no objects other
     * than the given ones (WfProcess objects not counted). The objects themselves are not deleted.
     *
     * @param wtcolTeamIds - the TeamManaged objects whose teams are to be deleted.
     */
    public void deleteNonSharedTeams(WTCollection wtcolTeamIds) throws WTException, TeamException
    {
        if(logger.isTraceEnabled())
            logger.trace("Enter deleteNonShareTeams(WTCollection)");

        //team ObjectIdentifier -> ids of the given objects using that team
        Map<ObjectIdentifier,Set<Long>> teamToGivenCollectionMapping = getMapOfTeams(wtcolTeamIds);
        // When no given object has a team, there is nothing to query or delete.
        if(teamToGivenCollectionMapping.size() == 0)
           return;

        Iterator<ObjectIdentifier> collectionIdGetter_1 = teamToGivenCollectionMapping.keySet().iterator();
        Map<ObjectIdentifier,Set<Long>> teamToAllExistingTeamMangedMapping = null;

        // Team keys are handled TEAM_CHUNKSIZE at a time. Each chunk is queried, filtered and
        // passed to deleteTeams before the next chunk is built.
        while(collectionIdGetter_1.hasNext())
        {
            HashSet<ObjectIdentifier> chunkedTeamInMap = new HashSet<ObjectIdentifier>();
            while(collectionIdGetter_1.hasNext() && chunkedTeamInMap.size() < TEAM_CHUNKSIZE)
            {
               chunkedTeamInMap.add(collectionIdGetter_1.next());
            }

            //team ObjectIdentifier -> ids of all its TeamManaged objects, WfProcess excluded
            teamToAllExistingTeamMangedMapping = getTeamManagedObjectID_excludingWfProcess_ForGivenTeam(chunkedTeamInMap);

            // The whole given map is passed, but only the current chunk's teams are keys of the
            // second map, so only those teams are considered.
            Set<ObjectIdentifier> eligibleTeamsForDeletion = filterKeysFromGivenMaps_whoseValuePartExactlyMatches(teamToGivenCollectionMapping, teamToAllExistingTeamMangedMapping);

            deleteTeams(eligibleTeamsForDeletion);
        }
    }

    /*
     * It takes WTCollection. Uses this to return a Map which has
     * Key  - As ObjectIdentifier of team
     * Value - As set of ids of the given TeamManaged objects that use that team
     */
    private Map getMapOfTeams(WTCollection wtcolTeamIds) throws WTException
    {
        if(logger.isTraceEnabled())
            logger.trace("Entering getMapOfTeams(WTCollection)");

        Map<ObjectIdentifier,Set<Long>> teamToGivenCollectionMapping = new HashMap<ObjectIdentifier,Set<Long>>();
        TeamManaged teamManagedObj = null;
        for(Iterator iterator = wtcolTeamIds.persistableIterator(wt.team.TeamManaged.class, true);
            iterator.hasNext();)
        {
            teamManagedObj = (TeamManaged)iterator.next();
            // Objects with no team are ignored. Objects sharing a team collect under one key; for
            // example, A and B both on T1 give T1 -> {idA, idB}.
            if(teamManagedObj.getTeamId() != null)
            {
                ObjectIdentifier teamOid = (ObjectIdentifier)teamManagedObj.getTeamId().getKey();
                Set<Long> collectionObjects = null;
                if(teamToGivenCollectionMapping.get(teamOid)!=null)
                {
                    collectionObjects = teamToGivenCollectionMapping.get(teamOid);
                }
                else
                {
                    collectionObjects = new HashSet<Long>();
                    teamToGivenCollectionMapping.put(teamOid,collectionObjects);
                }
                long itemId = PersistenceHelper.getObjectIdentifier((Persistable)teamManagedObj).getId();
                collectionObjects.add(Long.valueOf(itemId));
                if(logger.isDebugEnabled())
                   logger.debug(" In getMapOfTeams() - 'teamToGivenCollectionMapping' being populated with key: " + teamOid.toString() + " value as: " + itemId);
            }
        }
        if(logger.isTraceEnabled())
            logger.trace("Exiting getMapOfTeams(WTCollection)");
        return teamToGivenCollectionMapping;
    }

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
        WTContainer container = ((WTContained) persistable).getContainer();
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



  /** Returns a Map of the holder's roles to their principal references.<BR>
   *  References to disabled principals are dropped and their RolePrincipalMap
   *  entries deleted, unless the holder is a ContainerTeam; on a ContainerTeam
   *  they are kept only if keepDisabled is true.
   * 
   * @param holder - WTRoleHolder2 used to find PrincipalRoles
   * @param keepDisabled - boolean which decides whether to keep disabled principals of a ContainerTeam.
   * @return Map the resulting Map 
   */
  private Map populateRolePrincipalHash(WTRoleHolder2 holder, boolean keepDisabled) throws WTException {
    long start = 0;
    if (logger.isDebugEnabled()) {
      logger.debug("Entering populateRolePrincipalHash: for " + holder);
    }
    if (logger.isTraceEnabled()) {
      start = System.currentTimeMillis();
      logger.trace("=> Start Time - " + start);
    }
    Map ret = new HashMap();
    try {
      String PP_CLASSNAME = "principalParticipant.key.classname";
      String PP_ID = "principalParticipant.key.id";
      String WTRH2REF_ID = "theWTRoleHolder2Reference.key";
      QuerySpec qs = new QuerySpec();
      // Column order matters: rows are read back by index as role, principal class name, principal
      // id, row id.
      int pos0 = qs.addClassList(RolePrincipalMap.class, false);
      qs.appendSelectAttribute("role", pos0, false);
      qs.appendSelectAttribute(PP_CLASSNAME, pos0, false);
      qs.appendSelectAttribute(PP_ID, pos0, false);
      qs.appendSelectAttribute("thePersistInfo.theObjectIdentifier.id", pos0, false);
      SearchCondition sc0 = new SearchCondition(RolePrincipalMap.class, WTRH2REF_ID, "=", PersistenceHelper.getObjectIdentifier(holder));
      qs.appendWhere(sc0, new int[] {pos0});

      QueryResult qr = PersistenceHelper.manager.find(qs);
      Object ppReference;
      while (qr.hasMoreElements()) {
        Object objs[] = (Object [])qr.nextElement();
        Role pr = (Role)objs[0];
        ppReference = null;
        // A null principal id is a role row with no principal; the role still goes to addToMap,
        // with a null reference.
        if (objs[2] != null) {
          String ppClassName = (String)objs[1];
          BigDecimal ppID = (BigDecimal)objs[2];
          WTPrincipalReference prin = WTPrincipalReference.newWTPrincipalReference(ObjectIdentifier.newObjectIdentifier(Class.forName(ppClassName), ppID.longValue()));
          ppReference = prin;
          // Access enforcement is switched off so disabled principals can be checked and deleted
          // even if the session user cannot read them; the finally block restores the previous
          // setting, not simply true.
          boolean isEnforced = SessionServerHelper.manager.setAccessEnforced(false);
          try {
            if (prin.isDisabled()) {
              // container teams keep their entries for disabled principals
              if (!(holder instanceof ContainerTeam)) {
                deleteRolePrincipalMap(pr, (WTPrincipal)prin.getObject(), holder);
              }
              // The reference is kept only when keepDisabled is true and the holder is a
              // ContainerTeam.
              if (!keepDisabled || !(holder instanceof ContainerTeam)) {
                ppReference = null;
              }
            }
          }
          catch (RuntimeException re) {
            re.printStackTrace();
          }
          finally {
            SessionServerHelper.manager.setAccessEnforced(isEnforced);
          }
        }
        addToMap(ret, pr, ppReference);
      }
    } 
    catch (WTException wte) {
      logger.error("", wte);
    }
    catch (ClassNotFoundException cnfe) {
      logger.error("", cnfe);
    }

    if (logger.isTraceEnabled()) {
      long end = System.currentTimeMillis();
      logger.trace("=> End Time - " + end);
      logger.trace("=> Total Invocation Time - " + (end - start));
    }
    if (logger.isDebugEnabled()) {
      logger.debug("Exiting populateRolePrincipalHash: hash contains");
      printResults(ret);
    }
    return ret;
  }

  private Map findObjectsTeams(WTList list) throws WTException {
     if (logger.isTraceEnabled()) {
       logger.trace("Entering findObjectsTeams(WTList), size of List: " + list.size());
     }
     // Sized so list.size() entries fit under the default 0.75 load factor without rehashing, e.g.
     // 30 objects give a capacity of 41.
     Map ret = new HashMap((int)(list.size()/.75 + 1.0));
     try {
        QuerySpec qs = new QuerySpec();
        int pos0 = qs.appendClassList(Team.class, true);
        qs.appendSelectAttribute("thePersistInfo.theObjectIdentifier.id", pos0, true);

        // One equality condition per object, joined by OR; the i > 0 check keeps an OR from coming
        // before the first condition. An empty list appends no condition.
        int i = 0;
        for (Iterator it = list.persistableIterator();it.hasNext();) {
          if (i > 0)
            qs.appendOr();
          i++;
          LifeCycleManaged lcm = (LifeCycleManaged)it.next();
          TeamReference ti = lcm.getTeamId();
          // Every element must be LifeCycleManaged with a team id, or this throws.
          long id = ((ObjectIdentifier)ti.getKey()).getId();
          SearchCondition sc = new SearchCondition(Team.class, "thePersistInfo.theObjectIdentifier.id", "=", id);
          qs.appendSearchCondition(sc);
        }

        QueryResult qr = PersistenceServerHelper.manager.query(qs);
        while (qr.hasMoreElements()) {
          Object objs[] = (Object[])qr.nextElement();
          Team team = (Team)objs[0];
          ObjectIdentifier ok = PersistenceHelper.getObjectIdentifier(team);
          // Keyed by the team's identifier, so objects sharing a team yield one entry.
          ret.put(ok, team);
        }
     }
     catch (WTException wte) {
       if (logger.isDebugEnabled()) {
         logger.debug(wte.getLocalizedMessage(), wte);
       }
       // Unlike the other lookups, this rethrows after logging.
       throw wte;
     }

     if (logger.isTraceEnabled()) {
       logger.trace("Exiting findObjectsTeams - size of map: " + ret.size()); 
     }
     return ret;
  }

  /** Given a Set of WTRoleHolder2 IDs, return a Map keyed by team identifier
    * whose values map each role to its PrincipalParticipants.
    * 
    * @param itids Set of Identities for WTRoleHolder2 
    * @return ret role/principal Maps per team
    */
  private Map getRolePrincipalMapsForTeams(Set itids) throws WTException {
    if (logger.isTraceEnabled()) {
      logger.trace("Entering find getRolePrincipalMapsForTeams(Set): " + itids.size());
    }
    Map ret = new HashMap((int)(itids.size()/.75 + 1.0));
    try {
      String PP_CLASSNAME = "principalParticipant.key.classname";
      String PP_ID = "principalParticipant.key.id";
      String WTRH2REF_ID = "theWTRoleHolder2Reference.key";
      QuerySpec qs = new QuerySpec();
      int pos0 = qs.appendClassList(RolePrincipalMap.class, false);
      qs.appendSelectAttribute("role", pos0, false);
      qs.appendSelectAttribute(PP_CLASSNAME, pos0, false);
      qs.appendSelectAttribute(PP_ID, pos0, false);
      // The holder id is read back as column 3 and used as the outer map key.
      qs.appendSelectAttribute(WTRH2REF_ID + ".id", pos0, false);
      Object[] ids = itids.toArray();
      for (int i = 0; i < ids.length; i++) {
        ObjectIdentifier ident = (ObjectIdentifier)ids[i];
        if (i > 0)
          qs.appendOr();
        SearchCondition sc0 = new SearchCondition(RolePrincipalMap.class, WTRH2REF_ID, "=", ident);
        qs.appendSearchCondition(sc0);
      }

      QueryResult qr = PersistenceHelper.manager.find(qs);
      Object ppReference, ppID2;
      while (qr.hasMoreElements()) {
        Object objs[] = (Object [])qr.nextElement();
        Role pr = (Role)objs[0];
        ppID2 = objs[3];
        // The key is always built with Team.class, whatever the holder's real class, so callers
        // must look up with Team identifiers.
        ObjectIdentifier ident = ObjectIdentifier.newObjectIdentifier(Team.class, ((BigDecimal)ppID2).longValue());
        ppReference = null;
        if (objs[2] != null) {
          String ppClassName = (String)objs[1];
          BigDecimal ppID = (BigDecimal)objs[2];
          WTPrincipalReference prin = WTPrincipalReference.newWTPrincipalReference(ObjectIdentifier.newObjectIdentifier(Class.forName(ppClassName), ppID.longValue()));
          ppReference = prin;
          // Disabled principals are deleted and dropped for every holder here, with no
          // ContainerTeam exception.
          if (prin.isDisabled()) {            
            boolean isEnforced = SessionServerHelper.manager.setAccessEnforced(false);
            try {
              TeamReference teamRef = TeamReference.newTeamReference(ident);
              deleteRolePrincipalMap(pr, ((WTPrincipal)prin.getObject()), (Team)teamRef.getObject());
            }
            finally {
              SessionServerHelper.manager.setAccessEnforced(isEnforced);
            }
            ppReference = null;
          }
        }
        Map rolePrincMap = null;
        // Creates the inner role map the first time a row for that team is seen.
        if (ret.get(ident) != null) {
          rolePrincMap = (Map)ret.get(ident);
        }
        else {
          rolePrincMap = new HashMap();
          ret.put(ident, rolePrincMap);
        }
        this.addToMap(rolePrincMap, pr, ppReference);
      }
    } 
    catch (WTException wte) {
      if (logger.isDebugEnabled()) {
        logger.debug(wte.getLocalizedMessage(), wte);
      }
    }
    catch (ClassNotFoundException cnfe) {
      if (logger.isDebugEnabled()) {
        logger.debug(cnfe.getLocalizedMessage(), cnfe);
      }
    }
    if (logger.isTraceEnabled()) {
      logger.trace("Exiting find getRolePrincipalMapsForTeams(Set): " + ret.size());
    }
    return ret;
  }


  /** Removes all principals from the Map for which the current user does
    * not have READ permission.
    * 
    * @param rolePrins Map of roles to Lists of principal references
    */
  private static void removeSecuredPrincipals(Map rolePrins) throws WTException {
    // Keys are copied first; the lists are changed in place, so they must be mutable.
    Object[] roles = rolePrins.keySet().toArray();
    for (int i = 0; i < roles.length; i++) {
      List prins = (List)rolePrins.get((Role)roles[i]);
      // A null list is skipped and its role key stays in the map.
      if (prins == null)
        continue;
      //needs to go backwards
      for (int j = prins.size() -1; j >= 0; j--) {
        WTPrincipalReference prinRef = (WTPrincipalReference)prins.get(j);
        // Walking backwards keeps remove(j) from shifting elements not yet checked.
        if (!AccessControlHelper.manager.hasAccess(prinRef.getObject(), AccessPermission.READ))
          prins.remove(j);
      }
    }
  }

  /**
   * Returns the phase's roles that are not yet keys in the map, in the phase's order.
   */
  private Vector getNewRolesInPhase(Map map, PhaseTemplate phase) throws WTException {
    Vector newRoles = new Vector();
    for (Enumeration e = phase.getRoles(); e.hasMoreElements(); ) {
      Role role = (Role)e.nextElement();
      if (!map.containsKey(role))
        newRoles.add(role);
    }
    return newRoles;
  }

  private void resolveContainerTeamForNewRoles(Map map, Persistable obj, Vector newRoles) throws WTException {
    if (logger.isTraceEnabled()) {
      logger.trace("Entering resolveContainerTeamForNewRoles(map, object, newRoles)");
    }
    // Objects outside a container, in a classic container, or in a container that is not
    // ContainerTeamManaged leave the map unchanged.
    if (!(obj instanceof WTContained)) {
      if (logger.isTraceEnabled()) {
        logger.trace("Object is not contained, returning");
      }
      return;
    }
    WTContainer container = ((WTContained)obj).getContainer();
    if (WTContainerHelper.isClassicContainer(container) || !(container instanceof ContainerTeamManaged)) {
      if (logger.isTraceEnabled()) {
        logger.trace("Objects container does not use container team processing, returning");
      }
      return;
    }
    ContainerTeam containerTeam = ContainerTeamHelper.service.getContainerTeam((ContainerTeamManaged)container, true);
    for (Enumeration e = newRoles.elements(); e.hasMoreElements(); ) {
      Role role = (Role)e.nextElement();
      addMemebersOfSpecificRoleInContainerToMap((ContainerTeamManaged)container, containerTeam, role, map);
    }
    if (logger.isTraceEnabled()) {
      logger.trace("Exiting resolveContainerTeamRoles(map, object, newRoles)");
    }
  }

  /**
   * Copies the team template and team of the latest iteration onto the given
   * object and returns the restored object.
   */
  private TeamManaged restoreTeamAndTeamTemplate(TeamManaged managed, TeamTemplateReference ttr) throws WTException {
    if (logger.isTraceEnabled()) {
      logger.trace("Enter restoreTeamAndTeamTemplate:"+IdentityFactory.getDisplayIdentifier(managed));
    }
    // Basic lifecycle objects and non-Iterated objects are returned unchanged.
    if (managed instanceof LifeCycleManaged) {
      if (((LifeCycleManaged)managed).isLifeCycleBasic()){
        if (logger.isTraceEnabled()) {
          logger.trace("Exit restoreTeamAndTeamTemplate(): Object is basic lifecycle managed, object does not use a team.");
        }
        return managed;
      }
    }
    if (!(managed instanceof Iterated)) {
      if (logger.isTraceEnabled()) {
        logger.trace("Exit restoreTeamAndTeamTemplate(): "+managed+" in not Iterated");
      }
      return managed;
    }
    // Team and template are taken from the latest iteration and copied onto the given one.
    TeamManaged latest = (TeamManaged)VersionControlHelper.getLatestIteration((Iterated)managed, false);
    Transaction trx = new Transaction();
    // Runs as administrator so the update is not blocked by access checks; the previous principal
    // is restored in finally, after any rollback.
    WTPrincipal current = SessionContext.setEffectivePrincipal(SessionHelper.manager.getAdministrator());
    try {
      trx.start();
      TeamTemplateReference ttref = latest.getTeamTemplateId();
      TeamReference teamRef = latest.getTeamId();
      // lockAndRefresh makes the update apply to the current row, and locks it for the
      // transaction.
      managed = setTeamTemplate((TeamManaged)PersistenceHelper.manager.lockAndRefresh((Persistable)managed), ttref);
      managed = setTeam(managed, teamRef);
      PersistenceServerHelper.manager.update((Persistable)managed);
      trx.commit();
      // Clearing trx marks the commit as done so finally does not roll back.
      trx = null;
    }
    finally {
      if (trx != null) {
        trx.rollback();
      }
      SessionContext.setEffectivePrincipal(current);
    }
    // Re-read after commit so the caller gets the stored state.
    managed = (TeamManaged)PersistenceServerHelper.manager.restore((Persistable)managed);
    if (logger.isTraceEnabled()) {
      logger.trace("Exit restoreTeamAndTeamTemplate():");
    }
    return managed;
  }

  private TeamManaged setTeamTemplate(TeamManaged teamManaged, TeamTemplateReference ttref) throws WTException {
    try {
      // A null reference clears the template id.
      if (ttref == null) {
        teamManaged.setTeamTemplateId(null);
        if (logger.isTraceEnabled()) {
          logger.trace("setTeamTemplate(TeamManaged,TeamTemplateReference): Null TeamTemplateReference");
        }
      } 
      else {
        teamManaged.setTeamTemplateId(ttref);
        if (logger.isTraceEnabled()) {
          logger.trace("setTeamTemplate(TeamManaged,TeamTemplateReference): TeamTemplate Identity: "+ttref.getIdentity());
        }
      }
      return teamManaged;
    }
    catch (WTPropertyVetoException exception) {
      if (logger.isDebugEnabled()) {
        logger.debug(exception.getLocalizedMessage(), exception);
      }
      // A vetoed property change is wrapped in TeamException.
      throw new TeamException(exception);
    }
  }

  /** Given a ContainerTeamManaged obj, find and add the members of the role 
    * groups in the container team.
    * 
    * @param container
    * @param map
    */
  private void addContainerTeamRoleParticipantsToMap(ContainerTeamManaged container, Map map) throws WTException {
    Enumeration groups;
    groups = ContainerTeamHelper.service.findContainerTeamGroups(container, "roleGroups");
    addMembersOfGroupToMap(groups, map);
  }

  private void addContainerTeamRoleParticipantsToMap(ContainerTeam cteam, Map map) throws WTException {
    Enumeration groups;
    groups = ContainerTeamHelper.service.findContainerTeamGroups(cteam, "roleGroups");
    // Unlike the container overload, this also adds each role with a null reference first, so
    // roles whose group has no members still appear.
    addAllToMap(groups, map);
  }

  private void addMemebersOfSpecificRoleInContainerToMap(ContainerTeamManaged container, ContainerTeam cteam, Role role, Map map) throws WTException {
    WTGroup group = ContainerTeamHelper.service.findContainerTeamGroup(container, "roleGroups", role.toString());
    // Falls back to the container team's group when the container has none for the role; if
    // neither has one, nothing is added.
    if (cteam != null && group == null) {
      group = ContainerTeamHelper.service.findContainerTeamGroup(cteam, "roleGroups", role.toString());
    }
    if (group != null) {
      Vector vec = new Vector();
      vec.add(group);
      addMembersOfGroupToMap(vec.elements(), map);
    }
  }

  private void addMembersOfGroupToMap(Enumeration groups, Map map) throws WTException {
    for (Enumeration e = groups; e.hasMoreElements(); ) {
      WTGroup wtgroup = (WTGroup)e.nextElement();
      // The group name is taken as the role key.
      Role role = Role.toRole(wtgroup.getName());
      for (Enumeration e2 = OrganizationServicesHelper.manager.members(wtgroup, false, true); e2.hasMoreElements(); ) {
        addToMap(map, role, WTPrincipalReference.newWTPrincipalReference((WTPrincipal)e2.nextElement()));
      }
    }
  }

  private void addAllToMap(Enumeration groups, Map map) throws WTException {
    for (Enumeration e = groups; e.hasMoreElements(); ) {
      WTGroup wtgroup = (WTGroup)e.nextElement();
      Role role = Role.toRole(wtgroup.getName());
      addToMap(map, role, null);
      for (Enumeration e2 = OrganizationServicesHelper.manager.members(wtgroup, false, true); e2.hasMoreElements(); ) {
        addToMap(map, role, WTPrincipalReference.newWTPrincipalReference((WTPrincipal)e2.nextElement()));
      }
    }
  }

  /** Given a ContainerTeam team, find and add the members of the role 
    * groups in the container team - only for those roles in the Map.
    * 
    * @param team ContainerTeam
    * @param map role/principal Map
    */
  private void augmentSpecificRolesInTeam(ContainerTeam team, Map map) throws WTException {
    Enumeration groups = ContainerTeamHelper.service.findContainerTeamGroups(team, "roleGroups");
    while (groups.hasMoreElements()) {
      Role r = Role.toRole(((WTGroup)groups.nextElement()).getName());
      // Only roles whose map value is non-null are augmented; a key mapped to null is skipped.
      if (map.get(r) != null) {
        //found matching role, add members;
        List principals = team.getAllPrincipalsForTarget(r);
        // Assumes getAllPrincipalsForTarget returns an ArrayList; any other List type fails the
        // cast.
        for (WTPrincipalReference prin : (ArrayList<WTPrincipalReference>)principals) {
          addToMap(map, r, prin);
        }
      }
    }
  }

  private ArrayList getRPMAndWTPrincipalAttrs(ArrayList ids, boolean ignoreACL) throws WTException {
    ArrayList <Object[]>ret;
    // Ids are deduplicated through a HashSet, so query order follows the set, not the input list.
    long[] TAB = getLongArray(getLongCollecFromObjectIdentifiers(ids));
    int len = TAB.length;
    ret = new ArrayList <Object[]>(len);
    String ROLE = "role";
    String ROLEHOLDER_CLASSNAME = "principalParticipant.key.classname";
    String ROLEHOLDER_ID = "principalParticipant.key.id";
    String ROLEHOLDER2_ID = "theWTRoleHolder2Reference.key.id";
    String DISABLED = "disabled";

    //chunking
    for (int len1 = 0; len1 < len; len1 += CHUNKSIZE) {
      QueryResult qr;
      int len2 = Math.min(CHUNKSIZE, TAB.length - len1);
      long tab2[] = new long[len2];
      for (int i = 0; i < len2; i++) {
        tab2[i] = TAB[len1+i];
      }
      try {
        QuerySpec qs = new QuerySpec();
        qs.setAdvancedQueryEnabled(true);
        int pos0 = qs.appendClassList(RolePrincipalMap.class, false);
        int pos1 = qs.appendClassList(WTPrincipal.class, false);
        // Each result row is role, principal class name, principal id, holder id, disabled flag.
        qs.appendSelectAttribute(ROLE, pos0, false);
        qs.appendSelectAttribute(ROLEHOLDER_CLASSNAME, pos0, false);
        qs.appendSelectAttribute(ROLEHOLDER_ID, pos0, false);
        qs.appendSelectAttribute(ROLEHOLDER2_ID, pos0, false);
        qs.appendSelectAttribute(DISABLED, pos1, false);
        
        // ROLEHOLDER2_ID in [..]
        ClassAttribute ca0 = new ClassAttribute(RolePrincipalMap.class, ROLEHOLDER2_ID);
        SearchCondition whereIN = new SearchCondition(ca0, "IN", new ArrayExpression(tab2));
        // prin ID's are equal
        SearchCondition joinPRIN = new SearchCondition(RolePrincipalMap.class, ROLEHOLDER_ID, WTPrincipal.class,
              "thePersistInfo.theObjectIdentifier.id");
        qs.appendWhere(whereIN, new int[] { pos0 });
        qs.appendAnd();
        qs.appendWhere(joinPRIN, new int[] { pos0, pos1 });

        if (ignoreACL) {
          qr = PersistenceHelper.manager.find((StatementSpec) qs);
        } 
        else {
          qr = PersistenceServerHelper.manager.query(qs);
        }
        while (qr.hasMoreElements()) {
          ret.add((Object[])qr.nextElement());
        }
      }
      catch (WTException wte) {
        if (logger.isDebugEnabled()) {
          logger.debug(wte.getLocalizedMessage(), wte);
        }
      }
    }
    return ret;
  }

  private Collection getLongCollecFromObjectIdentifiers(ArrayList ids) throws WTException {
    // Each element must be an ObjectIdentifier; duplicate ids collapse.
    Collection <Long>ret = new HashSet <Long>(ids.size());
    for (int i = 0, len = ids.size(); i < len; i++) {
      ObjectIdentifier id = (ObjectIdentifier)ids.get(i);
      ret.add(new Long(id.getId()));
    }
    return ret;
  }

  /** Given a Collection of Longs return a long[]
    */
  private long[] getLongArray(Collection coll) {
    Set <Long>set = new HashSet <Long>(coll);
    Object[] objs = set.toArray();
    long ret[] = new long[objs.length];
    for (int i = 0, len = objs.length; i < len; i++) {
      ret[i] = ((Long)objs[i]).longValue();
    }
    return ret;
  }

  /** Temporary method used for processing.
    * Do not persist the result of this method.
    *
    * @param role
    * @param prin
    * @param team
    */
  private RolePrincipalMap createTempMap(Role role, WTPrincipalReference prin, Team team) throws WTException {
    try {
      RolePrincipalMap prm = RolePrincipalMap.newRolePrincipalMap();
      // A null principal leaves the participant unset.
      if (prin != null)
        prm.setPrincipalParticipant(prin);
      prm.setRole(role);
      prm.setWTRoleHolder2(team);
      return prm;
    }
    catch (WTPropertyVetoException wpve) {
      if (logger.isDebugEnabled()) {
        logger.debug(wpve.getLocalizedMessage(), wpve);
      }
      // A vetoed property change is wrapped in WTException.
      throw new WTException(wpve);
    }
  } 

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
