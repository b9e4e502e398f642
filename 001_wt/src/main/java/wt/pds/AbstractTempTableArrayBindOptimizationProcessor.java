package wt.pds;

import wt.util.WTException;

/**
 * Gives the temporary table that the values of an IN list are loaded into. The tables have one
 * column, TEMP_TABLE_COLUMN_NAME, and names that start with TEMP_TABLE_NAME_PREFIX (a '#' name is
 * private to the session).
 */
public abstract class AbstractTempTableArrayBindOptimizationProcessor {

    /**
     * Every temporary table name begins with this prefix. The leading '#' is what makes a table
     * private to the session.
     */
    public static final String TEMP_TABLE_NAME_PREFIX = "#WTTEMP";
    /**
     * The one column the values are loaded into.
     */
    public static final String TEMP_TABLE_COLUMN_NAME = "TEMPVALUE";

    /**
     * @param sqlType the java.sql.Types code of the values
     * @param size the number of values the table is for
     * @return the name of a table ready to be filled, or null if none is free
     */
    public abstract String getTempTable(int sqlType, int size, QueryContext context) throws WTException;

    /** @return true if the values loaded must be unique (the column is a primary key) */
    public abstract boolean requiresUniqueValues();
}
