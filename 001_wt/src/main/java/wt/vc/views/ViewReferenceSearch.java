package wt.vc.views;

import wt.query.ReferenceSearch;
import wt.query.SearchCondition;

/**
 * A search criterion on a reference to a view, by its name.
 */
public class ViewReferenceSearch extends ReferenceSearch {

    static final long serialVersionUID = 1;

    public ViewReferenceSearch(String attributeName) {
        // The criterion defaults to an equality test.
        this(attributeName, SearchCondition.EQUAL);
    }

    public ViewReferenceSearch(String attributeName, String operator) {
        // The value is matched against the referenced View's name attribute, not its id.
        super(attributeName, operator, View.class, "name");
    }
}
