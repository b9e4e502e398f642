/*
 * Serves task form templates on the server: it stores new templates and lists the latest iteration
 * of each template master visible in a container. It lists the distinct names of enabled templates
 * in a container and its ancestors, opens the primary content stream of the template that matches
 * a task type, format and business-object class, and finds a template by name. Queries run against
 * TaskFormTemplateMaster rows, and iterations are then resolved from each master through the
 * config or version-control service. getMasterQuerySpec builds the master query used by both the
 * content-stream lookup and the template lookup. Two methods switch off access enforcement or swap
 * the effective principal, and each restores the previous setting in a finally block so later work
 * in the same session is unaffected.
 */
package wt.workflow.templates;

import java.beans.PropertyVetoException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

import wt.content.ApplicationData;
import wt.content.ContentHelper;
import wt.content.ContentItem;
import wt.content.ContentRoleType;
import wt.content.Streamed;
import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.inf.container.LookupSpec;
import wt.inf.container.WTContained;
import wt.inf.container.WTContainerHelper;
import wt.inf.container.WTContainerRef;
import wt.log4j.LogR;
import wt.org.WTPrincipal;
import wt.ownership.OwnershipHelper;
import wt.pds.StatementSpec;
import wt.query.ArrayExpression;
import wt.query.ClassAttribute;
import wt.query.QueryCollationKeyFactory;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.services.ManagerException;
import wt.services.StandardManager;
import wt.session.SessionContext;
import wt.session.SessionHelper;
import wt.session.SessionServerHelper;
import wt.util.EnumeratorVector;
import wt.util.SortedEnumeration;
import wt.util.WTException;
import wt.util.WTProperties;
import wt.util.WTPropertyVetoException;
import wt.vc.VersionControlHelper;
import wt.vc.config.ConfigHelper;
import wt.vc.config.LatestConfigSpec;
import wt.vc.wip.WorkInProgressState;

/**
 * Stateless apart from static configuration, so one instance can serve every caller once it has
 * been initialized.
 */
public class StandardTaskFormTemplateService extends StandardManager implements TaskFormTemplateService,
    TaskFormTemplateServiceSvr, Serializable {
  private static final String RESOURCE = "wt.workflow.templates.templatesResource";
  private static final String CLASSNAME = StandardTaskFormTemplateService.class.getName();
  private static final Logger logger = LogR.getLogger(CLASSNAME);
  /**
   * Index list for where conditions whose QuerySpec was built from a single class, which sits at
   * position 0 of the from-list.
   */
  private static final int[] DEF_INDEXES = {0};
  /**
   * Read once when the class loads, from local properties under the exact key shown, defaulting to
   * false.
   */
  private static final boolean VERBOSE;
  private static final String SERVICE_NAME = "StandardTaskFormTemplateService";
  
  static {
    try {
      VERBOSE = WTProperties.getLocalProperties().getProperty("wt.worflow.templates.verbose", false);
      
      if (VERBOSE) {
        // Verbose mode only raises this logger to DEBUG when debug is not already on, so a finer
        // level set elsewhere is left alone.
        if (!logger.isDebugEnabled()) {
          logger.setLevel(Level.DEBUG);
        }
      }
    } catch (Throwable t) {
      logger.error("StandardTaskFormTemplateService: Error reading wt.properties", t);
      // A failure to read properties aborts class initialization, so the service class cannot be
      // loaded at all.
      throw new ExceptionInInitializerError(t);
    }
  }
  
  @Override
  public String getConceptualClassname() {
    return CLASSNAME;
  }
  
  /* (non-Javadoc)
   * @see wt.services.StandardManager#performStartupProcess()
   */
  @Override
  protected void performStartupProcess() throws ManagerException {
    super.performStartupProcess();
  }
  
  public static StandardTaskFormTemplateService newStandardTaskFormTemplateService() throws WTException {
    // initialize() must run on the new instance before it is used, which is why callers get
    // instances from this factory rather than from the constructor.
    final StandardTaskFormTemplateService instance = new StandardTaskFormTemplateService();
    instance.initialize();
    return instance;
  }
  
  @Override
  public Vector getAllTemplates(WTContainerRef containerRef) throws WTException {
    // Passes false, so disabled templates are left out unless the caller asks for them.
    return getAllTemplates(containerRef, false);
  }
  
  @Override
  public TaskFormTemplate copyTemplate(TaskFormTemplate template, WTContainerRef containerRef, String templateName)
      throws WTException {
    // TODO: copyTemplate
    return null;
  }
  
  @Override
  public TaskFormTemplate createTemplate(TaskFormTemplate template) throws WTException {
    // Checks run in a fixed order: a null template gives message 90, an already stored one gives
    // 120 with its name, and a null name gives 140.
    if (template == null) {
      throw new WTException(RESOURCE, "90", new Object[0]);
    }
    
    if (PersistenceHelper.isPersistent(template)) {
      final Object[] args = {template.getName()};
      throw new WTException(RESOURCE, "120", args);
    }
    
    try {
      if (template.getName() == null) {
        throw new WTException(RESOURCE, "140", new Object[0]);
      }
      
      // The owner is set to the session principal before storing, so the stored row carries it
      // from the start.
      OwnershipHelper.setOwner(template, SessionHelper.getPrincipal());
      TaskFormTemplate persistedTemplate = (TaskFormTemplate) PersistenceHelper.manager.store(template);
      // Reloads the stored object so the caller gets the state as the database now holds it.
      persistedTemplate = (TaskFormTemplate) PersistenceHelper.manager.refresh(persistedTemplate);
      
      if (logger.isDebugEnabled()) {
        logger.debug("    StandardardTaskFormTemplateService.createTemplate - OUT: ");
      }
      return persistedTemplate;
    } catch (WTException e) {
      throw e;
    }
  }
  
  @Override
  public Vector getAllTemplates(WTContainerRef containerRef, boolean includeDisabledTemplates) throws WTException {
    final EnumeratorVector result = new EnumeratorVector();
    
    // Turns access checks off so the lookup sees every master regardless of the caller's
    // permissions; the previous flag is kept and restored in finally.
    final boolean access = SessionServerHelper.manager.setAccessEnforced(false);
    
    try {
      final QuerySpec qs = new QuerySpec(TaskFormTemplateMaster.class);
      
      // The database returns rows in ascending name order; they are re-sorted by locale collation
      // further down.
      qs.appendOrderBy(TaskFormTemplateMaster.class, "name", false);
      
      final LookupSpec ls = new LookupSpec(qs, containerRef);
      // The caller's flag decides whether the lookup overrides visibility filtering, which is how
      // disabled templates are included.
      ls.setOverrideFilterableVisibility(includeDisabledTemplates);
      
      QueryResult qr = WTContainerHelper.service.lookup(ls);
      
      if (qr != null) {
        // Re-sorts in memory by the session locale's collation on the name attribute, so the order
        // follows language rules rather than raw database order.
        QueryCollationKeyFactory key = new QueryCollationKeyFactory(getLocale(), "name");
        SortedEnumeration se = new SortedEnumeration(qr.getEnumeration(), key);
        
        while (se.hasMoreElements()) {
          TaskFormTemplateMaster master = (TaskFormTemplateMaster) se.nextElement();
          
          // Only the first iteration that the latest config spec passes is added, so there is at
          // most one template per master, and a master with none contributes nothing.
          Enumeration configs = ConfigHelper.service.filteredIterationsOf(master, new LatestConfigSpec());
          
          if (configs.hasMoreElements()) {
            result.addElement(configs.nextElement());
          }
        }
      }
      
      if (logger.isDebugEnabled()) {
        logger.debug("    getAllTemplates - OUT: " + result.size());
      }
    } catch (WTPropertyVetoException e) {
      // The veto can only come from setting the visibility flag and is wrapped so callers see only
      // WTException.
      throw new WTException(e);
    } catch (WTException e) {
      throw e;
    } finally {
      SessionServerHelper.manager.setAccessEnforced(access);
    }
    
    return result;
    
  }
  
  @Override
  public ArrayList getAllTaskFormTemplateName(WTContainerRef containerRef, String taskType, String typeFormat)
      throws WTException {
    if (logger.isDebugEnabled()) {
      logger.debug("getAllTaskFormTemplateName : IN... ");
    }
    
    ArrayList taskFormTemplateNameList = new ArrayList();
    QueryResult qr;
    
    try {
      final QuerySpec querySpec = new QuerySpec();
      
      // The master class is added as non-selectable; the returned index ties each where condition
      // to it.
      final int HOLDER_TEMP_INDEX = querySpec.appendClassList(TaskFormTemplateMaster.class, false);
      final ClassAttribute nameCA = new ClassAttribute(TaskFormTemplateMaster.class, "name");
      querySpec.appendSelect(nameCA, false);
      // Only the name column is selected, and DISTINCT ensures a name used in several containers
      // is returned once.
      querySpec.setDistinct(true);
      
      final SearchCondition taskTypeSC =
          new SearchCondition(TaskFormTemplateMaster.class, "taskType", "=", taskType);
      final SearchCondition typeFormatSC =
          new SearchCondition(TaskFormTemplateMaster.class, "typeFormat", "=", typeFormat);
      final SearchCondition enableSC =
          new SearchCondition(TaskFormTemplateMaster.class, "enabled", "TRUE");
      
      querySpec.appendWhere(taskTypeSC, new int[] {HOLDER_TEMP_INDEX});
      querySpec.appendAnd();
      querySpec.appendWhere(typeFormatSC, new int[] {HOLDER_TEMP_INDEX});
      querySpec.appendAnd();
      querySpec.appendWhere(enableSC, new int[] {HOLDER_TEMP_INDEX});
      // This trailing AND joins the container IN condition that is appended after the container
      // ids are collected.
      querySpec.appendAnd();
      
      final ClassAttribute contSC =
          new ClassAttribute(TaskFormTemplateMaster.class, TaskFormTemplateMaster.CONTAINER_ID);
      final List whereCont = new ArrayList();
      // Walks from the given container up through its parents; a null containerRef leaves the list
      // empty.
      WTContainerRef temp = containerRef;
      WTContained pers = null;
      
      // Collect the container and all of its parent containers
      while (temp != null) {
        pers = (WTContained) temp.getObject();
        whereCont.add(pers);
        // The walk stops at a ref whose parent has the same string form as itself. For example,
        // refs A, then B, then C, where C's parent prints as C, give the list [A, B, C].
        if (temp.toString().equals(temp.getParentRef().toString())) {
          break;
        }
        temp = temp.getParentRef();
      }
      
      int size = whereCont.size();
      
      long alId[] = new long[size];
      
      for (int indx = 0; indx < size; indx++) {
        // Each container's persistent object id fills the array used by the IN clause, so
        // templates in any ancestor container also match.
        alId[indx] = ((WTContained) whereCont.get(indx)).getPersistInfo().getObjectIdentifier().getId();
      }
      
      final SearchCondition sc = new SearchCondition(contSC, "IN", new ArrayExpression(alId));
      querySpec.appendWhere(sc, new int[] {HOLDER_TEMP_INDEX});
      
      if (logger.isDebugEnabled()) {
        logger.debug("querySpec :: " + querySpec);
      }
      
      qr = PersistenceHelper.manager.find((StatementSpec) querySpec);
      
      boolean enableInfo = logger.isInfoEnabled();
      
      if (qr != null) {
        QueryCollationKeyFactory key = new QueryCollationKeyFactory(getLocale(), null);
        SortedEnumeration se = new SortedEnumeration(qr.getEnumeration(), key);
        
        while (se.hasMoreElements()) {
          // Each row is an Object array whose element 0 is the selected name.
          Object[] o = (Object[]) se.nextElement();
          taskFormTemplateNameList.add((String) o[0]);
          
          if (enableInfo) {
            logger.info("TaskFormTemplateName :: " + (String) o[0]);
          }
        }
      }
    } catch (PropertyVetoException e) {
      // Wraps any veto from building the query so callers see only WTException.
      throw new WTException(e);
    }
    
    boolean enableInfo = logger.isInfoEnabled();
    if (enableInfo) {
      logger.info("taskFormTemplateNameList.size() :: " + taskFormTemplateNameList.size());
    }
    
    if (logger.isDebugEnabled()) {
      logger.debug("getAllTaskFormTemplateName - OUT: taskFormTemplateNameList.size() :: "
          + taskFormTemplateNameList.size());
    }
    
    return taskFormTemplateNameList;
    
  }

  @Override
  public InputStream getTemplateContentInputStream(TaskFormTemplateRef templateRef, String encoding)
      throws WTException {
    return null;
  }
  
  @Override
  public InputStream getTemplateContentInputStream(String taskType, WTContainerRef containerRef, String typeFormat,
      String pboClass, String encoding) throws WTException {
    
    // Holds the effective principal in force before the swap, so the finally block can put it
    // back.
    WTPrincipal storedPrincipal = null;
    
    try {
      // Assume administrative rights to access anything and everything.
      WTPrincipal admin = SessionHelper.manager.getAdministrator();
      
      if (admin == null) {
        // Without an administrator, no lookup is attempted.
        throw new WTException();
      }
      storedPrincipal = SessionContext.setEffectivePrincipal(admin);
      
      // Get the TaskFormTemplate for the task type
      Object query = null;
      QueryResult qr = null;
      
      // No name is passed, so every enabled master matching the container, task type, format and
      // business-object class qualifies.
      query = getMasterQuerySpec(taskType, typeFormat, containerRef, pboClass, null);
      qr = PersistenceHelper.manager.find((StatementSpec) query);
      
      TaskFormTemplateMaster master;
      TaskFormTemplate template;
      Enumeration configs;
      
      // When several masters match, only the first row returned is used; no match returns null.
      if (qr.size() > 0) {
        master = (TaskFormTemplateMaster) qr.nextElement();
      } else {
        return null;
      }
      
      // Picks the latest iteration of that master; a master with no such iteration also yields
      // null.
      configs = ConfigHelper.service.filteredIterationsOf(master, new LatestConfigSpec());
      
      if (configs.hasMoreElements()) {
        template = (TaskFormTemplate) configs.nextElement();
      } else {
        return null;
      }
      
      try {
        // Loads the template's content information so the role query below can read its items.
        template = (TaskFormTemplate) ContentHelper.service.getContents(template);
      } catch (PropertyVetoException e) {
        throw new WTException(e);
      }
      
      // Get the content items from the template
      QueryResult items = ContentHelper.service.getContentsByRole(template, ContentRoleType.PRIMARY);
      
      // Check to see if there is something assigned under the primary role.
      if (!items.hasMoreElements()) {
        // A template with nothing under the primary role is an error (message 480), not a null
        // result.
        throw new WTException(RESOURCE, "480", new Object[0]);
      }
      
      // Get the first item, it's all we are going to get.
      ContentItem ci = (ContentItem) items.nextElement();
      
      // Only uploaded file data can be streamed; any other content item type fails with message
      // 490.
      if (!(ci instanceof ApplicationData)) {
        // We're not going to worry about URL data.
        throw new WTException(RESOURCE, "490", new Object[0]);
      }
      
      ApplicationData appData = (ApplicationData) ci;
      // The stream is handed to the caller, who owns it and must close it.
      return ((Streamed) appData.getStreamData().getObject()).retrieveStream();
    } finally {
      // Clear the effective principal context.
      SessionContext.setEffectivePrincipal(storedPrincipal);
    }
  }
  
  private Locale getLocale() throws WTException {
    // The session locale drives the collation used when sorting names.
    return SessionHelper.manager.getLocale();
  }
  
  /**
   * Returns the task type of every master found by a lookup in the given container; duplicates are
   * not removed.
   */
  private List getUsedTaskTypesForContext(final WTContainerRef ref) throws WTException {
    final QuerySpec qs = new QuerySpec();
    final int masterIndex = qs.appendClassList(TaskFormTemplateMaster.class, false);
    
    final ClassAttribute ca = new ClassAttribute(TaskFormTemplateMaster.class, "taskType");
    qs.appendSelect(ca, new int[] {masterIndex}, false);
    
    final LookupSpec ls = new LookupSpec(qs, ref);
    
    try {
      // The lookup end point is set to the same container that the spec was built with.
      ls.setEndPoint(ref);
    } catch (WTPropertyVetoException e) {
      throw new WTException(e);
    }
    
    final QueryResult qr = WTContainerHelper.service.lookup(ls);
    
    final List result = new ArrayList();
    
    while (qr.hasMoreElements()) {
      final Object[] o = (Object[]) qr.nextElement();
      result.add(o[0]);
    }
    
    return result;
  }
  
  /**
   * Reuses the task type already recorded for a template with this name and format; otherwise it
   * picks the first configured task type not yet used in the container.
   */
  private String getAvailableTaskType(final WTContainerRef ref, final String name, final String typeFormat)
      throws WTException {
    String result = getExistingTaskTypeForTemplate(name, typeFormat);
    
    if (result == null) {
      // Runs only when no existing template supplied a task type, so it is skipped whenever the
      // name and format are already known.
      List usedTaskTypes = getUsedTaskTypesForContext(ref);
      
      Enumeration names;
      
      WTProperties props;
      
      try {
        props = WTProperties.getLocalProperties();
      } catch (Throwable t) {
        logger.error("StandardTaskFormTemplateService: Error reading wt.properties", t);
        // A failure to read properties is logged and rethrown as an Error, not as a WTException.
        throw new ExceptionInInitializerError(t);
      }
      
      // Candidates are the values of properties under the template prefix, taken in the order
      // propertyNames() yields them; if every one is in use, the result stays null.
      names = props.propertyNames();
      
      while (names.hasMoreElements()) {
        String pname = (String) names.nextElement();
        
        if (pname.startsWith("wt.clients.workflow.tasks.task.template.")) {
          String taskType = props.getProperty(pname);
          
          if (!usedTaskTypes.contains(taskType)) {
            result = taskType;
            break;
          }
        }
      }
    }
    
    return result;
  }
  
  /**
   * Not limited to a container, so it looks across all masters with this name and format.
   */
  private String getExistingTaskTypeForTemplate(final String name, final String typeFormat) throws WTException {
    String result = null;
    
    final QuerySpec qs = new QuerySpec();
    final int masterIndex = qs.appendClassList(TaskFormTemplateMaster.class, false);
    
    final ClassAttribute ca = new ClassAttribute(TaskFormTemplateMaster.class, "taskType");
    qs.appendSelect(ca, new int[] {masterIndex}, false);
    
    final SearchCondition nameSC =
        new SearchCondition(TaskFormTemplateMaster.class, "name", "=", name);
    final SearchCondition typeFormatSC =
        new SearchCondition(TaskFormTemplateMaster.class, "typeFormat", "=", typeFormat);
    
    qs.appendWhere(nameSC, new int[] {masterIndex});
    qs.appendAnd();
    qs.appendWhere(typeFormatSC, new int[] {masterIndex});
    
    final QueryResult qr = PersistenceHelper.manager.find((StatementSpec) qs);
    
    // Keeps overwriting the result, so when several masters match, the task type from the last row
    // wins; no rows give null.
    while (qr.hasMoreElements()) {
      final Object[] o = (Object[]) qr.nextElement();
      result = (String) o[0];
    }
    
    return result;
  }
  
  /**
   * Builds a query that ANDs the container, task type, format, business-object class, an optional
   * name and the enabled flag on the master. With a null name the result is: container AND
   * taskType AND typeFormat AND pboClass AND enabled.
   */
  private QuerySpec getMasterQuerySpec(final String taskType, final String typeFormat, final WTContainerRef ref,
      final String pboClass, final String name) throws WTException {
    final QuerySpec qs = new QuerySpec(TaskFormTemplateMaster.class);
    
    final SearchCondition taskTypeSC =
        new SearchCondition(TaskFormTemplateMaster.class, "taskType", "=", taskType);
    final SearchCondition typeFormatSC =
        new SearchCondition(TaskFormTemplateMaster.class, "typeFormat", "=", typeFormat);
    final SearchCondition pboClassSC =
        new SearchCondition(TaskFormTemplateMaster.class, "pboClass", "=", pboClass);
    final SearchCondition nameSC = (name == null) ? null
        : new SearchCondition(TaskFormTemplateMaster.class, "name", "=", name);
    final SearchCondition enableSC =
        new SearchCondition(TaskFormTemplateMaster.class, "enabled", "TRUE");
    
    qs.appendWhere(WTContainerHelper.getWhereContainerIs(ref), DEF_INDEXES);
    qs.appendAnd();
    qs.appendWhere(taskTypeSC, DEF_INDEXES);
    qs.appendAnd();
    qs.appendWhere(typeFormatSC, DEF_INDEXES);
    qs.appendAnd();
    qs.appendWhere(pboClassSC, DEF_INDEXES);
    qs.appendAnd();
    // The name condition and its AND are added together, so skipping a null name leaves no
    // dangling AND.
    if (nameSC != null) {
      qs.appendWhere(nameSC, DEF_INDEXES);
      qs.appendAnd();
    }
    // Appended last with no index list and no AND after it, which closes the chain.
    qs.appendWhere(enableSC);
    
    return qs;
  }
  
  @Override
  public TaskFormTemplate getTaskFormTemplate(final WTContainerRef ref, String name, String pboClass, String taskType,
      String typeFormat) throws WTException {
    // Passes true, so the first iteration returned is used without checking its checkout state.
    return getTaskFormTemplate(ref, name, pboClass, taskType, typeFormat, true);
  }
  
  @Override
  public TaskFormTemplate getTaskFormTemplate(final WTContainerRef ref, String name, String pboClass, String taskType,
      String typeFormat, boolean defaultRetrivalMode) throws WTException {
    
    TaskFormTemplate template = null;
    
    // Name, business-object class and task type must all be given, or null is returned without
    // querying.
    if ((name != null) && (pboClass != null) && (taskType != null)) {
      Object query = null;
      QueryResult qr = null;
      QueryResult itera;
      
      query = getMasterQuerySpec(taskType, typeFormat, ref, pboClass, name);
      qr = PersistenceHelper.manager.find((StatementSpec) query);
      
      // Get the TaskFormTemplate master
      if (qr != null && qr.size() == 1) {
        TaskFormTemplateMaster master = (TaskFormTemplateMaster) qr.nextElement();
        
        itera = VersionControlHelper.service.allIterationsOf(master);
        
        // Default mode takes the first iteration that allIterationsOf yields.
        if (defaultRetrivalMode) {
          if (itera != null && itera.hasMoreElements()) {
            template = (TaskFormTemplate) itera.nextElement();
          }
          
        } else {
          // Otherwise it returns the first iteration if it is checked in or checked out, or null
          // if there are none. If the first is in neither state, the scan below keeps the first
          // later iteration that is checked out; if none is, it ends on the last one examined.
          if (itera != null && itera.hasMoreElements()) {
            template = (TaskFormTemplate) itera.nextElement();
            if (template.getCheckoutInfo().getState() == WorkInProgressState.CHECKED_IN)
              return template;
          } else {
            return template;
          }
          if (template.getCheckoutInfo().getState() == WorkInProgressState.CHECKED_OUT)
            return template;
          // Iterate through the Iterations to find the Checked out template
          while (itera.hasMoreElements()) {
            template = (TaskFormTemplate) itera.nextElement();
            if (template.getCheckoutInfo().getState() == WorkInProgressState.CHECKED_OUT)
              break;
          }
          
        }
        
      } // (qr != null && qr.size() == 1)
      
    } // ((name != null) && (pboClass != null) && (taskType != null))
    return template;
  } // (WTContainerRef ref, String name, String pboClass, String taskType
  
} // (public class StandardTaskFormTemplateService extends StandardManager
