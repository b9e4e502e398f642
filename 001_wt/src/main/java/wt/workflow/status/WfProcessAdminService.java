/*
 * Declares the administration operations on workflow processes. Searches take a container and the
 * numeric filter options from WfProcessAdminConstants. Other operations return health values for
 * one process or a list of them, list components, child processes, work items and stalled
 * processes, and clear the two search caches. Most methods declare WTException. The id-returning
 * queries and getStalledProcesses declare none.
 */
package wt.workflow.status;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

import wt.fc.QueryResult;
import wt.inf.container.WTContainerRef;
import wt.util.WTException;
import wt.workflow.engine.WfContainer;
import wt.workflow.work.WfAssignedActivity;
import wt.workflow.work.WorkItem;

/**
 * The administration of workflow processes: processes in error or with warnings by filter option
 * (WfProcessAdminConstants), their health, components and child processes, stalled processes,
 * and orphaned work items.
 */
public interface WfProcessAdminService {

    /**
     * Returns numeric ids of containers. fetchChilds is passed through to the implementation.
     */
    public Vector<Long> getAllContainers(WTContainerRef container, boolean fetchChilds) throws WTException;

    public ArrayList getWorkItems(WfAssignedActivity obj) throws WTException;

    public boolean cleanOrphanedWorkItems(WfContainer obj) throws WTException;

    public ArrayList<WorkItem> getOrphanedWorkItems(WfAssignedActivity obj) throws WTException;

    /**
     * The list overload returns a map, while the single-process overloads return an int.
     */
    public HashMap<Object,Object> getProcessHealthStatus(List<Object> list) throws WTException;

    public int getProcessHealthStatus(WfContainer container) throws WTException;

    /**
     * Here the filter is an Integer option. The status service's counterpart takes a String filter
     * name instead.
     */
    public int getProcessHealthStatus(WfContainer container,Integer filterOption) throws WTException;

    public List<Object> getProcesseses(WTContainerRef container, WfWorkflowStatusCriteria criteria, boolean fetchChildren, Integer filterOption) throws WTException;

    public void clearWfWorkflowStatusCache(List objects) throws WTException;

    public void clearWfWorkflowStatusChildCache(List objects) throws WTException;

    public QueryResult getProcessComponents(WfContainer container) throws WTException;

    public String getProcessManagerHealthStatus(WfContainer process) throws WTException;

    public List<Object> getChildProcesses(WfContainer container) throws WTException;

    public List<Object> getChildProcessesTemplates(WfContainer container, Class aClass) throws WTException;

    public String[] getAllPossibleProcessRelatedQueue() throws WTException;

    /**
     * These queries return process ids as Longs rather than process objects.
     */
    public List<Long> getProcesses( Integer filterOption, WTContainerRef container );

    public List<Long> getProcessIdsForNodesForStateFilter( Integer filterOption, WTContainerRef container );

    public List<Long> getProcessIdsForTerminatedWithRunningNodes( Object[] oids );

    /**
     * @deprecated
     */
    @Deprecated
    public List<Long> getProcessesBySQLs( Integer filterOption, WTContainerRef container );

    /**
     * Declares no checked exception, unlike the object-returning lookups above.
     */
    public List<Object> getStalledProcesses();
}
