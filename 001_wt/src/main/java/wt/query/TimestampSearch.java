package wt.query;

import java.sql.Timestamp;
import java.util.Locale;

import wt.util.WTException;
import wt.util.WTPropertyVetoException;

/**
 * A criterion on a date (Timestamp) attribute. The value is a date as DateHelper reads it
 * (JDBC form or the short and medium forms of the locale).
 */
public class TimestampSearch extends AttributeSearchSpecification {

    static final long serialVersionUID = 1;

    public TimestampSearch(String attributeName) {
        this(attributeName, SearchCondition.EQUAL);
    }

    public TimestampSearch(String attributeName, String operator) {
        super(attributeName, operator);
    }

    @Override
    public void setValue(String value) throws WTPropertyVetoException {
        // Parses with the JVM default locale; use the two-argument form for a user's date formats.
        setValue(value, Locale.getDefault());
    }

    public void setValue(String value, Locale locale) throws WTPropertyVetoException {
        try {
            // The Timestamp keeps DateHelper's date to the millisecond.
            setSearchValue(new Timestamp(new DateHelper(value, null, locale).getDate().getTime()));
        } catch (WTException e) {
            // Any parse failure becomes a veto carrying the rejected text, and the search value
            // keeps its earlier value.
            throw new WTPropertyVetoException("wt.fc.fcResource", "22", new Object[] { getAttributeName() },
                    new java.beans.PropertyChangeEvent(this, getAttributeName(), getValue(), value));
        }
    }

    @Override
    public SearchCondition getSearchCondition(Class searchClass) throws QueryException {
        // Needs the Timestamp set by setValue; any other type fails the cast.
        return new SearchCondition(searchClass, getAttributeName(), getSearchExpression(), (Timestamp) requiredValue());
    }
}
