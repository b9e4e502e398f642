/*
 * Filters a list of filter arguments against navigation criteria and returns a new list, in input
 * order, of the arguments that pass. An argument passes when every config spec of the criteria,
 * run over its iterated supporting objects, returns as many objects as it was given.
 */
package wt.filter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import wt.fc.ObjectVector;
import wt.fc.QueryResult;
import wt.services.StandardManager;
import wt.util.WTException;
import wt.vc.Iterated;
import wt.vc.config.ConfigSpec;

/**
 * The standard navigation filter service: keeps the filter arguments whose supporting objects
 * every config spec of the criteria selects (a master, left unresolved, passes).
 */
public class StandardNavigationFilterService extends StandardManager implements NavigationFilterService, Serializable {
    static final long serialVersionUID = 1;
    private static final String CLASSNAME = StandardNavigationFilterService.class.getName();

    public String getConceptualClassname() {
        return CLASSNAME;
    }

    public static StandardNavigationFilterService newStandardNavigationFilterService() throws WTException {
        StandardNavigationFilterService instance = new StandardNavigationFilterService();
        instance.initialize();
        return instance;
    }

    public List filter(List filterArguments, NavigationCriteria criteria) throws WTException {
        List kept = new ArrayList(filterArguments.size());
        for (Object o : filterArguments) {
            FilterArguments arguments = (FilterArguments) o;
            if (passes(arguments, criteria))
                kept.add(arguments);
        }
        return kept;
    }

    private boolean passes(FilterArguments arguments, NavigationCriteria criteria) throws WTException {
        // Only Iterated supporting objects are tested; any others, such as masters, are ignored.
        List supporting = new ArrayList();
        if (arguments.getSupportingObjects() != null)
            for (Object o : arguments.getSupportingObjects())
                if (o instanceof Iterated)
                    supporting.add(o);
        // An argument with no iterated supporting objects, or criteria with no spec list, is
        // always kept.
        if (supporting.isEmpty() || criteria.getConfigSpecs() == null)
            return true;
        for (Object spec : criteria.getConfigSpecs()) {
            QueryResult selected = ((ConfigSpec) spec).process(new QueryResult(new ObjectVector(new Vector(supporting))));
            // A spec that selects fewer objects than it was given drops the argument. For example,
            // two supporting iterations of which the spec keeps one give 1 < 2, so passes returns
            // false.
            if (selected.size() < supporting.size())
                return false;
        }
        return true;
    }
}
