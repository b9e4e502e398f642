package wt.team;

import wt.query.ReferenceSearch;
import wt.query.SearchCondition;

/**
 * A search criterion on a reference to a team, by its name.
 */
public class TeamReferenceSearch extends ReferenceSearch {

    static final long serialVersionUID = 1;

    public TeamReferenceSearch(String attributeName) {
        // Matches Team's "name" for equality; the two-argument constructor takes another
        // SearchCondition operator.
        this(attributeName, SearchCondition.EQUAL);
    }

    public TeamReferenceSearch(String attributeName, String operator) {
        super(attributeName, operator, Team.class, "name");
    }
}
