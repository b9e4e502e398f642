package wt.query;

import java.io.Serializable;

/**
 * One item of an ORDER BY clause: a column expression and its direction.
 */
public class OrderBy implements Cloneable, Serializable {

    static final long serialVersionUID = 1;

    private ColumnExpression expression;
    private boolean descending;
    private java.util.Locale locale;

    public OrderBy(ColumnExpression expression, boolean descending) {
        this.expression = expression;
        this.descending = descending;
    }

    /**
     * @param locale the locale whose collation the sort follows (the database sorts strings with
     *            the collation of its own locale)
     */
    public OrderBy(ColumnExpression expression, boolean descending, java.util.Locale locale) {
        this(expression, descending);
        // The locale stays null with the two-argument constructor.
        this.locale = locale;
    }

    public java.util.Locale getLocale() {
        return locale;
    }

    public ColumnExpression getExpression() {
        return expression;
    }

    public boolean isDescending() {
        return descending;
    }

    @Override
    public Object clone() {
        try {
            // This is a shallow copy: the clone shares the column expression and locale.
            return super.clone();
        } catch (CloneNotSupportedException e) {
            throw new InternalError(e.toString());
        }
    }

    @Override
    public String toString() {
        // Ascending adds nothing, and the locale is not shown. For example, "COL DESC" or "COL".
        return expression + (descending ? " DESC" : "");
    }
}
