package wt.vc;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import wt.fc.ObjectIdentifier;
import wt.fc.ObjectReference;
import wt.fc.PersistenceServerHelper;
import wt.fc.collections.WTList;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.util.WTException;

/**
 * Database operations of the version control service that go below the persistence layer. It is
 * obtained per datastore from the data service factory; this base implementation uses queries
 * that run on any datastore.
 */
public class NativeSQLSupport {

    /**
     * Locks the rows of the masters (given as object references) for the rest of the
     * transaction, by selecting them for update, class by class.
     */
    public void lock(WTList masterReferences) throws WTException {
        Map<Class, long[]> idsByClass = new HashMap<Class, long[]>();
        Map<Class, Integer> counts = new HashMap<Class, Integer>();
        for (Iterator i = masterReferences.iterator(); i.hasNext();) {
            ObjectReference reference = (ObjectReference) i.next();
            Class masterClass = reference.getReferencedClass();
            long[] ids = idsByClass.get(masterClass);
            if (ids == null) {
                // Each array is sized for the whole list, since one class may hold every
                // reference. counts records how much of it is used.
                ids = new long[masterReferences.size()];
                idsByClass.put(masterClass, ids);
                counts.put(masterClass, Integer.valueOf(0));
            }
            int count = counts.get(masterClass).intValue();
            // Every reference key must be an ObjectIdentifier, or the cast fails.
            ids[count] = ((ObjectIdentifier) reference.getKey()).getId();
            counts.put(masterClass, Integer.valueOf(count + 1));
        }
        for (Map.Entry<Class, long[]> entry : idsByClass.entrySet()) {
            // Trimmed to the used count, so the condition lists only real ids. For example, 5
            // references with 3 of one class give an array of 3.
            long[] ids = new long[counts.get(entry.getKey()).intValue()];
            System.arraycopy(entry.getValue(), 0, ids, 0, ids.length);
            QuerySpec spec = new QuerySpec(entry.getKey());
            spec.setLock(true);
            // Index 0: the condition applies to the query's single class.
            spec.appendWhere(new SearchCondition(entry.getKey(), "thePersistInfo.theObjectIdentifier.id", ids), new int[] { 0 });
            // The result is not used. The rows selected for update stay locked until the
            // transaction ends.
            PersistenceServerHelper.manager.query(spec);
        }
    }
}
