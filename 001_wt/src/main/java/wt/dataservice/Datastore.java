package wt.dataservice;

import java.math.BigDecimal;
import java.sql.Types;
import java.util.HashMap;
import java.util.Map;

import wt.introspection.ColumnDescriptor;

/**
 * The dialect of one kind of datastore: its SQL types and functions, date formats, temporary
 * tables and default settings. The kinds are Oracle, SQLServer, PostgreSQL and DB2; callers test
 * for them with instanceof.
 */
public abstract class Datastore {

    /** Longest VARCHAR column, in characters, unless the datastore says otherwise. */
    protected static final int MAX_STRING_LENGTH = 4000;

    /**
     * Each instance has its own maps, which subclass constructors edit after this constructor has
     * filled them.
     */
    private final Map<String, String> sqlFunctions = new HashMap<String, String>();
    private final Map<String, String> infixOperators = new HashMap<String, String>();
    private final Map<String, Object> propertyDefaults = new HashMap<String, Object>();

    protected Datastore() {
        // These functions have the same name on every datastore unless a subclass maps or removes
        // them.
        for (String name : new String[] { "ABS", "UPPER", "LOWER", "AVG", "MAX", "MIN", "SUM", "COUNT", "FLOOR",
                "ROUND", "SIGN", "LTRIM", "RTRIM", "SOUNDEX", "STDDEV" }) {
            sqlFunctions.put(name, name);
        }
        infixOperators.put("ADD", "+");
        infixOperators.put("SUBTRACT", "-");
        infixOperators.put("MULTIPLY", "*");
        infixOperators.put("DIVIDE", "/");
        infixOperators.put("CONCAT", "||");
        propertyDefaults.put("wt.pom.implicitTransactions", Boolean.FALSE);
    }

    /** Maps a function name of wt.query.SQLFunction to its SQL name; a null SQL name removes it. */
    protected void function(String name, String sqlName) {
        // A removed function makes getSQLFunctionName return null, which marks it as unsupported
        // on this datastore.
        if (sqlName == null) {
            sqlFunctions.remove(name);
        } else {
            sqlFunctions.put(name, sqlName);
        }
    }

    protected void infix(String name, String operator) {
        infixOperators.put(name, operator);
    }

    protected void propertyDefault(String name, Object value) {
        propertyDefaults.put(name, value);
    }

    /** @return the name of the datastore kind, e.g. "Oracle" */
    public String getName() {
        // The simple class name is also the name DataServiceFactory loads the class by, so
        // renaming a subclass changes the datastore name that settings must give.
        return getClass().getSimpleName();
    }

    /** @return the SQL name of the function on this datastore, or null if it has none */
    public String getSQLFunctionName(String name) {
        return sqlFunctions.get(name);
    }

    /** @return the operator written between the arguments of the function, or null for a call */
    public String getInfixOperator(String name) {
        return infixOperators.get(name);
    }

    /** @return the java.sql.Types code that values of the class are stored as, Types.OTHER if none */
    public int getType(Class type) {
        if (type == String.class || type == Character.class || type == char.class) {
            return Types.VARCHAR;
        }
        if (type == Boolean.class || type == boolean.class) {
            return Types.BIT;
        }
        // Byte, short and int values all share one INTEGER column type.
        if (type == Byte.class || type == byte.class || type == Short.class || type == short.class
                || type == Integer.class || type == int.class) {
            return Types.INTEGER;
        }
        if (type == Long.class || type == long.class) {
            return Types.BIGINT;
        }
        if (type == Float.class || type == float.class || type == Double.class || type == double.class) {
            return Types.DOUBLE;
        }
        if (type == BigDecimal.class) {
            return Types.DECIMAL;
        }
        // Any Date subclass, such as java.sql.Timestamp or java.sql.Date, is stored as a
        // TIMESTAMP; a null type falls through to Types.OTHER.
        if (type != null && java.util.Date.class.isAssignableFrom(type)) {
            return Types.TIMESTAMP;
        }
        if (type == byte[].class) {
            return Types.VARBINARY;
        }
        return Types.OTHER;
    }

    /** @return the longest value a column of the SQL type holds (characters or bytes), 0 if not limited */
    public int getMaxLength(int sqlType) {
        switch (sqlType) {
        case Types.VARCHAR:
        case Types.CHAR:
        case Types.VARBINARY:
            return MAX_STRING_LENGTH;
        default:
            return 0;
        }
    }

    /** @return the column type to write in DDL for the SQL type and length (0: the longest) */
    public abstract String getSQLTypeString(int sqlType, int length);

    /** @return the Java (SimpleDateFormat) pattern of dates as the datastore gives them as text */
    public String getDateFormat() {
        return "dd MM yyyy HH:mm:ss"; // as the datastore layer selects them: TO_CHAR(..., 'dd mm yyyy hh24:mi:ss')
    }

    public Object getDateSQLFormat() {
        return "YYYY-MM-DD";
    }

    public Object getTimeSQLFormat() {
        return "HH24:MI:SS";
    }

    public Object getTimeStampSQLFormat() {
        return "YYYY-MM-DD HH24:MI:SS";
    }

    /** @return the schema owner that names are qualified with */
    public String getSchemaUserPrefix() {
        return DSProperties.DB_SCHEMA_USER != null ? DSProperties.DB_SCHEMA_USER : DSProperties.DB_USER;
    }

    public String getFullyQualifiedSchemaName(String name) {
        String prefix = getSchemaUserPrefix();
        // A null or empty prefix leaves the name unqualified; with the prefix "WT", "TEMP" becomes
        // "WT.TEMP".
        return prefix == null || prefix.length() == 0 ? name : prefix + "." + name;
    }

    /** @return the directory of this datastore's scripts under the given db directory */
    public String getArtifactDir(String dbPath) {
        String name = getName();
        // Only the first letter is lowercased and no separator is added, so dbPath must end with
        // one: "db/" and Oracle give "db/oracle".
        return dbPath + Character.toLowerCase(name.charAt(0)) + name.substring(1);
    }

    public boolean getPropertyDefault(String name, boolean defaultValue) {
        Object value = propertyDefaults.get(name);
        // A default that is missing, or of another type, yields the caller's default.
        return value instanceof Boolean ? ((Boolean) value).booleanValue() : defaultValue;
    }

    public String getPropertyDefault(String name, String defaultValue) {
        Object value = propertyDefaults.get(name);
        return value instanceof String ? (String) value : defaultValue;
    }

    /** Writes the start of the DDL that creates a temporary table. */
    protected void appendCreateTemporaryTable(String tableName, StringBuffer buffer) {
        buffer.append("CREATE TEMPORARY TABLE ").append(tableName);
    }

    /** Writes what follows the column list of a temporary table's DDL. */
    protected void appendTemporaryTableOptions(StringBuffer buffer) {
    }

    /** Builds the DDL of a temporary table with the given columns. */
    public void buildCreateTemporaryTableDDL(String tableName, ColumnDescriptor[] columns, StringBuffer buffer) {
        String[] names = new String[columns.length];
        int[] types = new int[columns.length];
        int[] lengths = new int[columns.length];
        for (int i = 0; i < columns.length; i++) {
            names[i] = columns[i].getColumnName();
            types[i] = columns[i].getSQLType();
            lengths[i] = columns[i].getLength();
        }
        // Lengths come from the descriptors, and no primary key is set.
        buildCreateTemporaryTableDDL(tableName, names, types, lengths, null, buffer);
    }

    /**
     * Builds the DDL of a temporary table.
     *
     * @param sqlTypes the java.sql.Types code of each column
     * @param lengths the length of each column, or null for the longest of each type
     * @param primaryKey the column that is the primary key, or null for none
     */
    public void buildCreateTemporaryTableDDL(String tableName, String[] columnNames, int[] sqlTypes, int[] lengths,
            String primaryKey, StringBuffer buffer) {
        // The order is fixed: the subclass's opening, then the columns in parentheses, then its
        // options after the closing parenthesis.
        appendCreateTemporaryTable(tableName, buffer);
        buffer.append(" (");
        for (int i = 0; i < columnNames.length; i++) {
            if (i > 0) {
                buffer.append(", ");
            }
            // Without lengths, every column is declared at 0, which getSQLTypeString turns into
            // the longest length of its type.
            int length = lengths == null ? 0 : lengths[i];
            buffer.append(columnNames[i]).append(' ').append(getSQLTypeString(sqlTypes[i], length));
        }
        if (primaryKey != null) {
            buffer.append(", PRIMARY KEY (").append(primaryKey).append(')');
        }
        buffer.append(')');
        appendTemporaryTableOptions(buffer);
    }

    /** @return the length to declare: the given one, else the longest the type holds */
    protected int length(int sqlType, int length) {
        // A length of 0 or less takes the type's maximum: VARCHAR gives 4000, while a type with no
        // limit stays 0.
        return length > 0 ? length : getMaxLength(sqlType);
    }

    @Override
    public String toString() {
        return getName();
    }
}
