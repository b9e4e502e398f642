/*
 * Holds the criteria of a search; getCriteria returns null until setCriteria is first called, and
 * after that it never returns null.
 */
package wt.query.specification;

import wt.util.WTPropertyVetoException;

/**
 * A search as QueryBuilder takes it: its criteria.
 */
public class DefaultSearchSpecification implements java.io.Serializable {

    static final long serialVersionUID = 1;

    private DefaultCriteriaSpecification criteria;

    public DefaultCriteriaSpecification getCriteria() {
        return criteria;
    }

    public void setCriteria(DefaultCriteriaSpecification criteria) throws WTPropertyVetoException {
        // A null criteria is vetoed with a WTPropertyVetoException naming the property before the
        // field is touched, so the previous criteria stays in place.
        if (criteria == null)
            throw new WTPropertyVetoException("wt.fc.fcResource", "22", new Object[] { "criteria" },
                    new java.beans.PropertyChangeEvent(this, "criteria", this.criteria, criteria));
        this.criteria = criteria;
    }
}
