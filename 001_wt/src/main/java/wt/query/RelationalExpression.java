package wt.query;

import java.util.List;
import java.util.Vector;

import wt.util.WTException;

/**
 * An operand of a search condition: a column, constant, function, array or sub-select. It refers
 * to getFromCount() tables of the FROM clause, bound by validate and setFromAlias before
 * getExpression renders it.
 */
public interface RelationalExpression {

    public Object getBindParameter() throws WTException;

    /**
     * Implementations that refer to no table (constants, ranges, columns by name, sub-selects)
     * return 0 here and from validate and setFromAlias.
     */
    public int getFromCount();

    public int validate(TableExpression[] tables, int position) throws QueryException;

    public int setFromAlias(String[] aliases, int position);

    public String getExpression(boolean useBind, Vector tables, Vector aliases, boolean outerJoin) throws QueryException;

    public List getClassAttributes();
}
