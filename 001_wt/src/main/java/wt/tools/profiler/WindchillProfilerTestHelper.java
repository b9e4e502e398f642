/*
 * Helpers that let tests start and stop headless profiling without the GUI. Each start variant
 * turns adapter key names into ProfilingKey objects through ProfilerHelper.service.getRegAdapter
 * and ends in the array overload. That overload hands the keys, user name and file name to a
 * HeadlessProfilerPoller running on a new WTThread. stopProfiling disables whatever keys
 * HeadlessProfilerPoller.getProfKeys returns.
 */
package wt.tools.profiler;

import wt.util.WTException;
import wt.util.WTThread;

public class WindchillProfilerTestHelper {
	
	public static final String SQL_ADAPTER_KEY = "SQL+Execution Time+Bind Parameters";
	public static final String IE_ADAPTER_KEY = "QUERY+-x-+TASK";

	public static void startProfilingSQL(String fileName, String userName) throws WTException {
		startProfiling(SQL_ADAPTER_KEY, fileName, userName);
	}

	public static void startProfilingIE(String fileName, String userName) throws WTException {
		startProfiling(IE_ADAPTER_KEY, fileName, userName);
	}

	public static void startProfilingSQLAndIE(String fileName, String userName) throws WTException {
		String[] adaptorKeys = new String[2];
		adaptorKeys[0] = SQL_ADAPTER_KEY;
		adaptorKeys[1] = IE_ADAPTER_KEY;
		startProfiling(adaptorKeys, fileName, userName);
	}
	
	public static void startProfiling(String adaptorKey, String fileName, String userName) throws WTException {
		ProfilingKey[] profKeys = new ProfilingKey[1];
		// Each key is looked up by exact name, with true as the second argument.
		profKeys[0] = ProfilerHelper.service.getRegAdapter(adaptorKey, true);
		startProfiling(profKeys, fileName, userName);
	}

	public static void startProfiling(String[] adaptorKeys, String fileName, String userName) throws WTException {
		ProfilingKey[] profKeys = new ProfilingKey[adaptorKeys.length];
		for (int i=0; i<adaptorKeys.length; i++) {
			profKeys[i] = ProfilerHelper.service.getRegAdapter(adaptorKeys[i], true);
		}
		startProfiling(profKeys, fileName, userName);
	}
	
	/**
	 * Starts headless profiling of the given keys in a separate thread, without the GUI.
	 * 
	 * @param profKeys
	 * @param profileFileName
	 * @param profileAsUserName
	 * @throws WTException
	 */
	public static void startProfiling(ProfilingKey[] profKeys, String profileFileName, String profileAsUserName) throws WTException {
		HeadlessProfilerPoller poller = new HeadlessProfilerPoller(profKeys, profileAsUserName, profileFileName);
		Thread t = new WTThread(poller, "profiling thread");
		// Returns as soon as the thread is started; profiling then continues on that thread.
		t.start();
	}

	public static void stopProfiling() throws WTException {
		ProfilerHelper.service.disableAdapters(HeadlessProfilerPoller.getProfKeys());
	}
}
