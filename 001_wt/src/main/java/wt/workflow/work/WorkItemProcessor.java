/*
 * Sorts query result rows into two lists: a row whose first element is a WorkItem goes to the work
 * item list, a DiscreteActionItem goes to the action item list, and anything else is only logged.
 * The query layer calls addElement once per row, and callers then read getWorkItems,
 * getActionItems and size. The size counter is shared by both lists.
 */
package wt.workflow.work;

import org.apache.log4j.Logger;

import wt.fc.Persistable;
import wt.fc.ResultProcessor;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTList;
import wt.log4j.LogR;
import wt.meeting.actionitem.DiscreteActionItem;
import wt.util.WTException;

/**
 * An implementation of the <code>ResultProcessor</code> interface designed specifically to process the WorkItems returned from a query.
 **/

public class WorkItemProcessor implements ResultProcessor {
    /**
     * Counts rows accepted into either list, so it equals the combined length of workItems and
     * actionItems; rejected rows are not counted.
     */
    private int size = 0;
    private WTList workItems = new WTArrayList();
    private WTList actionItems = new WTArrayList();

    private static final Logger logger = LogR.getLogger(WorkItemProcessor.class.getName());

    /**
     * Gets all the workItems stored in this result processor.
     *
     * @return a <code>WTList</code> containing all of the workItems.
     */
    public WTList getWorkItems() {
        return workItems;
    }
    public WTList getActionItems() {
        return actionItems;
    }

    public void addElement(Object next) throws WTException {
        // Only Persistable[] rows are handled; null or any other type is ignored without logging.
        if (next != null && next instanceof Persistable[]) {
            Object[] tarray = (Object[]) next;
            // Only the first column of the row decides where it goes; other columns are not kept.
            Object curr = tarray[0];
            if (curr instanceof WorkItem) {
                // Its a workItem
                WorkItem thisWorkItem = (WorkItem) curr;
                size++;
                workItems.add((Persistable) thisWorkItem);
                if (logger.isDebugEnabled()) {
                    logger.debug("Processing Result for: " + next);
                    logger.debug("Workitem: " + thisWorkItem);
                }
            } else {
                if(curr instanceof DiscreteActionItem) {
                    DiscreteActionItem thisWorkItem = (DiscreteActionItem)curr;
                    size++;
                    actionItems.add((Persistable)thisWorkItem);
                    if (logger.isDebugEnabled()) {
                        logger.debug("Processing Result for: " + next);
                        logger.debug("DiscreteActionItem: " + thisWorkItem);
                    }
                }
                else {
                // Such a row goes into neither list and is not counted by size.
                logger.info("Object is not added in processor: " + curr);
            }
        }
    }
    }

    /**
     * Combined count of work items and action items, not the length of either list alone.
     */
    public int size() {
        return size;
    }
}
