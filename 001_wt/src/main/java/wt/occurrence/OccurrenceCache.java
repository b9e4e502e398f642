package wt.occurrence;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import wt.fc.ObjectIdentifier;
import wt.fc.ObjectVector;
import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.method.MethodContext;
import wt.util.WTException;

/**
 * Caches the uses occurrences of occurrenceable links for the length of one method call: a cache
 * of a name is kept in the method context, so a later call reads the datastore again.
 */
public class OccurrenceCache {

    /**
     * Keyed by object identifier rather than by the link, so two in-memory copies of one stored
     * link share one entry.
     */
    private final Map<ObjectIdentifier, Vector> usesOccurrences = new HashMap<ObjectIdentifier, Vector>();

    public static OccurrenceCache getOccurrenceCache(String name) {
        // The first call with a name in this method context creates and stores the cache; later
        // calls with that name get the same instance.
        MethodContext context = MethodContext.getContext();
        OccurrenceCache cache = (OccurrenceCache) context.get(name);
        if (cache == null) {
            cache = new OccurrenceCache();
            context.put(name, cache);
        }
        return cache;
    }

    public QueryResult getUsesOccurrences(OccurrenceableLink link) throws WTException {
        ObjectIdentifier id = PersistenceHelper.getObjectIdentifier(link);
        Vector found = usesOccurrences.get(id);
        if (found == null) {
            found = new Vector();
            // Read once per link; later calls in the same context do not see occurrences added
            // since then.
            QueryResult qr = OccurrenceHelper.service.getUsesOccurrences(link);
            while (qr.hasMoreElements())
                found.addElement(qr.nextElement());
            usesOccurrences.put(id, found);
        }
        // A new QueryResult over a copy, so a caller consuming it leaves the cached vector intact.
        return new QueryResult(new ObjectVector(new Vector(found)));
    }
}
