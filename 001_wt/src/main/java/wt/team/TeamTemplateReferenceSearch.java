package wt.team;

import wt.query.ReferenceSearch;
import wt.query.SearchCondition;

/**
 * A search criterion on a reference to a team template, by its name.
 */
public class TeamTemplateReferenceSearch extends ReferenceSearch {

    static final long serialVersionUID = 1;

    public TeamTemplateReferenceSearch(String attributeName) {
        // Matches TeamTemplate's "name" for equality unless the other constructor is given another
        // SearchCondition operator.
        this(attributeName, SearchCondition.EQUAL);
    }

    public TeamTemplateReferenceSearch(String attributeName, String operator) {
        super(attributeName, operator, TeamTemplate.class, "name");
    }
}
