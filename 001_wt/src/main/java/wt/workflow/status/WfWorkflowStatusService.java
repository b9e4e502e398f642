/*
 * Declares the status service for workflow processes. Searches take a container and either a
 * parameter map or a WfWorkflowStatusCriteria, and can include subprocesses. Results can be
 * filtered again, checked for errors or warnings by a named filter, and expanded into components,
 * child processes and work items. Two clear methods drop cached search and child-search results
 * for given processes.
 */
package wt.workflow.status;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import wt.fc.QueryResult;
import wt.inf.container.WTContainerRef;
import wt.util.WTException;
import wt.workflow.engine.WfContainer;
import wt.workflow.work.WfAssignedActivity;
import wt.workflow.work.WorkItem;

/**
 * The status of workflow processes: searches of processes by criteria, their health (errors and
 * warnings), their components and child processes, and orphaned work items.
 */
public interface WfWorkflowStatusService {

    /**
     * This overload takes search parameters as an untyped map. The overload at 618 takes the same
     * kind of search as a criteria object.
     */
    public List<Object> getProcesseses(WTContainerRef containerRef, HashMap<Object, Object> parameters, boolean isIncludeSubProcesses) throws WTException;

    /**
     * isCheckingForErrorOrWarning is passed alongside the subprocess flag. Both overloads filter
     * an existing list rather than querying by container.
     */
    public List<Object> filterProcesses(List<Object> processList, HashMap<Object, Object> parameters, boolean isIncludeSubProcess, boolean isCheckingForErrorOrWarning) throws WTException;

    public List<Object> filterProcesses(List<Object> processList, WfWorkflowStatusCriteria wfWPStatusCriteria, boolean isIncludeSubProcess, boolean isCheckingForErrorOrWarning) throws WTException;

    public ArrayList getWorkItems(WfAssignedActivity receivedObj) throws WTException;

    public boolean cleanOrphanedWorkItems(WfContainer receivedObj) throws WTException;

    public ArrayList<WorkItem> getOrphanedWorkItems(WfAssignedActivity receivedObj) throws WTException;

    public HashMap<Object, Object> getProcessHealthStatus(List<Object> list) throws WTException;

    public int getProcessHealthStatus(WfContainer proc) throws WTException;

    /**
     * The filter is a String name here, unlike the Integer options of the administration service.
     */
    public int getProcessHealthStatus(WfContainer proc, String filterName) throws WTException;

    public List<Object> getProcesseses(WTContainerRef containerRef, WfWorkflowStatusCriteria wfWPStatusCriteria, boolean includeSubProcesses) throws WTException;

    /**
     * Takes the same arguments as getProcesseses with criteria; the name marks the filtering step.
     */
    public List<Object> getProcessesesAfterFiltering(WTContainerRef containerRef, WfWorkflowStatusCriteria wfWPStatusCriteria, boolean includeSubProcesses) throws WTException;

    public void clearWfWorkflowStatusCache(List processes) throws WTException;

    public void clearWfWorkflowStatusChildCache(List processes) throws WTException;

    public QueryResult getProcessComponents(WfContainer proc) throws WTException;

    public QueryResult getProcessAllExecComponents(WfContainer proc) throws WTException;

    /**
     * The overload without the flag takes no includeConnectors choice from its caller.
     */
    public QueryResult getProcessAllExecComponents(WfContainer proc, boolean includeConnectors) throws WTException;

    public String getProcessManagerHealthStatus(WfContainer receivedObj) throws WTException;

    public List<Object> getChildProcesses(WfContainer proc) throws WTException;

    public List<Object> getChildProcessesTemplates(WfContainer process, Class type) throws WTException;

    /**
     * Returns an array of names, declared to throw WTException.
     */
    public String[] getAllPossibleProcessRelatedQueue() throws WTException;
}
