package wt.fc;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTSet;
import wt.util.WTException;

/**
 * A result processor for queries that select the class name and id of objects: it gathers the
 * ids by class and, each time a class's chunk is full (and at {@link #complete}), refreshes
 * those objects and hands them to {@link #process}.
 */
public abstract class AbstractOidChunkResultProcessor implements ResultProcessor {

   /**
    * A LinkedHashMap, so complete() handles the remaining chunks in the order their classes were
    * first seen.
    */
   private final Map<String, List<Long>> chunks = new LinkedHashMap<String, List<Long>>();
   private int size;

   /** Processes one chunk of objects of the class. */
   protected abstract void process(Class objectClass, WTSet objects) throws WTException;

   /** Whether a chunk of the given size is full. */
   protected abstract boolean isAtChunkLimit(int sizeOfMap);

   /** Whether the chunk of the class, at the given size, is full. */
   protected boolean isAtChunkLimit(String className, int sizeOfMap) {
      return isAtChunkLimit(sizeOfMap);
   }

   /** A row is the class name and the id, as selected. */
   public void addElement(Object queryRow) throws WTException {
      // row[0] must be the class name as a String and row[1] the id as any Number; any other shape
      // throws ClassCastException.
      Object[] row = (Object[]) queryRow;
      String className = (String) row[0];
      List<Long> ids = chunks.get(className);
      if (ids == null) {
         ids = new ArrayList<Long>();
         chunks.put(className, ids);
      }
      ids.add(((Number) row[1]).longValue());
      // size counts every row added and is not lowered when chunks are processed.
      size++;
      // A full chunk is processed at once. With a limit of 500, the 500th id of a class triggers
      // it, and the next id of that class starts a new list.
      if (isAtChunkLimit(className, ids.size())) {
         processChunk(className);
      }
   }

   public int size() {
      return size;
   }

   /** Processes the chunks that are not yet full; call it after the query. */
   public void complete() throws WTException {
      // Iterates over a copy of the keys because processChunk removes entries, which would break
      // iteration over the map itself.
      for (Iterator<String> i = new ArrayList<String>(chunks.keySet()).iterator(); i.hasNext(); ) {
         processChunk(i.next());
      }
   }

   private void processChunk(String className) throws WTException {
      // Removal ensures a processed chunk is not processed again; the next id of the class starts
      // a fresh list.
      List<Long> ids = chunks.remove(className);
      if (ids == null || ids.isEmpty()) {
         return;
      }
      WTHashSet objects = new WTHashSet();
      for (Long id : ids) {
         // One refresh per id. The same id seen twice ends up once in the set.
         objects.add(PersistenceHelper.manager.refresh(ObjectIdentifier.newObjectIdentifier(className, id)));
      }
      try {
         // An unknown class name fails here, after its objects were already refreshed, and
         // surfaces as WTException.
         process(Class.forName(className), objects);
      }
      catch (ClassNotFoundException e) {
         throw new WTException(e);
      }
   }
}
