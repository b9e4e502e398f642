/*
 * Collects profiling records reported by registered adapters, batches them and delivers them to a
 * polling client. An administrator calls enableAdapters, which resets the shared state, starts a
 * timeout timer and sets profStarted. Instrumented threads then call reportOpData; each call is
 * filtered by user, turned into a list of tagged records with stack frames, and stored in callMap
 * under a rising slot number. A client blocked in pollProfData wakes on profLock once
 * MAX_PROF_HITS records have built up or profiling stops, and ships each batch as
 * ProfilerFeedback, either through the method context or, in headless mode, by executing it
 * locally. Profiling ends through disableAdapters, the timer or a failed delivery, and any of
 * these releases the poller.
 */
package wt.tools.profiler;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;

import wt.inf.container.WTContainerHelper;
import wt.inf.container.WTContainerRef;
import wt.method.MethodContext;
import wt.method.MethodContextMBean;
import wt.method.MethodServerException;
import wt.org.WTGroup;
import wt.org.WTPrincipal;
import wt.services.StandardManager;
import wt.session.SessionHelper;
import wt.util.WTException;
import wt.util.WTProperties;
import wt.verification.CallContext;

public
class StandardProfilerService extends StandardManager
 implements ProfilerService, ProfilerServiceSvr, Serializable {

  private static final String RESOURCE = "wt.tools.profiler.profilerResource";

  private static final String CLASSNAME = StandardProfilerService.class.getName();

  /**
   * Each record string is a value, then this separator, then a tag such as THREAD, KEY, COST,
   * STACK, OCCKEY or OCCDATA.
   */
  private static final Character RECORD_SEPARATOR = ProfilerHelper.RECORD_SEPARATOR;

  protected static boolean VERBOSE              = false;
  protected static boolean POOL_THREAD_DETAIL   = false;

  /**
   * Number of buffered records that wakes the poller to deliver a batch; the default is 20.
   */
  private static final int MAX_PROF_HITS;
  /**
   * Milliseconds after enableAdapters before ProfTimerTask disables profiling; the default 1800000
   * is 30 minutes.
   */
  protected static final long PROF_TIMEOUT;
  private HashMap adaptListMap = new HashMap();
  /**
   * Thread name to a map from StackTraceElement to its formatted STACK record, so each frame is
   * formatted once per thread.
   */
  protected Map threadStackFrameMap = null;
  /**
   * Slot number to one reported record list; it is emptied at each delivery.
   */
  protected Map callMap             = null;
  /**
   * Thread name to the last SELECT or DB FETCH occurrence key seen on that thread.
   */
  protected Map threadSqlMap        = null;
  /**
   * Thread name to the stack list computed for the SQL held in threadSqlMap, reused when the same
   * SQL repeats.
   */
  protected Map threadStackTraceMap = null;

  public static final int STACK   = 1;
  public static final int OCCKEY  = 2;
  public static final int OCCDATA = 3;

  /**
   * Guards callMap and occHits; pollers wait on it and every store or delivery calls notifyAll on
   * it.
   */
  public static Object profLock = new Object();
  /**
   * Guards threadSqlMap and threadStackTraceMap, so that a thread's SQL and stack are read and
   * written as a pair.
   */
  public static Object threadMapLock = new Object();
  /**
   * Number of slots handed out since the last delivery; it is also the number given to the next
   * slot.
   */
  public static int occHits = 0;
  private static Object occHitsLock = new Object();
  private static Object dummy = new Object();
  /**
   * Set by enableAdapters and cleared by disableAdapters, the timeout or a failed delivery;
   * pollProfData loops while it is true.
   */
  public static boolean profStarted = false;
  protected TimerTask timeTask = null;
  private static int count = 0;
  /**
   * These three options are set by pollProfData and read by reporting threads; disableAdapters and
   * the end of polling reset them.
   */
  private static boolean methodContextDetail = false;
  private static boolean poolThreadDetail = false;
  private static String userNameFilter;

  // These counters are reported when VERBOSE = true, and are useful for testing.
  private long reportOpDataCalls = 0;
  private long reportOpDataSelFetchSQLCalls = 0;
  private long reportOpDataSelFetchSQLStackCachedCalls = 0;

  /**
   * When true, deliverData runs the feedback itself instead of sending it through the method
   * context.
   */
  boolean writeFeedbackToFile = false;
  ObjectOutputStream objOutStr=null;

  Date profileStartTime = null; // These hold times associated with Profiling Start and Stop Times.
  Date profileEndTime = null;   // They are the times in which the end user requests profiling

  static {
    // The final fields must be assigned here, so any failure stops class loading through
    // ExceptionInInitializerError.
    try {
      WTProperties props = WTProperties.getLocalProperties();
      VERBOSE            = props.getProperty ("wt.profiler.verbose",false);
      POOL_THREAD_DETAIL = props.getProperty ("wt.profiler.poolThreadDetail",false);
      MAX_PROF_HITS      = props.getProperty ("wt.profiler.maxProfHits",20);
      PROF_TIMEOUT       = props.getProperty ("wt.profiler.profTimeout",1800000);
    } catch(Throwable t) {
      System.err.println ("Error initializing " + StandardProfilerService.class.getName());
      t.printStackTrace(System.err);
      throw new ExceptionInInitializerError(t);
    }
  }

  public
  String getConceptualClassname() {
     return CLASSNAME;
  }

  /**
   * Standard No-Argument Constructor
   **/
  public
  StandardProfilerService()  {
    super();
  }

  /**
   * initialize creates the maps; an instance built only with the constructor has null maps and
   * fails in enableAdapters.
   */
  public static
  StandardProfilerService newStandardProfilerService()
    throws WTException {
      StandardProfilerService instance = new StandardProfilerService();
      instance.initialize ();
      return instance;
  }

  /**
   * Return the Registered Adapters.
   * @throws WTException
   **/

  public
  ProfilingKey[] getRegAdapters() throws WTException {

      // Returns null rather than an empty array when no operation is registered.
      checkAdmin();
      ProfilingKey [] adptArray = null;

    if (AdapterListMap.getInstance().size() > 0) {
        ProfilingKey[] objsArray = new ProfilingKey[AdapterListMap.getInstance().size()];
        adptArray = AdapterListMap.getInstance().keySet().toArray(objsArray);
        if (VERBOSE) System.out.println ("-->StandardProfilerService: Found " + adptArray.length + " profilable operation(s)");
    } else
    {
        if (VERBOSE) System.out.println ("-->StandardProfilerService: Found 0 profilable operation(s)");
    }
    return adptArray;
  }

  /**
   * Matches the trimmed toString of each key against the argument exactly as given; when nothing
   * matches it returns null and toggles nothing.
   */
  public ProfilingKey getRegAdapter(String regAdptString, boolean enableAdapter) throws WTException {

      ProfilingKey [] regAdapters = getRegAdapters();
      ProfilingKey pkToEnable = null;
      if (regAdapters != null && regAdapters.length > 0) {
          for (int i = 0 ; i < regAdapters.length; i++) {
              if (regAdapters[i].toString().trim().equals(regAdptString)) {
                pkToEnable = regAdapters[i];
                break;
              }
          }

      }
      if (pkToEnable == null) {
          System.out.println(">No profilable operations found.");
      } else {
          ((ProfilingKeyAdapter)pkToEnable).EnabledInGUI(enableAdapter);
      }
      if (VERBOSE) System.out.println ("-->StandardProfilerService: Found profilable operation: " + pkToEnable);
      return pkToEnable;
  }

  /**
   * Enable the specified profiling operations.
   **/

  public int enableAdapters(ProfilingKey[] adapters) throws WTException {

      // Clears the counters, per-thread caches and buffered records of any earlier run before new
      // data can arrive.
      checkAdmin();
      int enabled = 0;
      int count = 0;

      // Initialize the counters used for execution analysis. These stats are derived in the
      // reportOpData method which is called by several implementations of profiling mechanisms.
      reportOpDataCalls = 0;
      reportOpDataSelFetchSQLCalls = 0;
      reportOpDataSelFetchSQLStackCachedCalls = 0;

      threadStackFrameMap.clear();
      threadStackTraceMap.clear();
      threadSqlMap.clear();
      callMap.clear();
      occHits = 0;

      // Time the adapters.
      timeTask = null;
      // the timer thread is named after the class
      Timer th = new Timer(this.getClass().getName() + ".timer");
      timeTask = (TimerTask)new ProfTimerTask();
      // The task fires once after PROF_TIMEOUT ms unless disableAdapters cancels it first.
      th.schedule(timeTask, PROF_TIMEOUT);

      // Start the profiler and enable the adapters.
      profStarted = true;
      // Read later by writeTimeStampsToCallMap for the Start part of the ProfileTime record.
      profileStartTime = new Date();

      // The returned count comes from AdapterListMap, not from the unused local counters.
      return AdapterListMap.getInstance().enableAdapters(adapters);

  }

  /**
   * Disable the specified profiling operations.
   **/

  public int disableAdapters(ProfilingKey[] adapters) throws WTException {
      checkAdmin();
      int disabled = 0;
      int count = 0;
      Object ll = null;

      // The ProfileTime record is written only while profStarted is true, so a repeated disable
      // adds no second one.
      if (profStarted) {
        writeTimeStampsToCallMap();
        profStarted = false;
      }

      if (timeTask != null) timeTask.cancel();

      disabled = AdapterListMap.getInstance().disableAdapters(adapters);

      // Capture the end time.
      profileEndTime = new Date();
      // Reset the polling options.
      methodContextDetail = false;
      // These options are static, so clearing them also stops filtering by user in threads still
      // reporting.
      poolThreadDetail = false;
      userNameFilter = null;

      if (VERBOSE) {
        System.out.println("reportOpDataCalls: " + reportOpDataCalls);
        System.out.println("reportOpDataSelFetchSQLCalls: " + reportOpDataSelFetchSQLCalls);
        System.out.println("reportOpDataSelFetchSQLStackCachedCalls: " + reportOpDataSelFetchSQLStackCachedCalls);
      }

      // Wakes a poller waiting in pollProfData; it sees profStarted false, leaves its loop and
      // drains the last records.
      synchronized (profLock) {profLock.notifyAll(); }

      return disabled;
  }


   /**
   * Get the profiling data when profiling stops.
   **/

  public ProfilerWrapper getProfData() throws WTException {
    checkAdmin();
    ProfilerWrapper callList=null;

    // The wrapper and the reset happen under one lock, so no record is stored between the copy and
    // the clear.
    synchronized (profLock) {
       callList = new ProfilerWrapper(callMap);
      callMap.clear();
      occHits = 0;
      profLock.notifyAll();
    }

    return callList;
  }
  /**
   * Blocks in pollProfData until profiling stops; meanwhile each batch is executed locally because
   * writeFeedbackToFile is set.
   */
  public ProfilerFeedback startHeadlessProfiling(Boolean contextDetail, String userFilter, Boolean showOnlyRunningJobQueues) throws WTException {
      java.util.Date jobStartTime = new java.util.Date();
      writeFeedbackToFile = true;
      System.out.println("start headless profiling");
      pollProfData(contextDetail, userFilter, showOnlyRunningJobQueues);
      System.out.println("end headless profiling");
      writeFeedbackToFile = false;
      return null;
  }

    /**
     * Stores one ProfileTime row whose OCCKEY holds the run's start and stop times, e.g.
     * "Start#<date>#Stop#<date>#".
     */
    public boolean writeTimeStampsToCallMap() throws WTException {
        String start = "unknown";
        String stop = "unknown";

        // Write out profile start and stop times for the profile utility to display.
        // Adapting the methods used to write out the callMap in the tread management reporting.
        profileEndTime = new Date();
        // profileEndTime was just set, so stop is the current time; only start can stay "unknown",
        // when enableAdapters never ran.
        if(profileEndTime!=null) stop = profileEndTime.toString();

        if(profileStartTime!=null) start = profileStartTime.toString();
        String time = "Start#" + start + "#Stop#" + stop + "#";

        new ProfilingKeyAdapter("ProfileTime",null,null);

        Object objs = null;

        java.util.List list = Collections.synchronizedList(new LinkedList());

        list.add("ProfileTime" + ProfilerHelper.RECORD_SEPARATOR + "KEY");
        list.add(time + ProfilerHelper.RECORD_SEPARATOR + "OCCKEY");

        int count = 0;

        boolean retValue;

        // The monitor is reentrant, so holding profLock here while putInCallMap takes it again
        // does not block.
        synchronized(profLock) {
            retValue = this.putInCallMap(list);
        }

        if(!retValue) System.out.println("addRunTimeData() failed");

        return retValue;

    }

  /**
   * Writes feedback for a command-line run into filepath; nothing happens when adapters is null,
   * and the method returns only after profiling ends.
   */
  public ProfilerFeedback startHeadlessProfileForCmd(ProfilingKey[] adapters, Boolean contextDetail, String userFilter, Boolean showOnlyRunningJobQueues,String filepath) throws WTException {

    FileOutputStream fileoutputstream=null;
    BufferedOutputStream bufferedstream=null;
    ObjectOutputStream outStr=null;;
    MethodContext mc=null;
    try{
      if (adapters != null) {
        checkAdmin();
        File file = new File(filepath);
        // An existing file is replaced, and missing parent directories are created first.
        if(file.exists()) file.delete();
        String pDir = file.getParent();
        if(pDir!=null) new File(pDir).mkdirs();
        file.createNewFile();
         fileoutputstream= new FileOutputStream(file);
         bufferedstream = new BufferedOutputStream(fileoutputstream,8192);
         outStr = new ObjectOutputStream(bufferedstream);
          mc = MethodContext.getContext();
          // Puts the object stream on the method context under the ProfilerFeedback class key; the
          // finally block unregisters the context.
          mc.put(ProfilerFeedback.class,outStr);
        java.util.Date jobStartTime = new java.util.Date();
        writeFeedbackToFile = true;
        // Profiling must be started before polling; with profStarted false the poll loop would
        // exit at once.
        enableAdapters(adapters);
        System.out.println("start headless profiling");
        pollProfData(contextDetail, userFilter, showOnlyRunningJobQueues);
        System.out.println("end headless profiling");
        writeFeedbackToFile = false;
      }
    }catch(java.io.IOException ioe){
      ioe.printStackTrace();
    }finally{
      if(mc!=null)mc.unregister();
      try{
        // Closes the outermost stream first, so buffered object data is flushed before the file
        // stream closes.
        if(outStr!=null)outStr.close();
        if(bufferedstream!=null)bufferedstream.close();
        if(fileoutputstream!=null)fileoutputstream.close();
      }catch(java.io.IOException ttt){
        ttt.printStackTrace();
      }
    }
    return null;
  }
  
  /**
   * Uses the wt.profiler.poolThreadDetail property as the pool-thread option.
   */
  public ProfilerFeedback pollProfData (Boolean contextDetail, String userFilter) throws WTException {
  	return pollProfData(contextDetail, userFilter, POOL_THREAD_DETAIL);
  }
  
  /**
   * Wait for reported profiling data and deliver it in batches
   * until profiling stops.
   **/
  public ProfilerFeedback pollProfData (Boolean contextDetail, String userFilter, Boolean showOnlyRunningJobQueues) throws WTException {

      // A null flag counts as false; the options are static and take effect for every reporting
      // thread.
      methodContextDetail = contextDetail == null ? false: contextDetail.booleanValue();
      poolThreadDetail = showOnlyRunningJobQueues == null ? false: showOnlyRunningJobQueues.booleanValue();
      userNameFilter = userFilter;
      try {

          ProfilerPollWrapper callList=null;

          while(profStarted == true) {
            synchronized (profLock) {
              try {
                // Example: with the default of 20, the twentieth stored record makes occHits 20,
                // putInCallMap notifies, and this thread leaves the wait.
                while (occHits < MAX_PROF_HITS && profStarted)
                  profLock.wait();
                // The batch is taken and delivered while profLock is held, so reporters wait until
                // delivery finishes.
                callList = getDataForDelivery();
                deliverData(callList);
                profLock.notifyAll();
              }
              catch (InterruptedException iex) {throw new WTException(iex.toString()); }
            }
          }

          // this monitor exchanges data with other threads which might still report data.
          // this data might get lost.
          if(occHits >= 0) {
          	// Takes whatever was stored after the last batch or while the loop was ending; it is
          	// delivered outside the lock.
          	synchronized (profLock) {
          	  callList = getDataForDelivery();
          	  profLock.notifyAll();
          	}
          	deliverData(callList);
          }
          
      }
      finally {
          methodContextDetail = false;
          poolThreadDetail = false;
          userNameFilter = null;
          // Drops the per-thread stack caches, so the next run formats frames again.
          threadStackFrameMap.clear();
          threadSqlMap.clear();
          threadStackTraceMap.clear();
      }
      if (VERBOSE) System.out.println ("-->StandardProfilerService:  No more profiler feedback");
      return null;
  }

  /**
   * Callers must hold profLock; resetting occHits makes the next slot 1 in the emptied map.
   */
  ProfilerPollWrapper getDataForDelivery() {
  	ProfilerPollWrapper callList = new ProfilerPollWrapper(callMap);
    occHits  = 0;
    callMap.clear();
    return callList;
  }
  
  void deliverData (ProfilerPollWrapper callList) {
      try {
		ProfilerFeedback feedback = new ProfilerFeedback(callList);
		// In headless mode the feedback runs here; otherwise it goes to the method context of the
		// polling call.
		if(writeFeedbackToFile)
          feedback.execute();
		else if (!sendFeedback(feedback)) {
  	        // A failed send means no method context can take the data, so profiling stops and
  	        // every registered adapter is disabled.
  	        System.out.println ("-->StandardProfilerService: ERROR: Unable to flush data. Profiling Disabled");
  	        profStarted = false;
  	        disableAdapters (getRegAdapters());
  	    }
	} catch (WTException e) { System.out.println("error in deliverData " + e.toString()); }
  }

  // queues the feedback on the method context of the call; false when the thread runs in none
  private static boolean sendFeedback(ProfilerFeedback feedback) {
      try {
        MethodContext.getContext().sendFeedback(feedback);
        return true;
      } catch (MethodServerException e) { return false; }
  }

  /**
   * Registration is kept in the AdapterListMap singleton, which getRegAdapters and the enable and
   * disable calls read.
   */
  public void regProfOperation(ProfilingKey key, ProfilingListener listener) {
      AdapterListMap.getInstance().regProfOperation(key, listener);
  }

  /**
   * The count argument is not forwarded, so this builds the same row as the four-argument form.
   */
  public void reportOpData(ProfilingKey key, Object occurrenceKey, int cost, Object occurrenceData, int count) {
    if (VERBOSE) System.out.println("StandardProfilerServer.reportOpData(ProfilingKey key, Object occurrenceKey, int cost, Object occurrenceData, int operationCount)");
    // Need to see how to pass in the count.
    MethodContext mc = validateProfileCall(key, null, userNameFilter);
//    No need to pass in a StackTraceElement array here since it will be constructed in prepareProfileDataRow
    if(mc != null)
    {
      prepareProfileDataRow(key, occurrenceKey, cost, occurrenceData, null, mc, null);
    }
  }

  /**
   * Uses the calling thread's method context and name, and builds the stack from the current
   * thread.
   */
  public void reportOpData(ProfilingKey key, Object occurrenceKey, int cost, Object occurrenceData) {
    if (VERBOSE) System.out.println("StandardProfilerServer.reportOpData(ProfilingKey key, Object occurrenceKey, int cost, Object occurrenceData)");
    MethodContext mc = validateProfileCall(key, null, userNameFilter);
//    No need to pass in a StackTraceElement array here since it will be constructed in prepareProfileDataRow
    if(mc != null)
    {
      prepareProfileDataRow(key, occurrenceKey, cost, occurrenceData, null, mc, null);
    }
  }

  /**
   * Lets another thread report for a worker: threadName becomes the row's thread label, and the
   * given context and stack are used.
   */
  public void reportOpData(ProfilingKey key, Object occurrenceKey, int cost, Object occurrenceData, String threadName, MethodContext mcIn, StackTraceElement[] stack) {
    if (VERBOSE) System.out.println("StandardProfilerServer.reportOpData(ProfilingKey key, Object occurrenceKey, int cost, Object occurrenceData, String threadName, MethodContext context, StackTraceElement[] stackTrace)");
    MethodContext mc = validateProfileCall(key, mcIn, userNameFilter);
    if(mc != null)
    {
      prepareProfileDataRow(key, occurrenceKey, cost, occurrenceData, threadName, mc, stack);
    }
  }

  /**
   * Returns the context to record against, or null when the key is missing, the thread has no
   * context, or the user is filtered out.
   */
  private MethodContext validateProfileCall(ProfilingKey key, MethodContext mcIn, String userNameFilter) {
    if(key==null)
    {
      System.out.println ("ERROR:  Reported profiling data ignored. Adapter key not specified.");
      return null;
    }

    MethodContext mc = null;

    try {

      if(mcIn != null)
      {
        mc = mcIn;
      }
      else
      {
        mc = MethodContext.getContext();
      }

      // A context with a null user name passes the filter; only a different, non-null name is
      // rejected.
      if (userNameFilter != null) {
        String name = mc.getUserName();
        if (name != null && !name.equals(userNameFilter)) {
          return null;
        }
      }
    } catch (MethodServerException ex) {
      // Thrown when no method context is registered for the thread, so the report is dropped.
      return null;
    }

    if(VERBOSE) System.out.println("StandardProfilerService.validateProfileCall returned TRUE");
    // If we got this far, it has to be one we want to save
    return mc;
  }

  /**
   * Builds one row and stores it in callMap; failures are printed and the row is lost, so
   * reporting never throws to the caller.
   */
  private void prepareProfileDataRow(ProfilingKey key, Object occKey, int cost, Object occData, String foreignKey, MethodContext mcIn, StackTraceElement[] stackTraceIn)
  {
    StringBuffer buff = new StringBuffer(100);

    MethodContext mc;

    if(mcIn != null)
    {
      mc = mcIn;
    }
    else
    {
      System.out.println("*** Error:  prepareProfileDataRow was passed a null context ***");
      return;
    }

    reportOpDataCalls ++;

    try {
      String keyName =key.toString();
      String ct = Thread.currentThread().getName();
      // With context detail the label carries the method context id, e.g. {42}.
      String detail = methodContextDetail ? "{" + mc.mbean.getId() + "}": "";
      String threadName = null;

      // The foreign form is used only when the given name differs from the current thread's;
      // otherwise the current thread labels the row.
      if(foreignKey != null && !ct.equals(foreignKey))
      {
        String ptd = ""; // currentThread is only needed with pool detail
        if (poolThreadDetail) ptd = ct;
        // Example: foreignKey W1, key SQL, no detail and no pool detail gives "W1[SQL]/"; with
        // pool detail on thread P3 it gives "W1[SQL]/P3".
        threadName = buff.append(foreignKey).append("[").append(keyName).append("]").append(detail).append("/").append(ptd).toString();
      }
      else
      {
        threadName = buff.append(ct).append("[").append(keyName).append("]").append(detail).toString();
      }

      if(VERBOSE) System.out.println("StandardProfilerService.prepareProfileDataRow threadName: " + threadName);

      // Must run before getStackList, which reads this thread's frame map without a null check.
      setPropertyChangeListener(threadName, mc);

      Object ll=null;
      final List list = Collections.synchronizedList(new LinkedList());

      list.add( threadName + RECORD_SEPARATOR + "THREAD");
      list.add( keyName + RECORD_SEPARATOR + "KEY");
      list.add(new Integer(cost).toString() + RECORD_SEPARATOR + "COST");
      // The stack is added as one nested list element, not as a string record.
      list.add(getStackList(occKey, threadName, stackTraceIn));
      if (occKey != null) list.add(occKey.toString() + RECORD_SEPARATOR + "OCCKEY");
      if (occData != null) {
        // Newlines become spaces, so the data stays one line inside its record.
        String str = occData.toString().replace('\n', ' ');
        list.add(str + RECORD_SEPARATOR + "OCCDATA");
      }

      putInCallMap(list);

    }
    catch (Exception ex) {System.out.println(ex); ex.printStackTrace(); }
  }

  /**
   * Returns false and stores nothing when the slot is already taken; otherwise it wakes any
   * waiting poller.
   */
  public boolean putInCallMap(List list) {

      synchronized (profLock) {
        Integer slot = getCallMapSlot();
        if (slot == null) {
        	return false;
        }
        callMap.put(slot, list);
        profLock.notifyAll();
      }
      return true;

  }

  /**
   * Returns the STACK records for a row, outermost frame first, reusing the previous list when a
   * thread repeats the same SQL text.
   */
  private java.util.List getStackList(Object occKey, String threadName, StackTraceElement[] stackTrace) {
      String stackHash = null;

      List list = new LinkedList();
      Boolean computed = false;
      Boolean updateHash = false;
      if(occKey != null && occKey instanceof String) {
        stackHash = occKey.toString();
        // try to determine on-the-fly, there exists the possibility, that occ key is not regular
        if(stackHash.startsWith("DB FETCH") || stackHash.startsWith("SELECT")){
          reportOpDataSelFetchSQLCalls ++;

          synchronized(threadMapLock) {
            String storedStackHash = (String) threadSqlMap.get(threadName);
            updateHash=true;
            // Same SQL as this thread's last one: the stored list object is reused without walking
            // a stack, so several rows can share one list.
            if(stackHash.equals(storedStackHash)) {

              // here we assume equal stack hash is same stack
              list = (List) threadStackTraceMap.get(threadName);

              reportOpDataSelFetchSQLStackCachedCalls ++;
              computed=true;
              updateHash=false;
            }
            threadMapLock.notifyAll();
          }
        }
      }

      if(!computed)
      {
        // Without a given stack, one is taken here; its three innermost frames are getStackList,
        // prepareProfileDataRow and reportOpData.
        if(stackTrace == null)
        {
          Throwable e = new Throwable("ProfilerStack");
          stackTrace = e.getStackTrace();
        }

        Object ll = null;
        Map aa1 = (Map)threadStackFrameMap.get(threadName);
        // Skips indices 0 to 2 and walks outward in; e.g. a 10-frame trace gives frames 9 down to
        // 3, seven records.
        for (int i = stackTrace.length - 1; i > 2; i--) {
          String str= (String) aa1.get(stackTrace[i]);
          if (str == null) {
            str = stackTrace[i].toString() + RECORD_SEPARATOR + "STACK";
            aa1.put(stackTrace[i], str);
          }
          list.add(str);
        }

        // Set only for SQL keys that missed the cache, so the next identical SQL on this thread
        // reuses this list.
        if(updateHash){
          synchronized(threadMapLock) {
              threadSqlMap.put(threadName, stackHash);
              threadStackTraceMap.put(threadName, list);
              threadMapLock.notifyAll();
          }
        }
      }

      return list;
  }

  /**
   * Slot numbers rise from 1 after each reset, and the TreeMap keeps rows in that order; null
   * means the slot is already used.
   */
  public Integer getCallMapSlot() {
    Integer slot;
    Object ll = null;
    synchronized (occHitsLock) {
      occHits ++;
      slot = new Integer(occHits);
      occHitsLock.notifyAll();
    }

    // The check reads callMap outside occHitsLock; callers hold profLock to keep it consistent
    // with the put.
    if ((List)callMap.get(slot) != null) {
      System.out.println("ERROR -- callMap count:" + slot.toString());
      return null;
    }

    return slot;

  }

  private void setPropertyChangeListener(String threadName, MethodContext context) {
    if(methodContextDetail)
    {
      // The listener is stored on the context under its class, so each context gets at most one.
      ProfilerPropertyChangeListener pcl = (ProfilerPropertyChangeListener)context.get(ProfilerPropertyChangeListener.class);
      if(pcl == null)
      {
        pcl = new ProfilerPropertyChangeListener();
        context.addPropertyChangeListener(pcl);
        context.put(ProfilerPropertyChangeListener.class, pcl);
      }
    }

    // Creates the thread's frame cache on first use.
    Map aa = (Map) threadStackFrameMap.get(threadName);

    if ( aa == null) {
      aa = new HashMap();
      threadStackFrameMap.put(threadName, aa);
    }

  }

  protected
  void initialize () throws WTException {
      super.initialize();

      this.threadStackFrameMap = Collections.synchronizedMap(new HashMap());
      this.threadStackTraceMap = Collections.synchronizedMap(new HashMap());
      // A TreeMap so that batches iterate in slot order, which is the order of reporting.
      this.callMap             = Collections.synchronizedMap(new TreeMap());
      this.threadSqlMap        = Collections.synchronizedMap(new HashMap());

      if (VERBOSE) System.out.println("-->StandardProfilerService started");
      return;
  }

  /**
   * Copies and clears callMap without taking profLock and leaves occHits as it is.
   */
  public ProfilerPollWrapper getProfPollData() throws WTException {
    ProfilerPollWrapper callList = new ProfilerPollWrapper(callMap);
    callMap.clear();
    threadStackFrameMap.clear();

    synchronized (profLock) {
      profLock.notifyAll();
    }

    return callList;
  }

  public class ProfTimerTask extends TimerTask {
     public void run () {
       System.out.println("->StandardProfilerService: Profiler timed out - Profiling Disabled");
       System.out.println("->StandardProfilerService: wt.profiler.profTimeout=" + PROF_TIMEOUT + "ms");
       // profStarted is cleared before disableAdapters, so no ProfileTime record is written on
       // timeout.
       profStarted = false;
       try {
         this.cancel();
         disableAdapters (getRegAdapters());
       } catch (WTException wtex) {
         System.out.println ("ERROR:Profiler Disabling failed during timeout");
         wtex.printStackTrace();
       }
     }
  }

  /**
   * Records a THREAD, DURATION, USERNAME and JDBCTIME row for a method context when it fires, if
   * profiling is still on.
   */
  public class ProfilerPropertyChangeListener implements PropertyChangeListener {

      public void propertyChange(PropertyChangeEvent evt) {
        String pName = evt.getPropertyName();
        Object obj = null;
        if (pName == "wt.method.contextRegistered") {
          MethodContext mc  = MethodContext.getContext();
          String idTag = mc.mbean.getId();
          String threadName = new StringBuffer(128).append(Thread.currentThread().getName()).append("{").append(idTag).append("}").toString();
          // Events after profiling stops add no rows.
          if (!profStarted) return;
          MethodContextMBean mbean = mc.mbean;
          long start = mbean.getStartTime().getTime();
          long end = System.currentTimeMillis();
          // Duration in ms from the context's start time to now; e.g. started at 1000 and fired at
          // 1250 gives 250.
          long dur = end - start;
          Long duration = new Long(dur);
          java.util.List list = Collections.synchronizedList(new LinkedList());
          list.add(threadName + RECORD_SEPARATOR + "THREAD");
          list.add(Long.toString(duration.longValue()) + RECORD_SEPARATOR + "DURATION");
          list.add(mbean.getUserName() + RECORD_SEPARATOR + "USERNAME");
          list.add(Double.toString(mbean.getElapsedJDBCSeconds()) + RECORD_SEPARATOR + "JDBCTIME");

          // The row is stored without checking for a null slot.
          synchronized (profLock) {
            Integer count = getCallMapSlot();
            callMap.put(count, list);
            profLock.notifyAll();
          }
        }
      }
  }

  /**
   * Calls that are not untrusted RMI calls pass at once; the rest need membership in the exchange
   * container's administrators group.
   */
  private static void checkAdmin()
    throws WTException {
    try {

        if (CallContext.isNotInUntrustedRmiCall(true))
            return;

    } catch (IOException ioe) {
        // An IOException does not grant access; the group check below still runs.
        ioe.printStackTrace();
    }

    WTGroup administrators = null;
    WTPrincipal currentUser = SessionHelper.getPrincipal();
    WTContainerRef sref = WTContainerHelper.service.getExchangeRef();

    if (sref != null)
        administrators = sref.getReferencedContainer().getAdministrators();

    // The exception names the user, so the caller learns which principal was refused.
    if (!administrators.isMember(currentUser)) {
        throw new WTException(currentUser.getName() + " is not member of site ADMINISTRATORS group.");
    }
  }
}
