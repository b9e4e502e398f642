package wt.query;

import java.sql.Time;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * A date, time or timestamp constant, written as text in a Java date format. The TO_DATE
 * function with the datastore's matching SQL format turns it back into a date in the statement;
 * {@link #newExpression(Date)} builds that function.
 */
public class DateExpression extends ConstantExpression {

    static final long serialVersionUID = 1;

    /** Java form of the datastore's date SQL format (YYYY-MM-DD). */
    public static final String DATE_JAVA_FORMAT = "yyyy-MM-dd";

    /** Java form of the datastore's time SQL format (HH24:MI:SS). */
    public static final String TIME_JAVA_FORMAT = "HH:mm:ss";

    /** Java form of the datastore's timestamp SQL format (YYYY-MM-DD HH24:MI:SS). */
    public static final String TIMESTAMP_JAVA_FORMAT = "yyyy-MM-dd HH:mm:ss";

    /** Needed for externalization. */
    public DateExpression() {
        // The cast fixes which superclass constructor the null argument goes to.
        super((String) null);
    }

    /**
     * @param value the date, written as a timestamp
     */
    public DateExpression(Date value) {
        this(value, TIMESTAMP_JAVA_FORMAT);
    }

    /**
     * @param value the date
     * @param javaFormat one of the Java formats of this class
     */
    public DateExpression(Date value, String javaFormat) {
        super(format(value, javaFormat));
    }

    private static String format(Date value, String javaFormat) {
        // A null date gives null text. A new SimpleDateFormat is made per call, since one instance
        // is not safe to share between threads. It writes in the JVM's default time zone.
        return (value == null) ? null : new SimpleDateFormat(javaFormat).format(value);
    }

    /**
     * @return TO_DATE of the date as a timestamp
     */
    public static ColumnExpression newExpression(Date value) throws QueryException {
        // The Java format and the SQL format must describe the same layout, or TO_DATE cannot read
        // the text back.
        return SQLFunction.newSQLFunction(SQLFunction.TO_DATE_FUNCTION, new DateExpression(value, TIMESTAMP_JAVA_FORMAT),
                new ConstantExpression(SQLFunction.TIMESTAMP_SQL_FORMAT));
    }

    /**
     * @param value a date
     * @param className name of the value's class: a java.sql.Date is compared as a date, a
     *        java.sql.Time as a time, any other date as a timestamp
     * @return TO_DATE of the value, or null if the value is not a date or the function cannot be
     *         made
     */
    public static ColumnExpression newExpression(Object value, String className) {
        if (!(value instanceof Date)) {
            return null;
        }
        String javaFormat = TIMESTAMP_JAVA_FORMAT;
        Object sqlFormat = SQLFunction.TIMESTAMP_SQL_FORMAT;
        // The choice follows className, not the value's own class. A java.sql.Date passed with any
        // other name is written as a timestamp.
        if (java.sql.Date.class.getName().equals(className)) {
            javaFormat = DATE_JAVA_FORMAT;
            sqlFormat = SQLFunction.DATE_SQL_FORMAT;
        } else if (Time.class.getName().equals(className)) {
            javaFormat = TIME_JAVA_FORMAT;
            sqlFormat = SQLFunction.TIME_SQL_FORMAT;
        }
        try {
            return SQLFunction.newSQLFunction(SQLFunction.TO_DATE_FUNCTION, new DateExpression((Date) value, javaFormat),
                    new ConstantExpression(sqlFormat));
        } catch (QueryException e) {
            // Failure gives null instead of an exception, so callers check the result.
            return null;
        }
    }
}
