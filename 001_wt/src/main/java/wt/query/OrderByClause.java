/*
 * Builds the ORDER BY clause of a query. append stores each item's column in the inherited column
 * list and the OrderBy in a parallel vector, so index i of both lists is the same sort key.
 * getItemExpression renders one item, wrapping a String column in NLSSORT when a locale is set and
 * linguistic sorting is enabled. toString lists the items separated by commas.
 */
package wt.query;

import java.util.Locale;
import java.util.Vector;

import wt.pom.DBProperties;
import wt.util.WTException;

/**
 * The ORDER BY clause of a query. With a locale set, and linguistic sorting enabled
 * (wt.pom.enableNLSSort), string columns are sorted by the locale's language through the NLSSORT
 * function.
 */
public class OrderByClause extends ColumnListClause {

    static final long serialVersionUID = 1;

    /**
     * Parallel to the inherited column list: an entry is added only in append, right after its
     * column.
     */
    private Vector orderBys = new Vector();
    private Locale locale;

    public void append(OrderBy orderBy, int[] fromIndicies, FromClause fromClause) throws QueryException {
        appendColumn(orderBy.getExpression(), fromIndicies, fromClause);
        orderBys.addElement(orderBy);
    }

    public OrderBy getOrderBy(int index) {
        return (OrderBy) orderBys.elementAt(index);
    }

    public Locale getLocale() {
        return locale;
    }

    public void setLocale(Locale locale) {
        this.locale = locale;
    }

    @Override
    protected String getItemExpression(int index, boolean useBind, Vector tables, Vector aliases) throws QueryException {
        ColumnExpression column = getColumnExpression(index);
        String text = null;
        // Both a locale and the property are needed; otherwise every column sorts in the
        // database's own collation.
        if (locale != null && DBProperties.ENABLE_NLS_SORT) {
            try {
                // Only columns whose Java type is String get NLSSORT; other types fall through to
                // the plain column text.
                if (String.class.equals(column.getJavaType())) {
                    // The English display language, upper-cased, names the sort; for example
                    // Locale.GERMAN gives "NLS_SORT=GERMAN".
                    String sort = "NLS_SORT=" + locale.getDisplayLanguage(Locale.ENGLISH).toUpperCase(Locale.ENGLISH);
                    SQLFunction nlsSort = SQLFunction.newSQLFunction(SQLFunction.NLSSORT, column, new ConstantExpression(sort));
                    text = nlsSort.getExpression(false, tables, aliases, false);
                }
            } catch (QueryException e) {
                // A QueryException is rethrown as it is, so only other WTExceptions are wrapped.
                throw e;
            } catch (WTException e) {
                throw new QueryException(e);
            }
        }
        // Reached when no NLSSORT text was built.
        if (text == null) {
            text = column.getExpression(useBind, tables, aliases, false);
        }
        return getOrderBy(index).isDescending() ? text + " DESC" : text;
    }

    @Override
    public Object clone() {
        OrderByClause clone = (OrderByClause) super.clone();
        // A new vector, so items appended to the clone do not show up in this clause's list.
        clone.orderBys = new Vector(orderBys);
        return clone;
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < getCount(); i++) {
            if (i > 0) {
                text.append(',');
            }
            text.append(getOrderBy(i));
        }
        return text.toString();
    }
}
