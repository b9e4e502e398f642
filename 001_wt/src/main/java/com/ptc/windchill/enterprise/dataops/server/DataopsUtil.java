package com.ptc.windchill.enterprise.dataops.server;

import java.io.IOException;

import com.ptc.core.task.TaskEvent;

import wt.fc.ObjectReference;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.fc.ReferenceFactory;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.util.WTException;
import wt.util.WTProperties;

/**
 * Helpers of the data operations pages: where the task events of an object are shown.
 */
public class DataopsUtil {

    /**
     * The URL of the page of the latest task event run for the object (under the server codebase,
     * wt.server.codebase), or an empty string when none ran.
     */
    public static String getTaskEventConsoleUrl(Persistable object) throws WTException {
        QuerySpec qs = new QuerySpec(TaskEvent.class);
        // Matches the events whose target is this object, by its numeric id alone.
        qs.appendWhere(new SearchCondition(TaskEvent.class, "targetReference.key.id", SearchCondition.EQUAL,
                ObjectReference.newObjectReference(object).getObjectId().getId()), new int[] { 0 });
        TaskEvent latest = null;
        for (QueryResult qr = PersistenceHelper.manager.find(qs); qr.hasMoreElements();) {
            TaskEvent event = (TaskEvent) qr.nextElement();
            // Latest means highest object id, not a timestamp: given events with ids 120 and 340,
            // 340 wins.
            if (latest == null || event.getPersistInfo().getObjectIdentifier().getId() > latest.getPersistInfo().getObjectIdentifier().getId())
                latest = event;
        }
        if (latest == null)
            return "";
        String codebase;
        try {
            // Without wt.server.codebase, a local default codebase is used.
            codebase = WTProperties.getLocalProperties().getProperty("wt.server.codebase", "http://localhost/codebase");
        }
        catch (IOException e) {
            throw new WTException(e);
        }
        // With codebase C the result is C/taskEvent?oid= followed by the event's reference string.
        return codebase + "/taskEvent?oid=" + new ReferenceFactory().getReferenceString(latest);
    }
}
