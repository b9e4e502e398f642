package wt.lifecycle;

import wt.query.ReferenceSearch;
import wt.query.SearchCondition;

/**
 * A search criterion on a life cycle template reference, by the template's name.
 */
public class LifeCycleTemplateReferenceSearch extends ReferenceSearch {

    static final long serialVersionUID = 1;

    public LifeCycleTemplateReferenceSearch(String attributeName) {
        // The operator defaults to EQUAL.
        this(attributeName, SearchCondition.EQUAL);
    }

    public LifeCycleTemplateReferenceSearch(String attributeName, String operator) {
        // Conditions apply to the NAME of the referenced LifeCycleTemplate, not to the reference
        // itself.
        super(attributeName, operator, LifeCycleTemplate.class, LifeCycleTemplate.NAME);
    }
}
