package wt.admin;

import wt.query.ReferenceSearch;
import wt.query.SearchCondition;

/**
 * A search criterion on an administrative domain reference (AdminDomainRef), by the domain's name.
 */
public class DomainReferenceSearch extends ReferenceSearch {

    static final long serialVersionUID = 1;

    public DomainReferenceSearch(String attributeName) {
        // The one-argument form matches the domain name exactly.
        this(attributeName, SearchCondition.EQUAL);
    }

    public DomainReferenceSearch(String attributeName, String operator) {
        // The attribute is compared with the name of the referenced AdministrativeDomain, using
        // the given operator.
        super(attributeName, operator, AdministrativeDomain.class, "name");
    }
}
