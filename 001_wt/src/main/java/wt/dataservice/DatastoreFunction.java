/*
 * Keeps a static catalog of query functions, filled once while the class initializes: the built-in
 * definitions first, then any entries from the user defined functions file, so a file entry with
 * the same upper-case name replaces a built-in one. After that the map is only read, and each
 * public method looks a name up and falls back to a fixed answer when the name is unknown. Lookups
 * match names exactly, so callers pass the upper-case names used here.
 */
package wt.dataservice;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Timestamp;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeSet;

import org.apache.log4j.Logger;

import wt.log4j.LogR;

/**
 * The catalog of the SQL functions a query may use: for each function (by its wt.query.SQLFunction
 * name) the Java type of its result, its argument counts (a negative maximum means no limit) and
 * whether it is an aggregate. A result type of Object means the type of the first argument.
 * <p>
 * User defined functions are read from the file named by DSProperties.USER_DEFINED_FUNCTIONS_FILE_NAME,
 * a properties file with lines NAME=javaType,minArgs,maxArgs[,aggregate].
 */
public final class DatastoreFunction {

    private static final Logger logger = LogR.getLogger(DatastoreFunction.class.getName());

    /**
     * Maps each function name to its definition; user defined names are stored upper-cased,
     * built-in ones as written below.
     */
    private static final Map<String, DatastoreFunction> FUNCTIONS = new HashMap<String, DatastoreFunction>();

    private final Class javaType;
    private final int minArgs;
    private final int maxArgs;
    private final boolean aggregate;
    /**
     * True only for entries read by loadUserDefined; define always passes false.
     */
    private final boolean userDefined;

    private DatastoreFunction(Class javaType, int minArgs, int maxArgs, boolean aggregate, boolean userDefined) {
        this.javaType = javaType;
        this.minArgs = minArgs;
        this.maxArgs = maxArgs;
        this.aggregate = aggregate;
        this.userDefined = userDefined;
    }

    private static void define(String name, Class javaType, int minArgs, int maxArgs, boolean aggregate) {
        FUNCTIONS.put(name, new DatastoreFunction(javaType, minArgs, maxArgs, aggregate, false));
    }

    static {
        // Object as the result type makes getJavaType(String, String[], int) answer with the first
        // argument's type, so ABS of a Long is a Long.
        define("ABS", Object.class, 1, 1, false);
        define("UPPER", String.class, 1, 1, false);
        define("LOWER", String.class, 1, 1, false);
        define("TO_CHAR", String.class, 1, 2, false);
        define("AVG", Double.class, 1, 1, true);
        define("MAX", Object.class, 1, 1, true);
        define("MIN", Object.class, 1, 1, true);
        define("SUM", Object.class, 1, 1, true);
        define("COUNT", Long.class, 1, 1, true);
        define("STDDEV", Double.class, 1, 1, true);
        define("TO_DATE", Timestamp.class, 1, 2, false);
        define("TRUNC", Object.class, 1, 2, false);
        define("CEIL", Object.class, 1, 1, false);
        define("FLOOR", Object.class, 1, 1, false);
        define("LOG", Double.class, 2, 2, false);
        define("MOD", Object.class, 2, 2, false);
        define("ROUND", Object.class, 1, 2, false);
        define("SIGN", Integer.class, 1, 1, false);
        define("LPAD", String.class, 2, 3, false);
        define("LTRIM", String.class, 1, 2, false);
        define("RTRIM", String.class, 1, 2, false);
        define("SOUNDEX", String.class, 1, 1, false);
        define("LENGTH", Long.class, 1, 1, false);
        define("SYSDATE", Timestamp.class, 0, 0, false);
        define("TO_NUMBER", Double.class, 1, 2, false);
        define("NLSSORT", String.class, 1, 2, false);
        // A maximum of -1 lets ADD, MULTIPLY, CONCAT, COALESCE, DECODE and the MATCH functions
        // take any number of arguments at or above their minimum.
        define("ADD", Object.class, 2, -1, false);
        define("SUBTRACT", Object.class, 2, 2, false);
        define("DIVIDE", Object.class, 2, 2, false);
        define("MULTIPLY", Object.class, 2, -1, false);
        define("GET_SECONDS", Integer.class, 1, 1, false);
        define("GET_MINUTES", Integer.class, 1, 1, false);
        define("GET_HOURS", Integer.class, 1, 1, false);
        define("GET_DAY", Integer.class, 1, 1, false);
        define("GET_MONTH", Integer.class, 1, 1, false);
        define("GET_YEAR", Integer.class, 1, 1, false);
        define("CONCAT", String.class, 2, -1, false);
        define("SUB_STRING", String.class, 2, 3, false);
        define("PREFIX400", String.class, 1, 1, false);
        define("IN_STRING", Long.class, 2, 4, false);
        define("NULL_VALUE", Object.class, 2, 2, false);
        define("COALESCE", Object.class, 2, -1, false);
        define("DECODE", Object.class, 3, -1, false);
        define("BITAND", Long.class, 2, 2, false);
        define("MATCH_STRING", String.class, 3, -1, false);
        define("MATCH_NUMBER", Double.class, 3, -1, false);
        define("MATCH_TIMESTAMP", Timestamp.class, 3, -1, false);
        define("CONVERT", Object.class, 2, 3, false);
        define("DATEDIFF", Long.class, 3, 3, false);
        define("TIME_DIFFERENCE_IN_DAY", Double.class, 2, 2, false);
        define("TIME_DIFFERENCE_IN_HOUR", Double.class, 2, 2, false);
        // Runs after every define call so that file entries override built-ins; reading this field
        // also initializes DSProperties if it has not been initialized yet.
        loadUserDefined(DSProperties.USER_DEFINED_FUNCTIONS_FILE_NAME);
    }

    private static void loadUserDefined(String fileName) {
        // A null or blank file name means no user defined functions are loaded.
        if (fileName == null || fileName.trim().length() == 0) {
            return;
        }
        Properties p = new Properties();
        // The trimmed name is opened as a file path, relative to the working directory when it is
        // not absolute; if the file cannot be read, the error is logged and no entry is loaded.
        try (InputStream in = new FileInputStream(fileName.trim())) {
            p.load(in);
        } catch (IOException e) {
            logger.error("Cannot read the user defined functions from " + fileName, e);
            return;
        }
        for (String name : p.stringPropertyNames()) {
            // Values are split on commas and spaces, so MYFN=java.lang.Double,1,2,true gives type
            // Double, 1 to 2 arguments, aggregate; the class needs its fully qualified name, and
            // tokens after the fourth are ignored.
            StringTokenizer st = new StringTokenizer(p.getProperty(name), ", ");
            try {
                Class type = Class.forName(st.nextToken());
                int min = Integer.parseInt(st.nextToken());
                int max = Integer.parseInt(st.nextToken());
                // A missing fourth token, or one other than true in any case, makes the function a
                // non-aggregate.
                boolean aggregate = st.hasMoreTokens() && Boolean.parseBoolean(st.nextToken());
                FUNCTIONS.put(name.trim().toUpperCase(), new DatastoreFunction(type, min, max, aggregate, true));
            } catch (RuntimeException | ClassNotFoundException e) {
                logger.error("Bad user defined function " + name + "=" + p.getProperty(name), e);
            }
        }
    }

    private static DatastoreFunction function(String name) {
        return name == null ? null : FUNCTIONS.get(name);
    }

    /** @return the names of all functions, sorted */
    public static Set getFunctionNames() {
        // Copies the keys into a TreeSet for natural string order and wraps it so callers cannot
        // change it.
        return Collections.unmodifiableSet(new TreeSet<String>(FUNCTIONS.keySet()));
    }

    public static boolean isSupportedFunction(String name) {
        return function(name) != null;
    }

    public static boolean isUserDefined(String name) {
        DatastoreFunction f = function(name);
        return f != null && f.userDefined;
    }

    public static boolean isAggregate(String name) {
        DatastoreFunction f = function(name);
        return f != null && f.aggregate;
    }

    /** @return the least number of arguments, 0 for an unknown function */
    public static int getMinArgCount(String name) {
        DatastoreFunction f = function(name);
        return f == null ? 0 : f.minArgs;
    }

    /** @return the greatest number of arguments, negative for no limit */
    public static int getMaxArgCount(String name) {
        DatastoreFunction f = function(name);
        // An unknown name also gives -1, which reads the same as no limit, so isSupportedFunction
        // is what tells the two apart.
        return f == null ? -1 : f.maxArgs;
    }

    /** @return the Java type of the result, Object when it is that of the arguments, null if unknown */
    public static Class getJavaType(String name) {
        DatastoreFunction f = function(name);
        return f == null ? null : f.javaType;
    }

    /**
     * @param argumentTypes the class names of the arguments
     * @return the class name of the result for these arguments
     */
    public static String getJavaType(String name, String[] argumentTypes, int argumentCount) {
        Class type = getJavaType(name);
        // A fixed result type wins over the arguments: COUNT gives java.lang.Long whatever it
        // counts.
        if (type != null && type != Object.class) {
            return type.getName();
        }
        // Otherwise, and also for an unknown name, the first argument's class name is the answer,
        // so MAX over java.sql.Timestamp gives java.sql.Timestamp; with no arguments or a null
        // first type it is java.lang.Object. argumentTypes must hold at least one element when
        // argumentCount is positive.
        return argumentCount > 0 && argumentTypes[0] != null ? argumentTypes[0] : Object.class.getName();
    }
}
