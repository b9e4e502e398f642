/*
 * Parses a typed value as a long and turns it into a comparison on a long attribute.
 */
package wt.query;

import wt.util.WTPropertyVetoException;

/**
 * A criterion on a long attribute.
 */
public class LongSearch extends AttributeSearchSpecification {

    static final long serialVersionUID = 1;

    public LongSearch(String attributeName) {
        this(attributeName, SearchCondition.EQUAL);
    }

    public LongSearch(String attributeName, String operator) {
        super(attributeName, operator);
    }

    @Override
    public void setValue(String value) throws WTPropertyVetoException {
        // Long.valueOf accepts an optional sign and digits only, so "1.5", "1e3" or a number
        // beyond long range ends in the veto below.
        try {
            setSearchValue(Long.valueOf(value.trim()));
        } catch (RuntimeException e) {
            throw new WTPropertyVetoException("wt.fc.fcResource", "22", new Object[] { getAttributeName() },
                    new java.beans.PropertyChangeEvent(this, getAttributeName(), getValue(), value));
        }
    }

    @Override
    public SearchCondition getSearchCondition(Class searchClass) throws QueryException {
        return new SearchCondition(searchClass, getAttributeName(), getSearchExpression(), (Long) requiredValue());
    }
}
