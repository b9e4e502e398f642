package wt.vc.config;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

import wt.fc.ObjectVector;
import wt.fc.QueryResult;
import wt.util.WTException;
import wt.vc.Iterated;

/**
 * Selects the latest iteration of each master, whoever holds it checked out: the latest iteration
 * of each version (the multiple-result spec without the checked-out filter), of which the latest
 * version's, ranked as LatestConfigSpec ranks them.
 */
public class OwnershipIndependentLatestConfigSpec extends MultipleOwnershipIndependentLatestConfigSpec
{
    static final long serialVersionUID = 1L;

    public OwnershipIndependentLatestConfigSpec()
    {
        // With no checked-out filter, ownership plays no part.
        super(false);
    }

    public QueryResult process(QueryResult config)
        throws WTException
    {
        QueryResult branches = super.process(config);
        // Null or empty results are returned as they are.
        if (branches == null || !branches.hasMoreElements())
            return branches;
        // Keyed by master reference; LinkedHashMap keeps masters in the order they were first
        // seen.
        Map latest = new LinkedHashMap();
        while (branches.hasMoreElements())
        {
            Iterated iteration = (Iterated) branches.nextElement();
            Iterated stored = (Iterated) latest.get(iteration.getMasterReference());
            // The first iteration of a master is stored, and a later one replaces it only when
            // LatestConfigSpec ranks it later.
            if (stored == null || LatestConfigSpec.shouldReplace(stored, iteration))
                latest.put(iteration.getMasterReference(), iteration);
        }
        return new QueryResult(new ObjectVector(new Vector(latest.values())));
    }
}
