package wt.folder;

import wt.query.ReferenceSearch;
import wt.query.SearchCondition;

/**
 * A search criterion on a cabinet reference, by the cabinet's name.
 */
public class CabinetReferenceSearch extends ReferenceSearch {

    static final long serialVersionUID = 1;

    public CabinetReferenceSearch(String attributeName) {
        this(attributeName, SearchCondition.EQUAL);
    }

    public CabinetReferenceSearch(String attributeName, String operator) {
        // Matches on the NAME attribute of Cabinet, so callers give a cabinet name as the search
        // value.
        super(attributeName, operator, Cabinet.class, Cabinet.NAME);
    }
}
