package wt.team;

import wt.query.ReferenceSearch;
import wt.query.SearchCondition;

/**
 * A search criterion on a reference to a team distribution list, by its name.
 */
public class TeamDistributionListReferenceSearch extends ReferenceSearch {

    static final long serialVersionUID = 1;

    public TeamDistributionListReferenceSearch(String attributeName) {
        // Defaults to an equality match on the list's "name" attribute, for example name =
        // "Reviewers".
        this(attributeName, SearchCondition.EQUAL);
    }

    public TeamDistributionListReferenceSearch(String attributeName, String operator) {
        super(attributeName, operator, TeamDistributionList.class, "name");
    }
}
