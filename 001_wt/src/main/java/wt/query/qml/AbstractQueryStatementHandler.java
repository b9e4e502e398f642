package wt.query.qml;

import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.WeakHashMap;

import org.w3c.dom.Element;

import wt.pds.StatementSpec;
import wt.query.QuerySpec;
import wt.util.WTException;

/**
 * The base of the builders of statements from QML. Each query that a builder makes has a map
 * where the element handlers keep what they share while the query is built (such as the item
 * builders of soft attributes).
 */
public abstract class AbstractQueryStatementHandler {

    /**
     * Keys are weakly held, so a query's map can be dropped once nothing else refers to the query.
     * The synchronized wrapper lets builders on several threads share it.
     */
    private static final Map<QuerySpec, Map> HANDLER_MAPS = Collections.synchronizedMap(new WeakHashMap<QuerySpec, Map>());

    /** The handlers' map of the query; null for a query that no builder made. */
    public static Map getHandlerMap(QuerySpec query) {
        return HANDLER_MAPS.get(query);
    }

    /** Gives the query a new, empty handlers' map. */
    protected static Map newHandlerMap(QuerySpec query) {
        Map map = new HashMap();
        // Replaces any map the query already had, so handlers see only what was put in during the
        // current build.
        HANDLER_MAPS.put(query, map);
        return map;
    }

    /** Builds the statement of the QML element with the parameter values. */
    public abstract StatementSpec build(Element element, Hashtable parameters) throws WTException;
}
