package wt.query.specification;

import java.util.ArrayList;
import java.util.List;

/**
 * The criteria of a search: its class searches, joined by a selection operator (UNION by default).
 */
public class DefaultCriteriaSpecification implements java.io.Serializable {

    static final long serialVersionUID = 1;

    private final List<DefaultClassSearchSpec> classSearches = new ArrayList<DefaultClassSearchSpec>();
    private SelectionOperatorType selectionOperator;

    /**
     * @param operator how this class search joins the ones before it (null: the default, UNION)
     */
    public void addSelectionSearchSpec(SelectionOperatorType operator, DefaultClassSearchSpec classSearch) {
        // A non-null operator replaces any earlier one, so the last operator given applies to all
        // class searches.
        if (operator != null)
            selectionOperator = operator;
        classSearches.add(classSearch);
    }

    public List<DefaultClassSearchSpec> getSelectionSearchSpecs() {
        return classSearches;
    }

    public SelectionOperatorType getSelectionOperator() {
        // When no operator has been given, the default is looked up on every call rather than
        // stored.
        return selectionOperator == null ? SelectionOperatorType.getSelectionOperatorTypeDefault() : selectionOperator;
    }
}
