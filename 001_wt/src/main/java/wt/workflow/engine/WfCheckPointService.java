package wt.workflow.engine;

import java.util.HashSet;

import wt.fc.ObjectReference;
import wt.fc.WTObject;
import wt.util.WTException;
import wt.workflow.definer.WfInternalMethodTemplate;
import wt.workflow.definer.WfProcessTemplate;

/**
 * Check points of workflow processes: announces a business object reaching a check point and
 * measures the times between a process's start, its check points and its end (milliseconds).
 */
public interface WfCheckPointService {

    /**
     * Announces that the target has reached the check point the reference points to.
     */
    public void checkPoint(WTObject target, ObjectReference checkPointRef) throws WTException;

    public long getAvgTimeElapsedFromStartToCheckpt(WfProcessTemplate processTemplate, String checkPoint) throws WTException;

    public long getAvgTimeElapsedBetCheckpts(WfProcessTemplate processTemplate, String checkPoint1, String checkPoint2) throws WTException;

    /**
     * The check point comes before the template here, as in getTimeElapsedFromChkptToEnd; the
     * argument types keep the two from being swapped.
     */
    public long getAvgTimeElapsedFromChkptToEnd(String checkPoint, WfProcessTemplate processTemplate) throws WTException;

    public long getTimeElapsedFromStartToCheckpt(WfProcess process, String checkPoint) throws WTException;

    public long getTimeElapsedBetCheckpts(WfProcess process, String checkPoint1, String checkPoint2) throws WTException;

    public long getTimeElapsedFromChkptToEnd(String checkPoint, WfProcess process) throws WTException;

    public HashSet<WfInternalMethodTemplate> getAllCheckPoints(WfProcessTemplate process) throws WTException;
}
