/*
 * Turns the frame lists delivered by profiler polls into per-thread trees of ProfilerFrame nodes,
 * plus per-context records of duration, user and JDBC time. Each new collector becomes the static
 * resultStore, which the print methods read. When ControlPanel.useDataCollectorQueue is set, the
 * collector also starts a consumer thread that takes wrappers from a bounded queue and passes them
 * to processData. processData reads each tagged string in order and keeps the current thread, key,
 * cost and parent frame as it goes. It uses procStack to descend into the tree or merge with an
 * existing child.
 */
package wt.tools.profiler;

import java.io.PrintWriter;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

/**
 * Collects data from profiler polls
 *
 */
public class ProfilerDataCollector {
  ProfilerMainPanel profMainPanel = null;
  /**
   * Holds the root frame for each thread name, created on the first COST entry for that thread.
   * Each constructor makes a fresh map.
   */
  public   Map threadFrameMap;
  /**
   * Holds the most recently constructed collector. Both print methods read context data from it,
   * including the instance method printContextMapAsStatus.
   */
  public static ProfilerDataCollector resultStore = null;
  // map of ProfilingKeyAdapter objects
  public Map keyMap = Collections.synchronizedMap(new HashMap());
  // map of method context objects key = context name
  public Map methodContextMap = Collections.synchronizedMap(new HashMap());
  /**
   * Set from the profile-time OCCKEY entry. These are static, so all collectors share them.
   */
  public static String profileStartTime = null,profileEndTime = null;
  /**
   * True once a KEY entry with display name ProfileTime appears in the current frame list. It is
   * reset at the start of each list.
   */
  private boolean profileTimeData = false;
  public BlockingQueue blockingQueue = null;
  public  Thread   consumerThread = null;
  public  static int consumerThreadCount = 0;



  public ProfilerDataCollector() {
    // Stops the previous collector's consumer before this one replaces it as resultStore. The old
    // thread ends at its next interrupted check, or through InterruptedException if it is blocked
    // in take.
    if (ControlPanel.useDataCollectorQueue  && resultStore != null && resultStore.consumerThread != null) {
      resultStore.consumerThread.interrupt();
    }

    resultStore = this;
    threadFrameMap = Collections.synchronizedMap(new HashMap());
    keyMap.clear();

    if (ControlPanel.useDataCollectorQueue) {
      // The queue is bounded to dataCollectorQueueSize, so producers calling put block while it is
      // full.
      blockingQueue = new ArrayBlockingQueue( ControlPanel.dataCollectorQueueSize);

      consumerThread = new Thread(new Runnable() {
        public void run() {
          try {
            while (true) {
              Thread thisThread = consumerThread;
              // Thread.interrupted also clears the flag. An interrupt that arrives during take
              // ends the loop through the catch instead.
              if(Thread.interrupted()){
                return;
              }
              ProfilerPollWrapper mw = (ProfilerPollWrapper) blockingQueue.take(); //CONSUME
              processData(mw);
            }

          } catch (InterruptedException ex) {
            System.out.println("Consumer Interrupted");
          }
        }
      });
      consumerThread.setName("Consumer-Thread-"+ ++consumerThreadCount);
      consumerThread.start();
    }
  }

  /**
   * processData processes data from the profiler poll.
   *
   */
  public void processData(ProfilerPollWrapper wrapper) {
    // Each wrapper.frames element is a list of strings, each a value followed by RECORD_SEPARATOR
    // and a tag such as THREAD, KEY, COST, STACK, OCCKEY, OCCDATA, DURATION, USERNAME or JDBCTIME.
    // Only the text before the separator is used as the value.
    String stack = null, threadName = null, contextName = "";
    String dispName = null, costName = null, dataName = null;
    int tagIdx = 0, costVal = 0;
    int i0 = 0;
    ProfilerFrame mf = null;
    // profKeyValues, costVal and mf are declared outside the loops and are not reset per list. A
    // key, cost or parent frame from an earlier list stays in effect until a new KEY or COST entry
    // replaces it.
    ProfilingKeyAdapter profKeyValues = null;

    for (int j = 0; j < wrapper.frames.length; j++) {
      List list = wrapper.frames[j];
      threadName = null;
      contextName = "";
      profileTimeData = false;

      // Order matters here. A COST entry sets mf to the thread's root frame, and each following
      // STACK, OCCKEY or OCCDATA entry becomes a child of the frame returned for the previous one.
      // Each list therefore describes one path down the tree.
      for (i0 = 0; i0 < list.size(); i0++) {
        if (list.get(i0) instanceof List) {
          // A nested list holds only STACK entries, which extend the current path the same way.
          List stacks = (List) list.get(i0);
          for (int i4 = 0; i4 < stacks.size(); i4++) {
            if ( (tagIdx = ( (String) stacks.get(i4)).indexOf(ProfilerHelper.RECORD_SEPARATOR + "STACK")) !=
                -1) {
              stack = ( (String) stacks.get(i4)).substring(0, tagIdx);
              mf = procStack(stack, profKeyValues, costVal, mf, ProfilerFrame.STACK);
            }
            else {
              // Entries in a nested list without a STACK tag are reported and skipped.
              System.out.println("windchill Profiler processData error:  stack list entry without STACK");
            }
          }
        }
        else {
          // thread identifier
          if ( (tagIdx = ( (String) list.get(i0)).indexOf(ProfilerHelper.RECORD_SEPARATOR + "THREAD")) != -1) {
            threadName = ( (String) list.get(i0)).substring(0, tagIdx);
            // context info
            if (threadName.indexOf("{") > 0) {
              // The context name is the text between the first { and the first }. For example,
              // thread "T1{req7}" gives "req7". A { at position 0 is ignored.
              contextName = threadName.substring(threadName.indexOf("{") + 1, threadName.indexOf("}") );
              // Each new context gets an empty map, which later DURATION, USERNAME and JDBCTIME
              // entries fill.
              if (contextName != null
                  && ( (HashMap) methodContextMap.get(contextName)) == null) {
                // save contextName
                methodContextMap.put(contextName, new HashMap());
              }
            }

          }
          // find ProfilingKeyAdapter  deal with strings for profile time
          else if ( (tagIdx = ( (String) list.get(i0)).indexOf(ProfilerHelper.RECORD_SEPARATOR + "KEY")) !=
                   -1) {
            String profileKeyString = ( (String) list.get(i0)).substring(0, tagIdx);
            // The key value has the form display+cost+data, split on '+'. A display name of
            // ProfileTime has no further parts and marks the list as carrying the profile start
            // and end times.
            StringTokenizer stIn = new StringTokenizer(profileKeyString, "+");
            dispName = stIn.nextToken();
            if (dispName.equals("ProfileTime")) {
              profileTimeData = true;
            }
            else {
              costName = stIn.nextToken();
              dataName = stIn.nextToken();
              // pull key frame from keyMap if already exists
              if (keyMap.containsKey(dispName + ":" + costName + ":" + dataName)) {
                profKeyValues = (ProfilingKeyAdapter) keyMap.get(dispName +
                    ":" + costName + ":" + dataName);
              }
              else {
                profKeyValues = new ProfilingKeyAdapter(dispName, costName, dataName);
                keyMap.put(dispName + ":" + costName + ":" + dataName, profKeyValues);
              }
            }
          }
          else {
            if ( (tagIdx = ( (String) list.get(i0)).indexOf(ProfilerHelper.RECORD_SEPARATOR + "COST")) != -1) {
              // A non-numeric cost value throws NumberFormatException out of processData.
              costVal = Integer.valueOf( ( (String) list.get(i0)).substring(0, tagIdx));
              // The thread's root frame gains one count and the cost of every COST entry for that
              // thread. For example, costs 5 and 7 in two polls give count 2 and cost 12.
              mf = (ProfilerFrame) threadFrameMap.get(threadName);
              if (mf == null) {
                mf = new ProfilerFrame(threadName, 1, costVal, profKeyValues);
                threadFrameMap.put(threadName, mf);
              }
              else {
                mf.count++;
                mf.cost += costVal;
              }
            }
            else {
              if ( (tagIdx = ( (String) list.get(i0)).indexOf(ProfilerHelper.RECORD_SEPARATOR + "STACK")) != -1) {
                stack = ( (String) list.get(i0)).substring(0, tagIdx);
                mf = procStack(stack, profKeyValues, costVal, mf, ProfilerFrame.STACK);
              }

              else if ( (tagIdx = ( (String) list.get(i0)).indexOf(ProfilerHelper.RECORD_SEPARATOR +
                "OCCKEY")) != -1) {
                stack = ( (String) list.get(i0)).substring(0, tagIdx);
                // check if this is profile time key
                if (profileTimeData) {
                  // The value is split on '#', and parts 1 and 3 become the start and end times,
                  // so "a#S#b#E" gives S and E. The break then leaves the rest of this list
                  // unread.
                  String[] timeStrings = stack.split("#");
                  int numParts = timeStrings.length;
                  profileStartTime = timeStrings[1];
                  profileEndTime = timeStrings[3];
                  break;
                }
                mf = procStack(stack, profKeyValues, costVal, mf, ProfilerFrame.OCCKEY);
              }
              else if ( (tagIdx = ( (String) list.get(i0)).indexOf(ProfilerHelper.RECORD_SEPARATOR +
                  "OCCDATA")) != -1) {
                stack = ( (String) list.get(i0)).substring(0, tagIdx);
                // Line breaks become spaces so each value prints on one line. The replacement runs
                // only when the first break is past position 0.
                if (stack.indexOf("\n") > 0) stack = stack.replaceAll("\n"," ");
                if (stack.indexOf("\r") > 0) stack = stack.replaceAll("\r"," ");
                mf = procStack(stack, profKeyValues, costVal, mf, ProfilerFrame.OCCDATA);
              }
              // process method duration item
              else if ( (tagIdx = ( (String) list.get(i0)).indexOf(ProfilerHelper.RECORD_SEPARATOR +
                  "DURATION")) != -1) {
                String duration = ( (String) list.get(i0)).substring(0, tagIdx);
                // If no map exists for the current context name, for example because the thread
                // name had no {...} part, the value is dropped.
                HashMap hmap = (HashMap) methodContextMap.get(contextName);
                // put the values in the map. They will be retrieved
                // later when printing the method context entries
                if (hmap != null)
                  hmap.put("DURATION", duration);
              }
              else if ( (tagIdx = ( (String) list.get(i0)).indexOf(ProfilerHelper.RECORD_SEPARATOR +
                  "USERNAME")) != -1) {
                // user name for this context
                String user = ( (String) list.get(i0)).substring(0, tagIdx);
                HashMap hmap = (HashMap) methodContextMap.get(contextName);
                if (hmap != null)
                  hmap.put("USERNAME", user);
              }
              else if ( (tagIdx = ( (String) list.get(i0)).indexOf(ProfilerHelper.RECORD_SEPARATOR +
                  "JDBCTIME")) != -1) {
                // JDBC time for this context
                String jdbcDuration = ( (String) list.get(i0)).substring(0, tagIdx);
                HashMap hmap = (HashMap) methodContextMap.get(contextName);
                if (hmap != null)
                  hmap.put("JDBCTIME", jdbcDuration);
              }
            }
          }
        }
      }
      // Each list is emptied once read, so the wrapper holds no entries afterward.
      list.clear();
    }
  }

  // this method adds a frame for the parsed stack entry below the previous frame,
  // or updates the matching existing child frame

  public ProfilerFrame procStack(String stk, ProfilingKeyAdapter key,
                                 int costv, ProfilerFrame previousFrame, int frameType) {
    // Builds a candidate frame and searches previousFrame's children for one that equals it,
    // meaning the same resolved stack, display, cost and data names. A match gets count + 1 and
    // cost + costv; otherwise the candidate is appended. previousFrame must be non-null.
    int childIndex;
    ProfilerFrame newFrame = null, mf = previousFrame;

    newFrame = new ProfilerFrame(stk, 1, costv, frameType, key);
    childIndex = mf.list.indexOf(newFrame);
    if (childIndex == -1) {
      mf.list.add(newFrame);
      mf = newFrame;
    }
    else {
      mf = (ProfilerFrame) mf.list.get(childIndex);
      mf.count++;
      mf.cost += costv;

      // The discarded candidate registered itself in frameIdToFrameMap during construction, so it
      // is removed there. The names it added to the id maps stay.
      ProfilerFrame.frameIdToFrameMap.remove(String.valueOf(newFrame.frameId)); // remove unused frame
      newFrame = null;
    }
    return mf; // return frame as parent for next stack frame
  }
  /**
   * parseThreadName
   *
   * @param threadName - String
   * @param getContext - boolean indicates if context string should be returned
   * @return String
   */
  public static String parseThreadName(String threadName, boolean getContext) {
    // Strips the [..] suffix or, when there is none, the {...} part, then re-appends the context
    // when getContext is set. For example, "T1[2]{c9}" gives "T1", or "T1{c9}" with context.
    // Brackets at position 0 are ignored.
    String res = threadName;

    int cidx = threadName.indexOf("["); //concurrent thread info
    if (cidx > 0)
      res = threadName.substring(0, cidx);
    // positive index get context info
    int oidx = threadName.indexOf("{"); //open bracket index
    // test for concurrent thread
    if (cidx < 0) {
      // no concurrent thread info
      if (oidx > 0)
        res = threadName.substring(0, oidx);
    }
    if (!getContext)
      return res;

    if (getContext) {
      String context = null;
      int cbidx = threadName.indexOf("}"); //closing bracket index

      if (oidx > 0 && cbidx > 0) {
        context = threadName.substring(oidx + 1, cbidx);
        res = res + "{" + context + "}";
      }
    }

    return res;
  }

  /**
   * printContextMap
   *
   * @param pw PrintWriter
   */
  public static void printContextMap(PrintWriter pw) {
    // Writes one "ctx" line per context: name, duration, JDBC time and user, joined by
    // FIELD_SEPARATOR. Values that never arrived print as "null".
    String duration = null, user = null, jdbcTime = null,
        entry = "";
    HashMap hmap = null;
    for (String method : (Set<String>) resultStore.methodContextMap.keySet()) {
      if (method != null) {
        duration = null;
        user = null;
        jdbcTime = null;
        entry = "";
        hmap = (HashMap) resultStore.methodContextMap.get(method);
        if (hmap != null) {
          duration = ( (String) hmap.get("DURATION"));
          user = ( (String) hmap.get("USERNAME"));
          jdbcTime = ( (String) hmap.get("JDBCTIME"));
        }
        entry = "ctx" + ProfilerHelper.FIELD_SEPARATOR + method
            + ProfilerHelper.FIELD_SEPARATOR + duration
            + ProfilerHelper.FIELD_SEPARATOR + jdbcTime
            + ProfilerHelper.FIELD_SEPARATOR + user;
        pw.println(entry);
      }
    }
  }

  /**
   * printContextMapAsStatus
   *
   * use with command line profiling
   *
   * @param pmp ProfilerMainPanel
   */
  public void printContextMapAsStatus(ProfilerMainPanel pmp) {
    // Reports the same data as printContextMap, but space-separated with the user before the
    // duration, and sent to the panel's status output.
    String duration = null, user = null, jdbcTime = null,
        entry = "";
    HashMap hmap = null;
    for (String method : (Set<String>) resultStore.methodContextMap.keySet()) {
      if (method != null) {
        duration = null;
        user = null;
        jdbcTime = null;
        entry = "";
        hmap = (HashMap) resultStore.methodContextMap.get(method);
        if (hmap != null) {
          duration = ( (String) hmap.get("DURATION"));
          user = ( (String) hmap.get("USERNAME"));
          jdbcTime = ( (String) hmap.get("JDBCTIME"));
        }
        entry = "ctx: " + method
            + " " +user + " " + duration + " " + jdbcTime;
        pmp.printStatus(entry);
      }
    }
  }

}
