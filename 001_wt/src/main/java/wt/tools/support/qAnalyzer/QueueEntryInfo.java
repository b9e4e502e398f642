package wt.tools.support.qAnalyzer;

import java.io.IOException;
import java.sql.Timestamp;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import wt.admin.AdminDomainRef;
import wt.admin.AdministrativeDomainHelper;
import wt.admin.AdministrativeDomainServerHelper;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectNoLongerExistsException;
import wt.fc.ObjectReference;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.ReferenceFactory;
import wt.fc.WTReference;
import wt.method.RemoteAccess;
import wt.method.RemoteMethodServer;
import wt.notify.NotificationSubscription;
import wt.queue.MethodArgument;
import wt.queue.QueueEntry;
import wt.util.WTException;
import wt.util.WTProperties;
import wt.util.WTRuntimeException;
import wt.workflow.definer.WfProcessTemplate;
import wt.workflow.engine.WfBlock;
import wt.workflow.engine.WfConnector;
import wt.workflow.engine.WfContainer;
import wt.workflow.engine.WfExecutionObject;
import wt.workflow.engine.WfNode;
import wt.workflow.engine.WfProcess;

/**
 * Queue Entry Information.
 */
public class QueueEntryInfo implements RemoteAccess {
  
  public static final String Q_NAME_KEY = "(QE) Queue Name";
  public static final String Q_ENTRY_STATUS_KEY = "(QE) Entry Status";
  public static final String Q_ENTRY_NUM_KEY = "(QE) Queue Entry #";
  
  public static final String ERROR_MSG_KEY = "==> Analysis Error <==";

  public static final String WF_PROCESS_STATE_KEY = "(WF) Process State";
  public static final String WF_TASK_STATE_KEY = "(WF) Task State";
  public static final String WF_TEMPLATE_KEY = "(WF) Workflow Template";
  public static final String WF_TASK_NAME_KEY = "(WF) Task Name";
  public static final String WF_PBO_BLOB_CONTEXT_KEY = "(WF) PBO (BLOB$CONTEXT)";
  public static final String WF_PBO_BUS_OBJ_REF_KEY = "(WF) PBO (BUSINESSOBJREFERENCE)";
  public static final String WF_PROCESS_START_KEY = "(WF) Process Start";
  public static final String WF_PROCESS_END_KEY = "(WF) Process End";
  public static final String WF_PROCESS_EXEC_TIME_KEY = "(WF) Process Execution Time (sec)";
  public static final String WF_PROCESS_NAME_KEY = "(WF) Process Name";
  public static final String WF_PROCESS_DOMAIN_KEY = "(WF) Process Domain";
  public static final String WF_PROCESS_ID_KEY = "(WF) Process ID";
  public static final String WF_PROCESS_URL_KEY = "(WF) Process URL";

  public static final String Q_ENTRY_STATUS_MSG_KEY = "(QE) Status Message";
  public static final String Q_ENTRY_NODE_ID_KEY = "(QE) Node ID";
  public static final String Q_ENTRY_OBJ_ID_KEY = "(QE) Object ID";
  public static final String Q_ENTRY_PRINCIPAL_KEY = "(QE) Principal";
  public static final String Q_ENTRY_TARGET_CLASS_KEY = "(QE) Target Class";
  public static final String Q_ENTRY_TARGET_METHOD_KEY = "(QE) Target Method";
  public static final String Q_ENTRY_OBJ_TYPE_KEY = "(QE) Object Type";
  public static final String Q_ENTRY_CREATE_TIME_KEY = "(QE) Create Time";
  public static final String Q_ENTRY_START_TIME_KEY = "(QE) Start Time";
  public static final String Q_ENTRY_END_TIME_KEY = "(QE) End Time";
  public static final String Q_ENTRY_EXEC_TIME_KEY = "(QE) Execution Time (sec)";
  public static final String Q_ENTRY_METHOD_ARGS_KEY = "(QE) Method Args";
  
 
  /**
   * This order sets both the HTML column order and the cells of each row; adding a key here adds a
   * column for every entry.
   */
  private static final String[] keys = {
    Q_NAME_KEY, 
    Q_ENTRY_NUM_KEY,
    Q_ENTRY_STATUS_KEY, 

    WF_PROCESS_STATE_KEY,
    WF_TASK_STATE_KEY,
    WF_TEMPLATE_KEY,
    WF_TASK_NAME_KEY,
    WF_PBO_BLOB_CONTEXT_KEY,
    WF_PBO_BUS_OBJ_REF_KEY,
    WF_PROCESS_START_KEY,
    WF_PROCESS_END_KEY,
    WF_PROCESS_EXEC_TIME_KEY,
    WF_PROCESS_NAME_KEY,
    WF_PROCESS_DOMAIN_KEY,
    WF_PROCESS_ID_KEY,
    WF_PROCESS_URL_KEY,

    Q_ENTRY_STATUS_MSG_KEY,             
    Q_ENTRY_NODE_ID_KEY,
    Q_ENTRY_OBJ_ID_KEY,
    Q_ENTRY_PRINCIPAL_KEY,
    Q_ENTRY_TARGET_CLASS_KEY,
    Q_ENTRY_TARGET_METHOD_KEY,
    Q_ENTRY_OBJ_TYPE_KEY,
    Q_ENTRY_CREATE_TIME_KEY,
    Q_ENTRY_START_TIME_KEY,
    Q_ENTRY_END_TIME_KEY,
    Q_ENTRY_EXEC_TIME_KEY,
    Q_ENTRY_METHOD_ARGS_KEY,
    ERROR_MSG_KEY,
  };

  private boolean DEBUG;
  private RemoteMethodServer rms;
  private QueueEntry qEntry;
  private String url;

  public QueueEntryInfo(QueueEntry qEntry, boolean DEBUG, RemoteMethodServer rms) {
    this.qEntry = qEntry;
    this.DEBUG = DEBUG;
    this.rms = rms;
    try {
      // If the codebase property cannot be read, url stays null and process links start with
      // "null".
      this.url = WTProperties.getLocalProperties().getProperty( "wt.server.codebase" );
    } catch (IOException ioe) {
      if (DEBUG) // print out stack track
        ioe.printStackTrace();
      else // print out message
        System.out.println (ioe.getMessage());
    }
  }
  
  /**
   * Gathers information necessary to create an accurate workflow analysis. 
   * 
   * @return  Map of gathered information.
   */
  public Map gatherQueueEntryInfo() {
    // Defaults are set first so columns still show "unknown" or "unfinished" when gathering stops
    // early on an exception.
    Map info = initQEntryInfoMap();

    try {
      // gather all queue entry info
      info.put(Q_NAME_KEY, qEntry.getQueue().getName());
      info.put(Q_ENTRY_NUM_KEY, qEntry.getEntryNumber().toString());
      info.put(Q_ENTRY_STATUS_KEY, qEntry.getStatusInfo().getCode());
      info.put(Q_ENTRY_STATUS_MSG_KEY, qEntry.getStatusInfo().getMessage());
      info.put(Q_ENTRY_PRINCIPAL_KEY, getPrincipalName());
      info.put(Q_ENTRY_TARGET_CLASS_KEY, qEntry.getTargetClass());
      info.put(Q_ENTRY_TARGET_METHOD_KEY, qEntry.getTargetMethod());
      info.put(Q_ENTRY_CREATE_TIME_KEY, qEntry.getCreateTimestamp().toString());      
      info.put(Q_ENTRY_METHOD_ARGS_KEY, qEntry.getArgs());
      // gather time info
      gatherQEntryTimeInfo (info);
      // Gather info on workflow
      gatherQEntryWFInfo (info);
    } catch (Exception e) {
      if (DEBUG) e.printStackTrace();
      // Any failure stops gathering at that point; values already put are kept and the message
      // goes into the error column.
      info.put(ERROR_MSG_KEY, e.getMessage());
    }
    return info;
  }

  /**
   * Compiles time information for this QueueEntry. 
   * 
   * @info  Map to add information to.
   */
  private void gatherQEntryTimeInfo (Map info) {
    // gather time info
    Timestamp start = qEntry.getStartExec();
    Timestamp end = qEntry.getEndExec();
    if (start != null) info.put(Q_ENTRY_START_TIME_KEY, start.toString());
    if (end != null) info.put(Q_ENTRY_END_TIME_KEY, end.toString());
    if (start != null && end != null) 
      info.put(Q_ENTRY_EXEC_TIME_KEY, new Long((end.getTime() - start.getTime()) / 1000).toString());
  }
  
  /**
   * Gathers information related to workflow for this QueueEntry. 
   * 
   * @info  Map to add information to.
   */
  private void gatherQEntryWFInfo (Map info) {
    try {
      // gather workflow info
      List args = qEntry.getArgs();
      gatherQEntryObjInfo (info, args);
      // The first argument is taken as the workflow object, so an entry with no arguments ends
      // here and its workflow columns stay at their defaults.
      Persistable wfObj = getWFObj(args.get(0)); 
      // For a notification subscription the second argument can point at the execution object,
      // which then replaces the subscription for task and parent lookup.
      if (wfObj instanceof NotificationSubscription && args.size() > 1) {
        MethodArgument methodArg2 = (MethodArgument) args.get(1);
        if (methodArg2.getArgType().isAssignableFrom(ObjectReference.class)) {
          ObjectReference wfObjRef = (ObjectReference) methodArg2.getArg();
          if (WfExecutionObject.class.isAssignableFrom(wfObjRef.getReferencedClass())) 
            wfObj = wfObjRef.getObject();
        }
      }
      gatherWFTaskInfo(info, wfObj);
      gatherWFParentInfo (info, wfObj);
    } catch (Exception e) {
      // Workflow failures are swallowed so queue-entry columns already gathered still print
      // without an error message.
      if (DEBUG) e.printStackTrace();
    }
  }
  
  /**
   * Compiles WF parent information for the supplied Persistable. 
   * 
   * @pObj    Persistable to gather information on.
   */
  private void gatherWFParentInfo (Map info, Persistable pObj) {
    String processName = "";
    try {
      WfProcess process = getWFProcess(pObj);

      if (process != null) {
        processName = process.getName();
        gatherWFProcessPBOInfo (info, process);
        gatherWFProcessTimes (info, process);
        info.put(WF_PROCESS_STATE_KEY, process.getState().getStringValue());
        info.put(WF_TEMPLATE_KEY, ((WfProcessTemplate) process.getTemplate().getObject()).getIdentity());
        info.put(WF_PROCESS_DOMAIN_KEY, getDomainPathFromServer(process.getDomainRef()));
        String id = PersistenceHelper.getObjectIdentifier(process).idAsString();
        info.put(WF_PROCESS_ID_KEY, id);
        String link = null;
        // The oid is the URL-encoded form of OR:wt.workflow.engine.WfProcess:<id>; an empty id
        // yields a marker text instead of a broken link.
        if (id.length() > 0) link = url +
            "/servlet/WindchillAuthGW/wt.enterprise.URLProcessor/URLTemplateAction?" +
            "action=ProcessManager&oid=OR%3Awt.workflow.engine.WfProcess%3A" + id + "&u8=1";
        else link = "*** UNABLE TO CREATE LINK ***";
        info.put(WF_PROCESS_URL_KEY, link);
      }
    } catch (ObjectNoLongerExistsException onlee) {
      // A parent reference whose object is gone is reported in the process name column rather than
      // as an error.
      processName = "Missing parent process reference";
    } catch (WTException e) {
      processName = e.getLocalizedMessage();
    }
    // The process name is always written, as an empty string when no process was found.
    info.put(WF_PROCESS_NAME_KEY, processName);
  }
  
    // Server-side domain path lookup, invoked remotely by getDomainPathFromServer
    public static String getDomainPath ( AdminDomainRef domainRef ) {
  	String dPath = null;
  	try {
            dPath = AdministrativeDomainServerHelper.manager.getLogDomainPath(domainRef);
  	} catch ( Exception e ) {
            e.printStackTrace();
  	}
  	return dPath;
    }


  /**
   * Gets the domain information for this domain reference. This
   * method goes to the server for the information. 
   * 
   * @param  domainRef domain reference to resolve name.
   */
  private String getDomainPathFromServer (AdminDomainRef domainRef) {
    String domainPath = null;
    // Run from server locally or invoke on server
    boolean server = RemoteMethodServer.ServerFlag;
    try {
      // Inside the method server the domain path is read directly; a client calls the static
      // getDomainPath remotely, and either failure returns null.
      if (server) domainPath = AdministrativeDomainHelper.manager.getDomainPath(domainRef);
      else domainPath = (String) rms.invoke("getDomainPath",
          "wt.tools.support.qAnalyzer.QueueEntryInfo",
          null,
          new Class[] { AdminDomainRef.class },
          new Object[] { domainRef });
    } catch (Exception e) {
      if (DEBUG) e.printStackTrace();
    }
    return domainPath;
  }

  /**
   * Compile the process times. 
   * 
   * @process   Process to process.
   */
  private void gatherWFProcessTimes (Map info, WfProcess process) {
    
    // gather time info
    Timestamp start = process.getStartTime();
    Timestamp end = process.getEndTime();
    if (start != null) info.put(WF_PROCESS_START_KEY, start.toString());
    if (end != null) info.put(WF_PROCESS_END_KEY, end.toString());
    if (start != null && end != null) info.put(WF_PROCESS_EXEC_TIME_KEY,
                                              "" + (process.getEndTime().getTime() - process.getStartTime().getTime()) / 1000);
  }

  /**
   * Compile WF process BLOB data associated with the supplied Process. 
   * 
   * @process   process to gather data for.
   */
  private void gatherWFProcessPBOInfo (Map info, WfProcess process) {
    // add info on the process data
    WTReference dataRef = process.getBusinessObjectReference(new ReferenceFactory());

    // get info on the process data
    String dataObj = "";

    if (dataRef != null) {
      try {
        dataObj = dataRef.getObject().toString();
      } catch (WTRuntimeException wtre) {
        dataObj = wtre.toString();
      }
      info.put(WF_PBO_BUS_OBJ_REF_KEY, dataObj);
    }

    // get blob info
    try {
      // A missing context or a missing primaryBusinessObject value both end in the text "null".
      dataObj = process.getContext().getValue("primaryBusinessObject").toString();
    } catch (NullPointerException npe) {
      dataObj = "null";
    }
    info.put(WF_PBO_BLOB_CONTEXT_KEY, dataObj);      
  }

  /**
   * Compile WF execution information on the supplied task. 
   * 
   * @obj   Persistable to gather information for.
   */
  private void gatherWFTaskInfo(Map info, Persistable obj) {
    String qENodeId = "";
  
    // A null object, such as one whose refresh failed, is reported as deleted.
    if (obj == null || PersistenceHelper.isDeleted( obj)) {
      qENodeId = "***DELETED***";
    } else {
      if (obj instanceof WfConnector) {
        qENodeId = ((WfConnector) obj).toString();
      } else if (obj instanceof WfExecutionObject) {
        qENodeId = ((WfExecutionObject) obj).toString();
      
        // task state
        info.put(WF_TASK_NAME_KEY, ((WfExecutionObject) obj).getName());
        info.put(WF_TASK_STATE_KEY, 
            ((WfExecutionObject) obj).getState().toString());
      }
      else {
        qENodeId = "Unknown class";
      }
    }
    info.put(Q_ENTRY_NODE_ID_KEY, qENodeId);
  }

  /**
   * Compiles object related information for a single queue_entry. 
   * 
   * @args    Arguments added to queue.
   */
  private void gatherQEntryObjInfo (Map info, List args) {
    //get obj refs
    String objType = "";

    String objId = "";
    // Matches text like "object: wt.part.WTPart:12345", capturing the dotted type name and the
    // numeric id.
    Pattern pattern = Pattern.compile("object:\\s([\\w\\.]*):(\\d+)");

    String data;
    Matcher matcher;
    // Only the first three arguments are scanned, and the first match wins; later arguments are
    // not checked once a type is found.
    for (int i = 0; i < 3; i++) {
      data = "";
      if (i < args.size()) data = (args.get(i)).toString();

      matcher = pattern.matcher(data);
      if (objType.length() == 0) {
        // With no match, group() throws IllegalStateException, which leaves type and id empty for
        // this argument.
        matcher.find();
        try {
          objType = matcher.group(1);
          objId = new Long(matcher.group(2)).toString();
        } catch (IllegalStateException ise) {
          // ise -- no match
        }
      }
    }
    info.put(Q_ENTRY_OBJ_ID_KEY, objId);
    info.put(Q_ENTRY_OBJ_TYPE_KEY, objType);
  }

  /**
   * Looks up the process, if any, associated with the supplied object. 
   * 
   * @obj     Persistable to use.
   * 
   * @return  Workflow Process. Null if none is found.
   * 
   * @WTException Thrown if there was an issue getting the parent process.
   */
  private WfProcess getWFProcess(Persistable obj) throws WTException {
    WfProcess process = null;
    if (obj instanceof WfNode) {
      ObjectReference oRef = ((WfNode) obj).getParentProcessRef();
      // A reference without a key is treated as having no parent.
      if (oRef != null && oRef.getKey() != null) {
        String type = "";
        WfContainer parentNode = (WfContainer) oRef.getObject();
        // Any container that is not a process is cast to a block and its parent process taken;
        // another container type would throw ClassCastException.
        if (parentNode instanceof WfProcess )
          process = (WfProcess) parentNode;
        else // must be a WfBlock
          process = ((WfBlock) parentNode).getParentProcess();
      }
    }
    return process;
  }

  /**
   * Tries to return the persisted object associated with the given method argument. 
   * 
   * @mArg    MethodArgument object to gather information on.
   * 
   * @return  Associated object from database or null
   */
  private Persistable getWFObj(Object mArg) {
    Persistable obj = null;
    try {
      Object oId = ((MethodArgument) mArg).getArg();
      if (oId instanceof ObjectIdentifier) {
        // Only arguments holding an ObjectIdentifier are resolved; other arguments and refresh
        // failures give null.
        obj = PersistenceHelper.manager.refresh((ObjectIdentifier) oId);
      }
    } catch (WTException we) {
      // we - unable to refresh (oId) 
    }
    return obj;
  }

  /**
   * Get the QueueEntry principal name. 
   *          
   * @return  Principal name, or "unknown" if it cannot be read.
   */
  private String getPrincipalName() {
    String principal = "unknown";
    try {
      principal = qEntry.getPrincipal().getName();
    } catch (WTException e) {
      if (DEBUG) e.printStackTrace();
    }
    return principal;
  }

  /**
   * Return default values to entry mapping. 
   * 
   * @return  Workflow entry mapping.
   */
  private Map initQEntryInfoMap() {
    Map info = new LinkedHashMap();

    //initialize defaults
    info.put(WF_PBO_BLOB_CONTEXT_KEY, "undefined");
    info.put(WF_PBO_BUS_OBJ_REF_KEY, "null");
    info.put(WF_PROCESS_EXEC_TIME_KEY, "unfinished");
    info.put(Q_ENTRY_PRINCIPAL_KEY, "unknown");
    info.put(Q_ENTRY_EXEC_TIME_KEY, "unfinished");
    return info;
  }

  public static final String[] getInfoKeys() {
    return keys;
  }

}
