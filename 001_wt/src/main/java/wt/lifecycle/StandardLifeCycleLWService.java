/*
 * Looks up the light-weight copies of workflow objects by their keys within one source repository:
 * processes, assigned activities, work items, voting audits and assignment audits. Each public
 * lookup passes its key array and repository id to the shared find helper, which runs one query on
 * the key attribute and the repository id. The lookup then indexes the rows it gets back into a
 * map from key to object. getLWWfPRocesses answers with a new empty set without reading storage.
 */
package wt.lifecycle;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTSet;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.services.StandardManager;
import wt.util.WTException;
import wt.workflow.engine.LWWfAssignmentEventAudit;
import wt.workflow.engine.LWWfProcess;
import wt.workflow.engine.LWWfVotingEventAudit;
import wt.workflow.work.LWWfAssignedActivity;
import wt.workflow.work.LWWorkItem;

/**
 * The standard light-weight life cycle workflow service: it finds the light-weight copies of the
 * workflow objects that imports brought from another repository, by their keys there. The
 * light-weight processes of managed objects are not kept, so no object has one.
 */
public class StandardLifeCycleLWService extends StandardManager implements LifeCycleLWService, Serializable {

   private static final long serialVersionUID = 1L;
   private static final String CLASSNAME = StandardLifeCycleLWService.class.getName();

   public String getConceptualClassname() {
      return CLASSNAME;
   }

   /**
    * Builds an instance and runs initialize before returning it, so callers receive an initialized
    * manager rather than a bare constructor result.
    */
   public static StandardLifeCycleLWService newStandardLifeCycleLWService() throws WTException {
      StandardLifeCycleLWService instance = new StandardLifeCycleLWService();
      instance.initialize();
      return instance;
   }

   /** @return an empty set: there are no light-weight processes in this build */
   public WTSet getLWWfPRocesses(WTCollection objects) throws WTException {
      // A new set on each call, so a caller that adds to it affects no other caller.
      return new WTHashSet();
   }

   /**
    * Keys the result by each found process's own key. A requested key with no stored match is
    * absent from the map, and when two stored rows share a key the one read later replaces the
    * earlier.
    */
   public Map<Long, LWWfProcess> getLWWfProcesses(long[] processKeys, long repositoryId) throws WTException {
      Map<Long, LWWfProcess> map = new HashMap<Long, LWWfProcess>();
      for (Object o : find(LWWfProcess.class, LWWfProcess.PROCESS_KEY, processKeys, repositoryId))
         map.put(((LWWfProcess) o).getProcessKey(), (LWWfProcess) o);
      return map;
   }

   /**
    * Indexed the same way by activity key; missing keys are absent and a later row with the same
    * key wins.
    */
   public Map<Long, LWWfAssignedActivity> getLWWfAssignedActivities(long[] activityKeys, long repositoryId) throws WTException {
      Map<Long, LWWfAssignedActivity> map = new HashMap<Long, LWWfAssignedActivity>();
      for (Object o : find(LWWfAssignedActivity.class, LWWfAssignedActivity.ACTIVITY_KEY, activityKeys, repositoryId))
         map.put(((LWWfAssignedActivity) o).getActivityKey(), (LWWfAssignedActivity) o);
      return map;
   }

   /**
    * Indexed by work item id, with the same rules for missing and repeated ids.
    */
   public Map<Long, LWWorkItem> getLWWorkItems(long[] workitemIds, long repositoryId) throws WTException {
      Map<Long, LWWorkItem> map = new HashMap<Long, LWWorkItem>();
      for (Object o : find(LWWorkItem.class, LWWorkItem.WORKITEM_ID, workitemIds, repositoryId))
         map.put(((LWWorkItem) o).getWorkitemId(), (LWWorkItem) o);
      return map;
   }

   public Map<String, LWWfVotingEventAudit> getLWWfVotingEventAudits(long[] activityKeys, long[] processKeys, long repositoryId)
         throws WTException {
      Set<String> wanted = new HashSet<String>();
      // Pairs the two arrays by position into "activity-process" strings. Entries past the end of
      // the shorter array are ignored, so unequal lengths quietly drop the extra keys.
      for (int i = 0; i < activityKeys.length && i < processKeys.length; i++)
         wanted.add(activityKeys[i] + "-" + processKeys[i]);
      Map<String, LWWfVotingEventAudit> map = new HashMap<String, LWWfVotingEventAudit>();
      // The query narrows only by activity key, so audits of a wanted activity in another process
      // come back and are dropped below. With activityKeys {5, 7} and processKeys {1, 2} the
      // wanted keys are "5-1" and "7-2"; an audit of activity 5 in process 2 gives "5-2" and is
      // skipped.
      for (Object o : find(LWWfVotingEventAudit.class, LWWfVotingEventAudit.ACTIVITY_KEY, activityKeys, repositoryId)) {
         LWWfVotingEventAudit audit = (LWWfVotingEventAudit) o;
         String key = audit.getActivityKey() + "-" + audit.getProcessKey();
         if (wanted.contains(key))
            map.put(key, audit);
      }
      return map;
   }

   /**
    * Indexed by assignment audit id; ids with no stored audit are absent from the map.
    */
   public Map<Long, LWWfAssignmentEventAudit> getLWWfAssignmentEventAudits(long[] auditIds, long repositoryId) throws WTException {
      Map<Long, LWWfAssignmentEventAudit> map = new HashMap<Long, LWWfAssignmentEventAudit>();
      for (Object o : find(LWWfAssignmentEventAudit.class, LWWfAssignmentEventAudit.ASSIGNMENT_AUDIT_ID, auditIds, repositoryId))
         map.put(((LWWfAssignmentEventAudit) o).getAssignmentAuditId(), (LWWfAssignmentEventAudit) o);
      return map;
   }

   /** The stored light-weight objects of the class copied from the repository whose key is one of the keys. */
   private static List<Object> find(Class c, String keyAttribute, long[] keys, long repositoryId) throws WTException {
      List<Object> found = new ArrayList<Object>();
      // Null or empty keys return an empty list at once, so no query is built with an empty key
      // set.
      if (keys == null || keys.length == 0)
         return found;
      QuerySpec spec = new QuerySpec(c);
      // The key array becomes one condition matching any of the keys. The int array { 0 } points
      // each condition at the query's only class, at index 0.
      spec.appendWhere(new SearchCondition(c, keyAttribute, keys), new int[] { 0 });
      spec.appendAnd();
      spec.appendWhere(new SearchCondition(c, "repositoryId", SearchCondition.EQUAL, repositoryId), new int[] { 0 });
      // Drains the whole result into a list so callers can loop over it with a for-each and cast
      // each element.
      for (QueryResult qr = PersistenceHelper.manager.find(spec); qr.hasMoreElements();)
         found.add(qr.nextElement());
      return found;
   }
}
