package wt.lifecycle;

import wt.fc.collections.WTCollection;
import wt.fc.collections.WTSet;
import wt.method.RemoteInterface;
import wt.util.WTException;

/**
 * The service of the light-weight workflow objects that life cycles run for their managed
 * objects.
 */
@RemoteInterface
public interface LifeCycleLWService {

    /**
     * Returns the light-weight workflow processes of the objects.
     */
    public WTSet getLWWfPRocesses(WTCollection objects) throws WTException;

    /** The light-weight processes copied from the repository, by their process key there. */
    public java.util.Map<Long, wt.workflow.engine.LWWfProcess> getLWWfProcesses(long[] processKeys, long repositoryId) throws WTException;

    /** The light-weight activities copied from the repository, by their activity key there. */
    public java.util.Map<Long, wt.workflow.work.LWWfAssignedActivity> getLWWfAssignedActivities(long[] activityKeys, long repositoryId)
            throws WTException;

    /** The light-weight work items copied from the repository, by their work item id there. */
    public java.util.Map<Long, wt.workflow.work.LWWorkItem> getLWWorkItems(long[] workitemIds, long repositoryId) throws WTException;

    /**
     * The light-weight voting audits copied from the repository for the activities and processes,
     * by "activityKey-processKey".
     */
    public java.util.Map<String, wt.workflow.engine.LWWfVotingEventAudit> getLWWfVotingEventAudits(long[] activityKeys,
            long[] processKeys, long repositoryId) throws WTException;

    /** The light-weight assignment audits copied from the repository, by their audit id there. */
    public java.util.Map<Long, wt.workflow.engine.LWWfAssignmentEventAudit> getLWWfAssignmentEventAudits(long[] auditIds,
            long repositoryId) throws WTException;
}
