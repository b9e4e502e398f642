/*
 * Config spec that adds nothing to the query and filters afterwards. Each iteration is checked by
 * the in-use delegates for its runtime class, which are fetched once per class and cached for the
 * rest of the pass.
 */
package wt.vc.config;

import java.util.HashMap;
import java.util.Map;

import wt.fc.ObjectVector;
import wt.fc.QueryResult;
import wt.query.QueryException;
import wt.query.QuerySpec;
import wt.session.SessionHelper;
import wt.org.WTPrincipal;
import wt.util.WTException;
import wt.vc.Iterated;

/**
 * Selects the iterations that are in use (as the in-use delegates of their class tell), with or
 * without those in use by the current principal.
 */
public class InUseConfigSpec extends _InUseConfigSpec {

    static final long serialVersionUID = 1;

    public static InUseConfigSpec newInUseConfigSpec() throws WTException {
        return new InUseConfigSpec();
    }

    public QuerySpec appendSearchCriteria(QuerySpec search) throws WTException, QueryException {
        if (search == null || !Iterated.class.isAssignableFrom(search.getClassAt(0)))
            throw new ConfigException(RESOURCE, "0", new Object[] { Iterated.class.getName() });
        return (QuerySpec) search.clone();
    }

    public QueryResult process(QueryResult results) throws WTException {
        if (results == null)
            return results;
        WTPrincipal caller = SessionHelper.manager.getPrincipal();
        Map<Class, InUseDelegate[]> delegatesByClass = new HashMap<Class, InUseDelegate[]>();
        ObjectVector inUse = new ObjectVector();
        while (results.hasMoreElements()) {
            Iterated iteration = (Iterated) results.nextElement();
            InUseDelegate[] delegates = delegatesByClass.get(iteration.getClass());
            if (delegates == null) {
                delegates = new InUseDelegateFactory().getInUseDelegates(iteration);
                delegatesByClass.put(iteration.getClass(), delegates);
            }
            boolean used = false;
            boolean usedByCaller = false;
            for (InUseDelegate delegate : delegates) {
                // The caller check runs only for delegates that report the iteration in use, so a
                // delegate that answers false is not asked about the caller.
                if (delegate.iterationIsInUse(iteration)) {
                    used = true;
                    usedByCaller |= delegate.iterationIsInUseByPrincipal(iteration, caller);
                }
            }
            // An iteration is kept when some delegate reports it in use and, unless in-use by the
            // current principal is included, none of those delegates reports it in use by the
            // caller. For example, an iteration in use only by the caller is dropped when the flag
            // is off. A class with no delegates keeps nothing.
            if (used && (isInUseByCurrentPrincipalIncluded() || !usedByCaller))
                inUse.addElement(iteration);
        }
        results.reset();
        return new QueryResult(inUse);
    }
}
