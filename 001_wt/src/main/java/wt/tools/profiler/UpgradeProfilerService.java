/*
 * Lets a client turn profiling on and off for chosen operations and collect the results, using
 * fields inherited from StandardProfilerService. Enabling clears callMap, schedules a one-shot
 * ProfTimerTask after PROF_TIMEOUT and enables the requested adapters in the AdapterListMap
 * singleton. Disabling cancels that task if one exists and disables the adapters. Reading the data
 * wraps callMap in a ProfilerWrapper and then empties it. Disabling and reading both wake any
 * threads waiting on profLock.
 */
package wt.tools.profiler;

import java.util.Timer;

import wt.util.WTException;

public class UpgradeProfilerService extends StandardProfilerService {
    private static final String RESOURCE = "wt.tools.profiler.profilerResource";
    private static final String CLASSNAME = UpgradeProfilerService.class.getName();

    public UpgradeProfilerService() {
    }

    /**
     * Calls initialize() before returning, so use this factory to get a ready instance; the bare
     * constructor skips that step.
     */
    public static UpgradeProfilerService newUpgradeProfilerService() throws WTException {
        UpgradeProfilerService svc = new UpgradeProfilerService();
        svc.initialize();
        return (svc);
    }

    public ProfilingKey[] getRegAdapters() throws WTException {
        ProfilingKey[] staClass = null;
        // Returns null, not an empty array, when no adapters are registered.
        if (AdapterListMap.getInstance().size() > 0) {
            ProfilingKey[] ary = new ProfilingKey[AdapterListMap.getInstance().size()];
            ary = AdapterListMap.getInstance().keySet().toArray(ary);
            staClass = ary;
        }
        if (VERBOSE)
            System.out
                    .println("-->UpgradeProfilingService: Found " + (staClass == null ? 0 : staClass.length)
                            + " profilable operation(s)");
        return (staClass);
    }

    public int enableAdapters(ProfilingKey[] cmdAry) throws WTException {
        int ret = 0;
        profStarted = true;
        ProfilingKeyAdapter adptr = null;
        // Collected calls are cleared first so results from an earlier run are not mixed into this
        // one.
        callMap.clear();
        timeTask = null;
        // Each call creates a new Timer, and schedule(task, delay) runs the task once after
        // PROF_TIMEOUT milliseconds.
        Timer tmr = new Timer(this.getClass().getName() + ".timer");
        timeTask = new ProfTimerTask();
        tmr.schedule(timeTask, PROF_TIMEOUT);
        ret = AdapterListMap.getInstance().enableAdapters(cmdAry);
        return (ret);
    }

    public int disableAdapters(ProfilingKey[] cmdAry) throws WTException {
        int ret = 0;
        ProfilingKeyAdapter adptr = null;
        profStarted = false;
        // timeTask is null if adapters were never enabled.
        if (timeTask != null) {
            timeTask.cancel();
        }
        ret = AdapterListMap.getInstance().disableAdapters(cmdAry);
        // notifyAll must be called while holding profLock's monitor; otherwise Java throws
        // IllegalMonitorStateException.
        synchronized (profLock) {
            profLock.notifyAll();
        }
        return (ret);
    }

    public ProfilerWrapper getProfData() throws WTException {
        ProfilerWrapper data = null;
        ProfilingKeyAdapter adptr = null;
        // The wrapper is built from callMap before the map is emptied for the next collection.
        data = new ProfilerWrapper(callMap);
        callMap.clear();
        synchronized (profLock) {
            profLock.notifyAll();
        }
        return (data);
    }
}
