/*
 * Exports rows from a fixed set of health and performance tables to a gzip-compressed Java object
 * stream that ImportPerfTables can load into another database. The command line is parsed into an
 * Inputs object, which yields the table list and an optional inclusive time window on
 * LE_Timestamp. The exportTables overloads differ only in whether they open the connection and the
 * output stream themselves; each ends in the core overload. That overload writes a fixed header,
 * calls exportTable once per table and writes a null terminator. Each value is written as a type
 * tag byte plus payload, with repeated strings shared through a per-table cache.
 */
package wt.util.jmx;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Date;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPOutputStream;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

import wt.dataservice.DataServiceFactory;
import wt.jmx.core.MBeanUtilities;
import wt.log4j.LogR;
import wt.log4j.jmx.AsyncJDBCAppender;
import wt.pds.StandardDataSource;
import wt.pom.DBProperties;
import wt.util.WTContext;

/**
 * Facilitates migration of JMX health and perf data from one database type to another by
 * exporting it from source DB then importing it into target DB.
 */
public final class ExportPerfTables {

/////////////////////
// Static Fields
/////////////////////

    private static final String CLASSNAME = ExportPerfTables.class.getName();
    private static final Logger logger = LogR.getLogger(CLASSNAME);

    /**
     * Shared GMT calendar used both when binding time parameters and when reading time columns, so
     * stored times are read as GMT whatever the JVM's default zone is.
     */
    static final Calendar dbStorageCalendar = new GregorianCalendar(TimeZone.getTimeZone("GMT"));

    public static final List<String> PERF_TABLES;

    static {
        // Sorted so PERF_TABLES is in alphabetical (case-sensitive) order; the list is
        // unmodifiable.
        String[] perfTables = {"CacheStatistics", "JmxNotifications",
            "Log4JavascriptEvents", "MethodContexts", "MethodContextStats", "MethodServerInfo",
            "MiscLogEvents", "MSHealthStats", "RawMethodContextStats", "RawServletRequestStats",
            "RemoteCacheServerCalls", "RequestHistograms", "RmiHistograms", "RmiPerfData",
            "SampledMethodContexts", "SampledServletRequests", "ServerManagerInfo",
            "ServletRequests", "ServletRequestStats", "ServletSessionStats", "SMHealthStats",
            "TopSQLStats", "UserAgentInfo"};
        Arrays.sort(perfTables);
        PERF_TABLES = Collections.unmodifiableList(Arrays.asList(perfTables));
    };

    static final Map<String, String> LC_TO_CASE_SENSITIVE_TABLE_MAP;

    static {
        // Keys are lower-cased table names, so -i/-x matching ignores case, and a TreeMap makes
        // export order follow the lower-cased alphabetical order.
        TreeMap<String, String> m = new TreeMap<>();
        PERF_TABLES.forEach((String src) -> m.put(src.toLowerCase(), src));
        LC_TO_CASE_SENSITIVE_TABLE_MAP = Collections.unmodifiableMap(m);
    }

    /**
     * Tag byte written before every value so the reader knows which payload follows; the import
     * side must use the same numbers.
     */
    static final byte
        NULL_TYPE = 0,
        BYTE_TYPE = 1,
        SHORT_TYPE = 2,
        INTEGER_TYPE = 3,
        LONG_TYPE = 4,
        FLOAT_TYPE = 5,
        DOUBLE_TYPE = 6,
        BOOLEAN_TYPE = 7,
        TIMESTAMP_AS_LONG_TYPE = 8,
        BIG_DECIMAL_TYPE = 9,
        OBJECT_TYPE = 127;

/////////////////////
// Public Static Methods
/////////////////////

    public static void main(String[] argv) throws SQLException, IOException {
        // Context is initialised before parsing, so argument errors are reported only after it has
        // run.
        WTContext.init(argv, true);
        Inputs in;
        // Any exception from parsing, including a missing value after an option
        // (ArrayIndexOutOfBounds) or a bad number or timestamp, leads to the usage text and exit
        // status -1.
        try {
            in = parseArgs(argv);
        }
        catch(Exception e) {
            usage();
            System.exit(-1);
            // Unreachable after System.exit, but the compiler needs it so that in is definitely
            // assigned below.
            return;
        }
        logger.info("Export started with args: "+Arrays.toString(argv));
        exportTables(
            in.outputFile,
            in.getTablesToExport(),
            in.timeRangeStart,
            in.timeRangeEnd);
        logger.trace("Export finished.");
    }

    private static Inputs parseArgs(final String[] argv) {
        Inputs in = new Inputs();
        String arg;
        for(int i=0;i<argv.length;i++) {
            switch(argv[i]) {
                // Start of the window is now minus N days, e.g. -maxAgeDays 7 exports nothing
                // older than a week; a later -start overwrites it, and the reverse also holds.
                case "-maxAgeDays":
                    in.timeRangeStart = new Timestamp(
                        System.currentTimeMillis()
                            - TimeUnit.DAYS.toMillis(Long.parseLong(argv[++i])));
                    break;
                // Sets the end of the window, so rows newer than N days are left out; e.g.
                // -minAgeDays 1 stops one day before now.
                case "-minAgeDays":
                    in.timeRangeEnd = new Timestamp(
                        System.currentTimeMillis()
                            - TimeUnit.DAYS.toMillis(Long.parseLong(argv[++i])));
                    break;
                case "-start":
                    // Replacing 'T' lets an ISO-style date-time be given as one shell word;
                    // Timestamp.valueOf throws on any other format.
                    in.timeRangeStart = Timestamp.valueOf(argv[++i].replace('T', ' '));
                    break;
                case "-end":
                    in.timeRangeEnd = Timestamp.valueOf(argv[++i].replace('T', ' '));
                    break;
                case "-info":
                    logger.setLevel(Level.INFO);
                    break;
                case "-trace":
                    logger.setLevel(Level.TRACE);
                    break;
                case "-i":
                case "-x":
                    // Both options share one branch; the flag decides which set receives the
                    // names, and a value may list several tables separated by commas.
                    final boolean include = "-i".equals(argv[i]);
                    arg = argv[++i];
                    final String[] tableNames = arg.split(",");
                    for(int j=0;j<tableNames.length;j++) {
                        String tmp = tableNames[j].toLowerCase();
                        // An unknown table name aborts parsing, which shows the usage text.
                        if(!LC_TO_CASE_SENSITIVE_TABLE_MAP.containsKey(tmp))
                            throw new IllegalArgumentException();
                        if(include)
                            in.lcTablesToInclude.add(tmp);
                        else
                            in.lcTablesToExclude.add(tmp);
                    }
                    break;
                default:
                    // An unrecognised dash option is an error; any other word is taken as the
                    // output file, and the last such word wins.
                    if(argv[i].startsWith("-"))
                        throw new IllegalArgumentException();
                    in.outputFile = new File(argv[i]);
                    break;
            }
        }
        // The output file is the only required argument.
        if(in.outputFile==null)
            throw new IllegalArgumentException();
        return in;
    }

    private static void usage() {
        System.err.println("");
        CommandLineUtils.outputAndUnderscoreString(System.err, CLASSNAME+':');
        CommandLineUtils.breakAndOutputString(System.err,
            "Exports data from health and performance tables for a selected time period to a database-neutral binary file for later import via "+
            ImportPerfTables.class.getName()+
            ".  If no time period is specified, data will be exported for the last 15 days.  Note that "+
            "-start and -end options require times in java.sql.Timestamp format (yyyy-[m]m-[d]d hh:mm:ss[.f...]) or with the "+
            "space replaced by 'T'.");
        System.err.println("");
        CommandLineUtils.outputAndUnderscoreString(System.err, "USAGE:");
        CommandLineUtils.breakAndOutputString(System.err,
            "java "+CLASSNAME+
            " [-info] [-trace] [-maxAgeDays <maxAgeDays>] "+
            "[-minAgeDays <minAgeDays>] [-start <startOfTimePeriod>] [-end <endOfTimePeriod>] "+
            "[-i <commaDelimitedlistOfTablesToInclude>] [-x <commaDelimitedlistOfTablesToExclude>] <outputFile>");
    }

    /**
     * Holds the parsed options; if no start is given the window begins 15 days before the object
     * was created, and a null end leaves the window open at the top.
     */
    private static final class Inputs {
        private File outputFile;
        private Timestamp
            timeRangeStart = new Timestamp(
                System.currentTimeMillis() - TimeUnit.DAYS.toMillis(15)),
            timeRangeEnd;
        private final Set<String> lcTablesToInclude = MBeanUtilities.newHashSet(8, 0.75f);
        private final Set<String> lcTablesToExclude = MBeanUtilities.newHashSet(8, 0.75f);

        /**
         * Builds the case-correct names to export. An empty include set means every table; a
         * non-empty one limits the list to those tables; exclusion is applied last and wins over
         * inclusion.
         */
        Collection<String> getTablesToExport() {
            final ArrayList<String> result = new ArrayList<>();
            LC_TO_CASE_SENSITIVE_TABLE_MAP.forEach((String lcTableName, String tableName) -> {
                    if(!lcTablesToInclude.isEmpty()
                        && !lcTablesToInclude.contains(lcTableName))
                        return;
                    if(!lcTablesToExclude.contains(lcTableName))
                        result.add(tableName);
                });
            return result;
        }
    }

    /**
     * Replacement hook for text values: given the value and the table and column it came from, it
     * returns the string to write. Only values written with OBJECT_TYPE pass through it.
     */
    public static interface Redactor {
        public String redact(
            String text,
            String tableName,
            String columnName);
    }

    public static interface RedactorFactory {
        public Redactor newRedactor();
    }

    /**
     * Uses the first RedactorFactory found by ServiceLoader, or none, in which case text is
     * written unchanged.
     */
    private static RedactorFactory getRedactorFactory() {
        Iterator<RedactorFactory> it = ServiceLoader.load(RedactorFactory.class).iterator();
        return it.hasNext() ? it.next() : null;
    }

    /**
     * Opens its own connection and closes it when the export finishes or fails.
     */
    public static void exportTables(
        final File outputFile,
        final Collection<String> tableNames,
        final Timestamp timeRangeStart,
        final Timestamp timeRangeEnd)
        throws SQLException, IOException {
        try(Connection con = getConnection()) {
            exportTables(
                outputFile,
                tableNames,
                con,
                timeRangeStart,
                timeRangeEnd);
        }
    }

    private static Connection getConnection() throws SQLException, IOException {
        DBProperties dbProps = DBProperties.getDBProperties();
        // wt.perfDB.jdbcUrl overrides the URL of the default data source.
        String jdbcUrl = dbProps.getProperty("wt.perfDB.jdbcUrl");
        if(jdbcUrl==null)
            jdbcUrl = ((StandardDataSource)DataServiceFactory.getDefault().get(
                javax.sql.DataSource.class)).getURL();
        String user = dbProps.getProperty("wt.perfDB.user");
        String password = dbProps.getProperty("wt.perfDB.password");
        // DriverManager is used only when both user and password are configured; otherwise a
        // connection is taken from the default data source.
        return (user!=null && password!=null)
            ? DriverManager.getConnection(jdbcUrl, user, password)
            : ((StandardDataSource)DataServiceFactory.getDefault().get(
                javax.sql.DataSource.class)).getConnection();
    }

    /**
     * Builds file, buffer, gzip and object streams; try-with-resources closes them in reverse
     * order, which writes the gzip trailer before the file is closed.
     */
    public static void exportTables(
        final File outputFile,
        final Collection<String> tableNames,
        final Connection con,
        final Timestamp timeRangeStart,
        final Timestamp timeRangeEnd)
        throws SQLException, IOException {
        try(
            FileOutputStream fos = new FileOutputStream(outputFile);
            BufferedOutputStream bos = new BufferedOutputStream(fos, 16384);
            GZIPOutputStream gos = new GZIPOutputStream(bos, 32768);
            ObjectOutputStream oos = new ObjectOutputStream(gos);
        ) {
            exportTables(
                oos,
                tableNames,
                con,
                timeRangeStart,
                timeRangeEnd);
        }
    }

    /**
     * Uses a caller-supplied stream, which is left open; only the connection opened here is
     * closed.
     */
    public static void exportTables(
        final ObjectOutputStream oos,
        final Collection<String> tableNames,
        final Timestamp timeRangeStart,
        final Timestamp timeRangeEnd)
        throws SQLException, IOException {
        try(Connection con = getConnection()) {
            exportTables(
                oos,
                tableNames,
                con,
                timeRangeStart,
                timeRangeEnd);
        }
    }

    /**
     * Core export. The file layout is a fixed header, one block per table (name, column count,
     * column names, then rows each preceded by true, ended by false) and a final null object.
     */
    public static void exportTables(
        final ObjectOutputStream oos,
        final Collection<String> tableNames,
        final Connection con,
        final Timestamp timeRangeStart,
        final Timestamp timeRangeEnd)
        throws SQLException, IOException {

// Build time range filter

        final String timeRangeWhereClause;
        final Timestamp[] indexedColumnValues;
        // Bounds are inclusive, and every exported table is queried on LE_Timestamp. The values
        // are bound in the same order as the placeholders; with neither bound the whole table is
        // read.
        if(timeRangeStart!=null && timeRangeEnd!=null) {
            timeRangeWhereClause = "where LE_Timestamp >= ? and LE_Timestamp <= ?";
            indexedColumnValues = new Timestamp[] {timeRangeStart, timeRangeEnd};
        }
        else if(timeRangeStart!=null) {
            timeRangeWhereClause = "where LE_Timestamp >= ?";
            indexedColumnValues = new Timestamp[] {timeRangeStart};
        }
        else if(timeRangeEnd!=null) {
            timeRangeWhereClause = "where LE_Timestamp <= ?";
            indexedColumnValues = new Timestamp[] {timeRangeEnd};
        }
        else {
            timeRangeWhereClause = null;
            indexedColumnValues = null;
        }

        // One redactor instance serves every table in this export.
        RedactorFactory redactorFactory = getRedactorFactory();
        Redactor redactor = (redactorFactory!=null) ? redactorFactory.newRedactor() : null;

        // file header
        oos.writeInt(1);
        // Four ints and an empty string form the fixed header read back by the importer; the
        // values must match what the importer expects.
        oos.writeInt(0);
        oos.writeInt(0);
        oos.writeInt(1);
        oos.writeObject("");

        // Tables are written in the order the collection gives them; a table whose query fails is
        // skipped without writing anything.
        for(String tableName : tableNames)
            exportTable(oos, con, redactor, tableName, timeRangeWhereClause, indexedColumnValues);

        // A null where a table name would come marks the end of the table list.
        oos.writeObject(null);
    }

    private static void exportTable(
        final ObjectOutputStream oos,
        final Connection con,
        final Redactor redactor,
        final String tableName,
        final String timeRangeWhereClause,
        final Object... indexedColumnValues)
        throws SQLException, IOException {

if(logger.isInfoEnabled()) logger.info("Exporting "+tableName);

// Build query

        final StringBuilder buf = new StringBuilder("select * from ");
        // The table name is placed straight into the SQL text, so it must be a name of the table
        // and not user text.
        buf.append(tableName);
        if(timeRangeWhereClause!=null) {
            buf.append(' ').append(timeRangeWhereClause);
        }

// Execute query

        boolean wroteHeader = false;
        int rowCount = 0;
        // Placeholders are numbered from 1, matching the order of indexedColumnValues.
        try(PreparedStatement ps = con.prepareStatement(buf.toString());) {
            if(indexedColumnValues!=null)
                for(int i=0;i<indexedColumnValues.length;i++)
                    bind(ps, i+1, indexedColumnValues[i]);
            try(ResultSet rs = ps.executeQuery();) {
                final ResultSetMetaData md = rs.getMetaData();

                // The name is written only after the query and its metadata have succeeded;
                // wroteHeader tells the catch block whether the stream already holds part of this
                // table.
                oos.writeObject(tableName);
                wroteHeader = true;

                final int columnCount = md.getColumnCount();
                oos.writeInt(columnCount);
                final int[] columnTypes = new int[columnCount];
                final String[] columnNames = new String[columnCount];
                // JDBC columns are 1-based, while the arrays are 0-based; names are written in
                // column order, which is the order of the values in each row.
                for(int i=1;i<=columnCount;i++) {
                    columnTypes[i-1] = md.getColumnType(i);
                    columnNames[i-1] = md.getColumnName(i);
                    oos.writeObject(columnNames[i-1]);
                }

// Cache for commonly-occurring strings

                Map<String, String> cachedStrings = MBeanUtilities.newHashMap(128, 0.5f);

// Process query and write results

                while(rs.next()) {
                    // Each row starts with a true flag, so the reader loops until it reads false.
                    oos.writeBoolean(true); // more rows to process!
                    for(int i=1;i<=columnCount;i++) {
                        final Object value;
                        switch(columnTypes[i-1]) {
                            // All three time types are read as Timestamp with the GMT calendar and
                            // then written as milliseconds since the epoch.
                            case Types.TIME:
                            case Types.DATE:
                            case Types.TIMESTAMP:
                                value = rs.getTimestamp(i, dbStorageCalendar);
                                break;
                            case Types.CLOB:
                                value = rs.getString(i);
                                break;
                            default:
                                // Binary column types are turned into text by AsyncJDBCAppender;
                                // other values go through getValueObject so NUMBER-style decimals
                                // take the smallest fitting Java type.
                                if(AsyncJDBCAppender.isBlobType(columnTypes[i-1]))
                                    value = AsyncJDBCAppender.getStringFromBlob(rs, i);
                                else
                                    value = getValueObject( rs.getObject(i) );
                                break;
                        }
                        // Writes the tag and payload for one column; values are written in column
                        // order with no column names between them.
                        writeObject(oos, cachedStrings, value, redactor, tableName, columnNames[i-1]);
                    }
                    rowCount++;
                    // Every 500 rows the stream's back-reference table is reset and the string
                    // cache cleared together, since after a reset a cached instance would be
                    // written in full anyway and both would otherwise grow for the whole table.
                    if(rowCount % 500 == 0) { // prevent memory leak - write out and flush map
                        oos.reset();
                        cachedStrings.clear();
                        // 2500 is a multiple of 500, so this check only runs inside the reset
                        // branch.
                        if(rowCount % 2500 == 0 && logger.isTraceEnabled())
                            logger.trace(Integer.toString(rowCount)+" rows exported....");
                    }
                }
                oos.writeBoolean(false); // no more rows remain
            }
        }
        catch(final java.sql.SQLException e) {
            // If the query or its metadata fails, nothing has been written for this table yet, so
            // the file stays readable and the table is skipped. An error after the name was
            // written is rethrown, since that table's data cannot be terminated cleanly.
            if(!wroteHeader)
                logger.error("SQL error when attempting to query table "+tableName+"; skipping table...", e);
            // A datastore that aborts the transaction on an error (PostgreSQL) reads no later table
            // until it is rolled back.
            if(!con.getAutoCommit())
                con.rollback();
            if(wroteHeader)
                throw e;
            return;
        }

// Done...

        oos.reset();
// Row count logged after a final reset, so no back-reference from this table carries into the next
// one.
if(logger.isInfoEnabled()) logger.info("Exported "+rowCount+" rows");
    }


    /**
     * Chooses the typed setter by runtime class; time values use the GMT calendar to match how
     * they are read back. Timestamp is tested before java.sql.Date because both extend
     * java.util.Date but neither extends the other.
     */
    private static void bind(
        final PreparedStatement ps,
        final int parameterIndex,
        final Object value)
        throws SQLException {

        if(value instanceof Timestamp)
            ps.setTimestamp(parameterIndex, (Timestamp)value, dbStorageCalendar);
        else if(value instanceof Long)
            ps.setLong(parameterIndex, (Long)value);
        else if(value instanceof Integer)
            ps.setInt(parameterIndex, (Integer)value);
        else if(value instanceof Date)
            ps.setDate(parameterIndex, (Date)value, dbStorageCalendar);
        else if(value instanceof Time)
            ps.setTime(parameterIndex, (Time)value, dbStorageCalendar);
        else if(value instanceof Double)
            ps.setDouble(parameterIndex, (Double)value);
        else if(value instanceof Boolean)
            ps.setBoolean(parameterIndex, (Boolean)value);
        else
            ps.setObject(parameterIndex, value);
    }


    /**
     * Narrows a BigDecimal to the smallest exact type. 12.5 has a fraction and becomes the double
     * 12.5; 300 fits a long, int and short but (byte)300 is 44, so a Short 300 is returned; 2.0
     * becomes the byte 2; a whole number beyond the long range stays a BigDecimal.
     */
    private static Object getValueObject(final Object rawValue) {
        if(!(rawValue instanceof BigDecimal))
            return rawValue;

        final BigDecimal bigDecimal = (BigDecimal)rawValue;
        try {
            bigDecimal.toBigIntegerExact();
        }
        catch(ArithmeticException e) {
            return bigDecimal.doubleValue(); // Now a big DOUBLE!
        }

        // Now a big INTEGER!
        final long longValue;
        try {
            longValue = bigDecimal.longValueExact();
        }
        catch(ArithmeticException e) {
            return bigDecimal; // Unable to be simplified; *NOT* a big LONG!
        }

        // Each narrowing cast is compared with the wider value; a mismatch means the wider type is
        // the smallest that holds it exactly.
        final int intValue = (int)longValue;
        if(longValue != intValue)
            return longValue;

        final short shortValue = (short)intValue;
        if(intValue != shortValue)
            return intValue;

        final byte byteValue = (byte)shortValue;
        if(shortValue != byteValue)
            return shortValue;
        return byteValue;
    }


    /**
     * Writes one value as a tag byte and its payload: fixed-size primitives for numbers and
     * booleans, milliseconds for any java.util.Date, and a possibly redacted string for everything
     * else.
     */
    private static void writeObject(
        final ObjectOutputStream oos,
        final Map<String, String> cachedStrings,
        final Object value,
        final Redactor redactor,
        final String tableName,
        final String columnName)
        throws IOException {

        if(value==null)
            oos.writeByte(NULL_TYPE);
        else if(value instanceof Number) {
            if(value instanceof Byte) {
                oos.writeByte(BYTE_TYPE);
                oos.writeByte((Byte)value);
            }
            else if(value instanceof Short) {
                oos.writeByte(SHORT_TYPE);
                oos.writeShort((Short)value);
            }
            else if(value instanceof Integer) {
                oos.writeByte(INTEGER_TYPE);
                oos.writeInt((Integer)value);
            }
            else if(value instanceof Long) {
                oos.writeByte(LONG_TYPE);
                oos.writeLong((Long)value);
            }
            else if(value instanceof Double) {
                oos.writeByte(DOUBLE_TYPE);
                oos.writeDouble((Double)value);
            }
            else if(value instanceof Float) {
                oos.writeByte(FLOAT_TYPE);
                oos.writeFloat((Float)value);
            }
            else if(value instanceof BigDecimal) {
                oos.writeByte(BIG_DECIMAL_TYPE);
                oos.writeObject(value);
            }
        }
        else if(value instanceof java.util.Date) {
            oos.writeByte(TIMESTAMP_AS_LONG_TYPE);
            // Only millisecond precision is kept; Timestamp nanoseconds below a millisecond are
            // not written.
            oos.writeLong(((java.util.Date)value).getTime());
        }
        else if(value instanceof Boolean) {
            oos.writeByte(BOOLEAN_TYPE);
            oos.writeBoolean((Boolean)value);
        }
        else {
            oos.writeByte(OBJECT_TYPE);
            // Any other type is written as its toString text, after redaction if a redactor
            // exists.
            String str = value.toString();
            if(redactor!=null)
                str = redactor.redact(str, tableName, columnName);
            // Equal strings are replaced by the first instance seen, so ObjectOutputStream writes
            // a back-reference instead of a new copy; the map is cleared at each reset in
            // exportTable.
            String key = cachedStrings.get(str);
            if(key!=null) {
                oos.writeObject(key);
            }
            else {
                cachedStrings.put(str, str);
                oos.writeObject(str);
            }
        }
    }

}
