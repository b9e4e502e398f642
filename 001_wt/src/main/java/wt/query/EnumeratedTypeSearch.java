/*
 * Turns a typed value into an equality or other comparison on an enumerated type attribute. The
 * value is kept either as an EnumeratedType or as the text of its internal value until a condition
 * is built.
 */
package wt.query;

import wt.fc.EnumeratedType;
import wt.util.WTPropertyVetoException;

/**
 * A criterion on an enumerated type attribute, compared by its internal value.
 */
public class EnumeratedTypeSearch extends AttributeSearchSpecification {

    static final long serialVersionUID = 1;

    public EnumeratedTypeSearch(String attributeName) {
        this(attributeName, SearchCondition.EQUAL);
    }

    public EnumeratedTypeSearch(String attributeName, String operator) {
        super(attributeName, operator);
    }

    /** The internal value of the enumerated type. */
    @Override
    public void setValue(String value) throws WTPropertyVetoException {
        setSearchValue(value);
    }

    public void setValue(EnumeratedType value) throws WTPropertyVetoException {
        setSearchValue(value);
    }

    @Override
    public SearchCondition getSearchCondition(Class searchClass) throws QueryException {
        // An EnumeratedType builds the condition from the type itself; a value set through
        // setValue(String) is passed as its text.
        Object value = requiredValue();
        if (value instanceof EnumeratedType)
            return new SearchCondition(searchClass, getAttributeName(), getSearchExpression(), (EnumeratedType) value);
        return new SearchCondition(searchClass, getAttributeName(), getSearchExpression(), value.toString());
    }
}
