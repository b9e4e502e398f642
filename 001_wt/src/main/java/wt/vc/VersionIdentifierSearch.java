package wt.vc;

import wt.query.SearchCondition;
import wt.query.StringSearch;

/**
 * A search criterion on a version identifier, compared as its text.
 */
public class VersionIdentifierSearch extends StringSearch {

    static final long serialVersionUID = 1;

    public VersionIdentifierSearch(String attributeName) {
        // LIKE is the default, so the text may carry wildcards. The two-argument form takes
        // another operator.
        this(attributeName, SearchCondition.LIKE);
    }

    public VersionIdentifierSearch(String attributeName, String operator) {
        super(attributeName, operator);
    }
}
