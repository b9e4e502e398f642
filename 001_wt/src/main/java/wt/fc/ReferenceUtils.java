package wt.fc;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import wt.pds.StatementSpec;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.util.WTException;
import wt.util.WTProperties;
import wt.util.WTRuntimeException;
import wt.vc.VersionForeignKey;

/**
 * Gives the Inflator, which fetches the object a query key stands for: the object with that
 * identifier, or the latest iteration of that branch. With wt.fc.ReferenceUtils.cacheEnabled
 * the objects fetched are kept and shared.
 */
public class ReferenceUtils {

   /**
    * One shared inflator; the property is read once, when this class initializes, so later changes
    * to it have no effect.
    */
   private static final Inflator INFLATOR = new Inflator();

   public static Inflator getInflator() {
      return INFLATOR;
   }

   /** Fetches objects by query key. */
   public static class Inflator {

      private final boolean cacheEnabled;
      /**
       * A concurrent map because the single inflator is shared; entries are never removed here,
       * only replaced by refresh. With caching on, a null key throws NullPointerException.
       */
      private final Map<QueryKey, Persistable> cache = new ConcurrentHashMap<QueryKey, Persistable>();

      Inflator() {
         boolean enabled = false;
         try {
            enabled = WTProperties.getLocalProperties().getProperty("wt.fc.ReferenceUtils.cacheEnabled", false);
         }
         catch (Exception e) {
            // Any failure reading the property leaves caching off.
            enabled = false;
         }
         cacheEnabled = enabled;
      }

      public boolean isCacheEnabled() {
         return cacheEnabled;
      }

      /** The object of the key, from the cache when enabled and held. */
      public Persistable get(QueryKey key) {
         if (cacheEnabled) {
            Persistable cached = cache.get(key);
            if (cached != null)
               return cached;
         }
         try {
            return refresh(key);
         }
         catch (WTException e) {
            // Wrapped so get declares no checked exception.
            throw new WTRuntimeException(e);
         }
      }

      /** The object of the key, fetched from the datastore. */
      public Persistable refresh(QueryKey key) throws WTException {
         Persistable obj;
         if (key instanceof ObjectIdentifier) {
            obj = PersistenceHelper.manager.refresh((ObjectIdentifier) key);
         }
         else if (key instanceof VersionForeignKey) {
            obj = latestIteration((VersionForeignKey) key);
         }
         else {
            throw new WTException(fcResource.class.getName(), fcResource.INVALID_REFERENCE_STRING, new Object[] { key });
         }
         // A null result is not cached, so a missing object is looked up again on every get.
         if (cacheEnabled && obj != null)
            cache.put(key, obj);
         return obj;
      }

      private static Persistable latestIteration(VersionForeignKey key) throws WTException {
         Class iterationClass;
         try {
            iterationClass = Class.forName(key.getClassname());
         }
         catch (ClassNotFoundException e) {
            throw new WTException(e);
         }
         QuerySpec qs = new QuerySpec(iterationClass);
         // The int[] { 0 } puts both conditions on the query's first class.
         qs.appendWhere(new SearchCondition(iterationClass, "iterationInfo.branchId", SearchCondition.EQUAL, key.getBranchId()), new int[] { 0 });
         qs.appendAnd();
         qs.appendWhere(new SearchCondition(iterationClass, "iterationInfo.latest", SearchCondition.IS_TRUE), new int[] { 0 });
         QueryResult qr = PersistenceHelper.manager.find((StatementSpec) qs);
         // No latest iteration in the branch gives null; with several rows, the first is taken.
         return qr.hasMoreElements() ? (Persistable) qr.nextElement() : null;
      }
   }
}
