/*
 * Remote profiler API, marked with @RemoteInterface and, per its own doc, run through a method
 * server. It covers listing registered profiling keys or one key per thread, enabling and
 * disabling key arrays, and fetching or polling collected data. It also starts headless profiling
 * runs, with reset, sort and reverse-stack flags passed as Boolean objects.
 */
package wt.tools.profiler;

import wt.method.RemoteInterface;
import wt.util.WTException;

/**  
 * This interface defines end-user API to profiler. All methods are 
 * executed via a method server.
*/
@RemoteInterface
public interface ProfilerService 
{
    public ProfilingKey[] getRegAdapters() throws WTException;
    public ProfilingKey getRegAdapter(String thdName, boolean reset) throws WTException;
    public int enableAdapters(ProfilingKey[] profKeyArr) throws WTException;
    public int disableAdapters(ProfilingKey[] profKeyArr) throws WTException;
    public ProfilerWrapper getProfData() throws WTException;
    public ProfilerFeedback pollProfData(Boolean resetFlag, String thdName, Boolean sort) throws WTException;
    public ProfilerFeedback startHeadlessProfiling(Boolean resetFlag, String thdName, Boolean sort) throws WTException;
    public ProfilerFeedback startHeadlessProfileForCmd(ProfilingKey[] profKeyArr, Boolean resetFlag, String cmdName, Boolean reverseStack, String waitTime) throws WTException;
}
