package wt.pds.postgreSQL;

import wt.pds.ArrayBindOptimizationProcessor;
import wt.pds.QueryContext;
import wt.pds.StatementParameterFactory;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

/**
 * PostgreSQL implementation of the array bind optimization processor: the values of an IN list
 * are bound as one SQL array parameter and unnested by a sub-select.
 */
public class PostgreSQLArrayBindOptimizationProcessor implements ArrayBindOptimizationProcessor {

    /**
     * The SQL text does not depend on the number of values, so one statement serves every list
     * length; the placeholder is bound by getBindParameter.
     */
    public String getExpression(Object[] objects, Type type, QueryContext queryContext) throws WTException {
        return "SELECT unnest(CAST(? AS " + getType(type) + "[]))";
    }

    public Object getBindParameter(Object[] objects, Type type) throws WTException {
        try {
            // Uses the same type name as getExpression, so the bound array matches the CAST.
            return StatementParameterFactory.getInstance().newArrayStatementParameter(getType(type), objects);
        } catch (WTPropertyVetoException e) {
            throw new WTException(e);
        }
    }

    /** @return the PostgreSQL name of the element type of the array */
    private String getType(Type type) {
        if (type == Type.TIMESTAMP) {
            return "timestamp";
        }
        if (type == Type.STRING) {
            return "varchar";
        }
        // Every other type is bound as numeric.
        return "numeric";
    }
}
