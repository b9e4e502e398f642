/*
 * Runs a headless profiling session as a Runnable. The constructor checks and stores the profiling
 * keys, user name and output file, and run passes them to the profiler service's command-line
 * entry point. The fields are static, so each new instance replaces the values that run and
 * getProfKeys see for every instance.
 */
package wt.tools.profiler;

import wt.method.MethodContext;
import wt.util.WTException;

/**
 *  Profiler polling from command line
 *
 * runs a headless profile through the profiler service for the given profile file
 *
 */
public class HeadlessProfilerPoller implements Runnable {
  private static ProfilingKey[] profKeys = null;
  private static Boolean contextDetail = Boolean.FALSE;
  private static String profilerUsername = null;
  private static Boolean poolThreadDetail = Boolean.FALSE;
  private static String profFile = null;

  public HeadlessProfilerPoller(ProfilingKey[] theprofKeys,String username, String theprofFile )throws WTException {
    // An empty key array is rejected like null. The file path is checked only after the keys and
    // user name are stored, so a rejected path still leaves them replaced.
    if (theprofKeys == null || theprofKeys.length == 0) throw new WTException ("Can not construct HeadlessProfilePoller: No Profiling Keys provided.");
    profKeys = theprofKeys;
    profilerUsername = username;

    if (theprofFile == null || theprofFile.trim().equals("")) throw new WTException ("Can not construct HeadlessProfilePoller: No File location for profile provided.");
    profFile = theprofFile.trim();

  }

    public void run() {
      try {

        new MethodContext(null, null);
        ProfilerHelper.service.startHeadlessProfileForCmd (profKeys, contextDetail, profilerUsername, poolThreadDetail, profFile);
        }
        catch (WTException wte) {
          // Service failures are only printed, and run returns normally.
          wte.printStackTrace();
        }

    }

    public static ProfilingKey[] getProfKeys () {
      return profKeys;
    }
}
