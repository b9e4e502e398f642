package wt.query;

import wt.util.WTException;
import wt.util.WTPropertyVetoException;

/**
 * A relational expression that yields a column value: it has a Java type and may be selected
 * under a column alias.
 */
public interface ColumnExpression extends RelationalExpression {

    public String getColumnAlias();

    /**
     * The alias may be refused with a veto exception.
     */
    public void setColumnAlias(String alias) throws WTPropertyVetoException;

    public Class getJavaType() throws WTException;

    /**
     * Unlike isAdvancedQueryEnabled, this check can fail with a WTException.
     */
    public boolean isAdvancedQuery() throws WTException;

    public boolean isAdvancedQueryEnabled();

    public void setAdvancedQueryEnabled(boolean enabled);
}
