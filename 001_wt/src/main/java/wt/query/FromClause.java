package wt.query;

import java.io.Serializable;
import java.util.Vector;

import wt.introspection.WTIntrospector;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

/**
 * The FROM clause of a query: its table expressions by position. The alias of the table at a
 * position is the alias prefix followed by the position ("A0", "A1", ...); a sub-select gets
 * another prefix so its aliases do not clash with the enclosing query's.
 */
public class FromClause implements Cloneable, Serializable {

    static final long serialVersionUID = 1;

    public static final String DEFAULT_ALIAS_PREFIX = "A";

    /**
     * The index in this vector is the table's position, and its alias is derived from that
     * position.
     */
    private Vector tableExpressions = new Vector();
    private String aliasPrefix = DEFAULT_ALIAS_PREFIX;

    public int getCount() {
        return tableExpressions.size();
    }

    public void append(TableExpression tableExpression) {
        tableExpressions.addElement(tableExpression);
    }

    /**
     * @return the table expression at the position, or null if the position is out of range
     */
    public TableExpression getTableExpressionAt(int position) {
        // An out of range position gives null rather than an exception, so getPrimaryClass answers
        // null on an empty clause.
        if (position < 0 || position >= tableExpressions.size()) {
            return null;
        }
        return (TableExpression) tableExpressions.elementAt(position);
    }

    public void setTableExpressionAt(TableExpression tableExpression, int position) {
        // This only replaces an entry. A position at or past the count throws, and the table keeps
        // the alias of its position.
        tableExpressions.setElementAt(tableExpression, position);
    }

    public Vector getTableExpressions() {
        // This is the held vector, not a copy, so changes through it change this clause.
        return tableExpressions;
    }

    public String getAliasPrefix() {
        return aliasPrefix;
    }

    public void setAliasPrefix(String aliasPrefix) throws WTPropertyVetoException {
        // All aliases follow the prefix. With "B", the tables become "B0", "B1" and so on.
        this.aliasPrefix = aliasPrefix;
    }

    public String getAliasAt(int position) {
        // The position is not checked against the count: on two tables, getAliasAt(5) still gives
        // "A5".
        return aliasPrefix + position;
    }

    /**
     * @return the aliases of the tables, by position
     */
    public Vector getAliases() {
        int count = getCount();
        Vector aliases = new Vector(count);
        for (int i = 0; i < count; i++) {
            aliases.addElement(getAliasAt(i));
        }
        return aliases;
    }

    /**
     * @return the position of the first table whose class is the given one, or -1 if none is
     */
    public int getPosition(Class tableClass) {
        for (int i = 0; i < getCount(); i++) {
            TableExpression table = getTableExpressionAt(i);
            // A null class never matches. If a class appears twice, the lower position wins.
            if (table != null && tableClass != null && tableClass.equals(table.getTableClass())) {
                return i;
            }
        }
        return -1;
    }

    /**
     * @return the class of the first table, or null if there is none
     */
    public Class getPrimaryClass() {
        TableExpression table = getTableExpressionAt(0);
        return (table == null) ? null : table.getTableClass();
    }

    /**
     * @param tableExpressions table expressions by position
     * @return the class infos of the tables' classes, by position (null for a table that has no
     *         class)
     */
    public static Vector getClassInfos(Vector tableExpressions) throws WTException {
        // A null vector is treated as empty and gives an empty result.
        int count = (tableExpressions == null) ? 0 : tableExpressions.size();
        Vector classInfos = new Vector(count);
        for (int i = 0; i < count; i++) {
            TableExpression table = (TableExpression) tableExpressions.elementAt(i);
            Class tableClass = (table == null) ? null : table.getTableClass();
            classInfos.addElement(tableClass == null ? null : WTIntrospector.getClassInfo(tableClass));
        }
        return classInfos;
    }

    @Override
    public Object clone() {
        try {
            FromClause clone = (FromClause) super.clone();
            // New list and cloned tables, so changing the clone's tables leaves this clause as it
            // was.
            clone.tableExpressions = new Vector(tableExpressions.size());
            for (int i = 0; i < tableExpressions.size(); i++) {
                TableExpression table = getTableExpressionAt(i);
                clone.tableExpressions.addElement(table == null ? null : table.clone());
            }
            return clone;
        } catch (CloneNotSupportedException e) {
            throw new InternalError(e.toString());
        }
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < getCount(); i++) {
            if (i > 0) {
                text.append(',');
            }
            // For example "T1 A0,T2 A1", with no blank after the comma.
            text.append(getTableExpressionAt(i)).append(' ').append(getAliasAt(i));
        }
        return text.toString();
    }
}
