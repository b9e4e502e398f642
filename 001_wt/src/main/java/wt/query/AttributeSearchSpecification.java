package wt.query;

import java.io.IOException;
import java.io.Serializable;

import wt.query.specification.DefaultClassSearchSpec;
import wt.query.specification.SearchExpression;
import wt.util.WTException;
import wt.util.WTProperties;
import wt.util.WTPropertyVetoException;

/**
 * A search criterion on one modeled attribute: the attribute, the operator ("=", "LIKE", ...)
 * and the value, which each subclass reads from text for its attribute type. It gives the
 * SearchCondition that selects the objects of a class that meet it.
 */
public abstract class AttributeSearchSpecification implements Serializable {

    static final long serialVersionUID = 1;

    /** The escape character of the LIKE wildcards in values (wt.query.escapeWildCard). */
    static final char WILDCARD_ESCAPE;

    static {
        try {
            // Read once, when the class loads, and only the first character is used; the default
            // is '/'. An IOException fails class initialization, so the class cannot be used
            // afterwards.
            WILDCARD_ESCAPE = WTProperties.getLocalProperties().getProperty("wt.query.escapeWildCard", "/").charAt(0);
        } catch (IOException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    private final String attributeName;
    private final String searchExpression;
    private Object value;

    protected AttributeSearchSpecification(String attributeName, String searchExpression) {
        this.attributeName = attributeName;
        this.searchExpression = searchExpression;
    }

    public String getAttributeName() {
        return attributeName;
    }

    /** The operator of the criterion, as SearchCondition writes it ("=", "LIKE", ...). */
    public String getSearchExpression() {
        return searchExpression;
    }

    public Object getValue() {
        return value;
    }

    /** Reads the value from its text, as the attribute type needs it. */
    public abstract void setValue(String value) throws WTPropertyVetoException;

    protected void setSearchValue(Object value) {
        this.value = value;
    }

    /** Whether the criterion also matches objects whose attribute is not set (a search for false). */
    public boolean isFalseSearch() {
        return false;
    }

    /** The condition on the attribute of the class that the criterion gives. */
    public SearchCondition getSearchCondition(Class searchClass) throws QueryException {
        // requiredValue throws when no value is set, so a criterion without one fails here instead
        // of comparing with NULL.
        return new SearchCondition(new ClassAttribute(searchClass, attributeName), searchExpression, new ConstantExpression(requiredValue()));
    }

    /** The value; a criterion without one gives no condition. */
    protected Object requiredValue() throws QueryException {
        if (value == null)
            throw new QueryException("The search criterion on " + attributeName + " has no value");
        return value;
    }

    /** Adds the criterion's condition on the class to the class search (with its IS NULL alternative for a false search). */
    public void appendToClassSearchSpec(DefaultClassSearchSpec classSearch, Class searchClass) throws WTException, WTPropertyVetoException {
        final SearchCondition condition = getSearchCondition(searchClass);
        // endsWith matches both "LIKE" and "NOT LIKE". The escape option makes the escapes added
        // by convertWildcardValue take effect.
        if (condition.getOperator().endsWith("LIKE"))
            condition.setOption("escape '" + WILDCARD_ESCAPE + "'");
        // An ordinary criterion adds only its condition. A false search goes on to add the
        // condition OR attribute IS NULL.
        if (!isFalseSearch()) {
            classSearch.addSearchExpression(getSearchExpression(condition, false));
            return;
        }
        final SearchCondition isNull = new SearchCondition(new ClassAttribute(searchClass, attributeName), SearchCondition.IS_NULL);
        classSearch.addSearchExpression(new SearchExpression() {
            public void appendTo(QuerySpec spec, int classIndex) throws WTException {
                // The parentheses keep the OR grouped apart from the conditions around it.
                spec.appendOpenParen();
                spec.appendWhere(condition, new int[] { classIndex });
                spec.appendOr();
                spec.appendWhere(isNull, new int[] { classIndex });
                spec.appendCloseParen();
            }
        });
    }

    /**
     * The search expression of a condition that is built already.
     *
     * @param convertCase whether to compare the condition's values without regard to case; a
     *            SearchCondition carries its case handling from when it was built (see StringSearch),
     *            so only false is taken
     */
    public static SearchExpression getSearchExpression(final SearchCondition condition, boolean convertCase) throws WTException {
        // Passing true always throws, since a built condition cannot change its case handling.
        if (convertCase)
            throw new QueryException("A built search condition keeps its own case handling: " + condition);
        return new ConditionExpression(condition);
    }

    /** A search expression that appends a built condition. */
    private static class ConditionExpression implements SearchExpression, Serializable {

        static final long serialVersionUID = 1;

        private final SearchCondition condition;

        ConditionExpression(SearchCondition condition) {
            this.condition = condition;
        }

        public void appendTo(QuerySpec spec, int classIndex) throws WTException {
            spec.appendWhere(condition, new int[] { classIndex });
        }
    }

    /** Whether the value holds a database wildcard ('%' or '_') that the escape character does not escape. */
    public static boolean areThereDBWildCards(String value) {
        if (value == null)
            return false;
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            // The character after an escape is skipped, so with '/' as escape "a/%" holds no
            // wildcard but "a%" does. An escape at the very end just ends the loop.
            if (c == WILDCARD_ESCAPE)
                i++;
            else if (c == '%' || c == '_')
                return true;
        }
        return false;
    }

    /**
     * Turns the user's wildcard '*' into the database's '%', escaping the characters that the
     * database would read as wildcards ('%', '_' and the escape character itself).
     * For example "a_b*" gives "a/_b%".
     */
    public static String convertWildcardValue(String value) {
        if (value == null)
            return null;
        // The 4 is only extra starting capacity; the builder grows as escapes are added.
        StringBuilder converted = new StringBuilder(value.length() + 4);
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            // '*' always becomes '%' and is never escaped. For example, "50%*" gives "50/%%" with
            // '/' as escape.
            if (c == '*')
                converted.append('%');
            else {
                // The escape character is escaped too, so a literal '/' in the value stays
                // literal.
                if (c == '%' || c == '_' || c == WILDCARD_ESCAPE)
                    converted.append(WILDCARD_ESCAPE);
                converted.append(c);
            }
        }
        return converted.toString();
    }

    @Override
    public String toString() {
        return attributeName + " " + searchExpression + " " + value;
    }
}
