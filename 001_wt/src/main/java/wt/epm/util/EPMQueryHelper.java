package wt.epm.util;

import wt.query.ArrayExpression;
import wt.query.ClassAttribute;
import wt.query.QueryException;
import wt.query.SearchCondition;
import wt.query.WhereExpression;

/**
 * Builds query conditions over the ids of CAD document objects.
 */
public class EPMQueryHelper {

    /** The condition that the id attribute of the class is one of the ids. */
    public static WhereExpression buildExpression(Class type, String attribute, long[] ids) throws QueryException {
        // The ids go into one IN list, and the attribute must name an id attribute of the class.
        return new SearchCondition(new ClassAttribute(type, attribute), SearchCondition.IN, new ArrayExpression(ids));
    }
}
