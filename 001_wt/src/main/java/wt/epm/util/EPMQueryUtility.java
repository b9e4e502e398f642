package wt.epm.util;

import java.util.Collection;
import java.util.Vector;

import wt.fc.ObjectVector;
import wt.fc.QueryResult;
import wt.util.WTException;
import wt.vc.config.ConfigHelper;
import wt.vc.config.ConfigSpec;

/**
 * Queries of the iterations of CAD document and part masters.
 */
public class EPMQueryUtility {

    /** The iterations of the masters that the config spec selects. */
    public static QueryResult findIterationsOf(Collection masters, ConfigSpec configSpec) throws WTException {
        // Null or empty masters give an empty result without calling the config service.
        if (masters == null || masters.isEmpty())
            return new QueryResult(new ObjectVector(new Vector()));
        QueryResult qr = new QueryResult(new ObjectVector(new Vector(masters)));
        return ConfigHelper.service.filteredIterationsOf(qr, configSpec);
    }

    /** The iterations of the masters that the filter's config spec selects and the filter keeps. */
    public static QueryResult findIterationsOf(Collection masters, EPMConfigSpecFilter filter) throws WTException {
        // The config spec selects first, then the filter drops what it rejects, keeping the order
        // of the selection; a null inner filter keeps all.
        QueryResult selected = findIterationsOf(masters, filter.getConfigSpec());
        Vector kept = new Vector();
        while (selected.hasMoreElements()) {
            Object object = selected.nextElement();
            if (filter.accept(object))
                kept.add(object);
        }
        return new QueryResult(new ObjectVector(kept));
    }
}
