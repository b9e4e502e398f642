/*
 * Parses a typed value as an int and turns it into a comparison on an int attribute.
 */
package wt.query;

import wt.util.WTPropertyVetoException;

/**
 * A criterion on an int attribute.
 */
public class IntegerSearch extends AttributeSearchSpecification {

    static final long serialVersionUID = 1;

    public IntegerSearch(String attributeName) {
        this(attributeName, SearchCondition.EQUAL);
    }

    public IntegerSearch(String attributeName, String operator) {
        super(attributeName, operator);
    }

    @Override
    public void setValue(String value) throws WTPropertyVetoException {
        // Integer.valueOf rejects a decimal point and any number beyond int range; "3000000000",
        // for example, ends in the veto below instead of a value.
        try {
            setSearchValue(Integer.valueOf(value.trim()));
        } catch (RuntimeException e) {
            throw new WTPropertyVetoException("wt.fc.fcResource", "22", new Object[] { getAttributeName() },
                    new java.beans.PropertyChangeEvent(this, getAttributeName(), getValue(), value));
        }
    }

    @Override
    public SearchCondition getSearchCondition(Class searchClass) throws QueryException {
        return new SearchCondition(searchClass, getAttributeName(), getSearchExpression(), (Integer) requiredValue());
    }
}
