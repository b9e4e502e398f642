package wt.units.service;

import java.util.HashMap;
import java.util.Map;

import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.units.display.MeasurementSystem;
import wt.util.WTException;

/**
 * The views of the measurement systems, read from the units database once and kept until the
 * units database changes (flush).
 */
public class MeasurementSystemCache {
    /**
     * Keys are system names. A null value records a name with no stored system, so that name is
     * not queried again until flush.
     */
    private static final Map<String, MeasurementSystemDefaultView> views = new HashMap<String, MeasurementSystemDefaultView>();

    /** The view of the measurement system of the name, or null if there is none. */
    public static synchronized MeasurementSystemDefaultView getMeasurementSystemDefaultView(String name) throws WTException {
        // containsKey rather than get, so a cached null (no such system) still counts as a hit.
        if (!views.containsKey(name)) {
            QuerySpec spec = new QuerySpec(MeasurementSystem.class);
            spec.appendSearchCondition(new SearchCondition(MeasurementSystem.class, "name", SearchCondition.EQUAL, name));
            QueryResult result = PersistenceHelper.manager.find(spec);
            views.put(name, result.hasMoreElements() ? new MeasurementSystemDefaultView((MeasurementSystem) result.nextElement()) : null);
        }
        return views.get(name);
    }

    /**
     * Empties the whole cache; the next lookup of each name queries the database again.
     */
    public static synchronized void flush() {
        views.clear();
    }
}
