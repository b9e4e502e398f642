package wt.query;

import wt.util.WTPropertyVetoException;

/**
 * A criterion on a boolean attribute: TRUE, or FALSE (which also matches an attribute not set).
 */
public class BooleanSearch extends AttributeSearchSpecification {

    static final long serialVersionUID = 1;

    public BooleanSearch(String attributeName) {
        this(attributeName, SearchCondition.EQUAL);
    }

    public BooleanSearch(String attributeName, String operator) {
        super(attributeName, operator);
    }

    @Override
    public void setValue(String value) throws WTPropertyVetoException {
        // Only "TRUE" or "FALSE" is accepted, in any letter case. Null or any other text is vetoed
        // before the search value changes.
        if (value == null || !(value.equalsIgnoreCase("TRUE") || value.equalsIgnoreCase("FALSE")))
            throw new WTPropertyVetoException("wt.fc.fcResource", "22", new Object[] { getAttributeName() },
                    new java.beans.PropertyChangeEvent(this, getAttributeName(), getValue(), value));
        // Boolean.valueOf ignores case, so "true" and "TRUE" both give Boolean.TRUE.
        setSearchValue(Boolean.valueOf(value));
    }

    @Override
    public boolean isFalseSearch() {
        return Boolean.FALSE.equals(getValue());
    }

    /** Whether the attribute is true (or false); the NOT_EQUAL operator turns it round. */
    @Override
    public SearchCondition getSearchCondition(Class searchClass) throws QueryException {
        // The value and the NOT_EQUAL operator cancel each other out. For example, FALSE with
        // NOT_EQUAL gives false != true, which is true, so the condition is IS_TRUE.
        boolean wanted = ((Boolean) requiredValue()).booleanValue() != SearchCondition.NOT_EQUAL.equals(getSearchExpression());
        return new SearchCondition(searchClass, getAttributeName(), wanted ? SearchCondition.IS_TRUE : SearchCondition.IS_FALSE);
    }
}
