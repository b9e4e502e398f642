package wt.org;

import wt.query.ReferenceSearch;
import wt.query.SearchCondition;

/**
 * A search criterion on a principal reference (an owner, a creator, ...), by the principal's name.
 */
public class WTPrincipalReferenceSearch extends ReferenceSearch {

    static final long serialVersionUID = 1;

    public WTPrincipalReferenceSearch(String attributeName) {
        this(attributeName, SearchCondition.EQUAL);
    }

    public WTPrincipalReferenceSearch(String attributeName, String operator) {
        // The condition applies to the "name" attribute of the referenced principal. The
        // one-argument constructor uses EQUAL.
        super(attributeName, operator, WTPrincipal.class, "name");
    }
}
