package wt.inf.container;

import wt.query.ReferenceSearch;
import wt.query.SearchCondition;

/**
 * A search criterion on a container reference, by the container's name.
 */
public class WTContainerReferenceSearch extends ReferenceSearch {

    static final long serialVersionUID = 1;

    public WTContainerReferenceSearch(String attributeName) {
        this(attributeName, SearchCondition.EQUAL);
    }

    public WTContainerReferenceSearch(String attributeName, String operator) {
        // Matches on the container's stored name, containerInfo.name, not on its id. The default
        // operator is EQUAL.
        super(attributeName, operator, WTContainer.class, "containerInfo.name");
    }
}
