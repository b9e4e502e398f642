package wt.util.jmx;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.GZIPInputStream;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

import wt.log4j.LogR;

/**
 * Parses a performance table export accepting custom event handlers. See 
 * {@link #parseExport(File, PerfTableExportParser.ParseEventHandler)}.
 */
public final class PerfTableExportParser {
  
  private static final String CLASSNAME = PerfTableExportParser.class.getName();
  private static final Logger logger = LogR.getLogger(CLASSNAME);

  /** Packages whose classes may appear in an export stream. */
  private static final Set<String> EXPORT_CLASS_PACKAGES = new HashSet<>(Arrays.asList(
      "java.lang", "java.math", "java.sql", "java.util", "java.time"));

  /**
   * Creates an object stream for reading an export, resolving only classes of the export's value packages.
   * @param in decompressed export stream
   * @return object stream reading from {@code in}
   * @exception IOException if the stream header cannot be read
   */
  private static ObjectInputStream newExportObjectInputStream(final InputStream in) throws IOException {
    // The filter works on class names before any class is loaded, so data from another package
    // never gets instantiated.
    return new ObjectInputStream(in) {
      @Override
      protected Class<?> resolveClass(final ObjectStreamClass desc) throws IOException, ClassNotFoundException {
        String name = desc.getName();
        int dims = 0;
        // Counts leading brackets; for example, "[[Ljava.lang.String;" has two dimensions.
        while (dims < name.length() && name.charAt(dims) == '[') {
          dims++;
        }
        if (dims > 0) {
          // A name with only brackets, or one not followed by 'L', is an array of primitives and
          // needs no package check.
          if (dims >= name.length() || name.charAt(dims) != 'L') {
            return super.resolveClass(desc); // primitive array
          }
          // Removes the 'L' and the trailing ';', so "[[Ljava.lang.String;" is checked as
          // "java.lang.String".
          name = name.substring(dims + 1, name.length() - 1);
        }
        final int dot = name.lastIndexOf('.');
        // A class in the default package gets the empty package name, which is not in the allowed
        // set.
        final String pkg = dot < 0 ? "" : name.substring(0, dot);
        if (!EXPORT_CLASS_PACKAGES.contains(pkg)) {
          throw new InvalidClassException(desc.getName(), "Unsupported class in export stream");
        }
        return super.resolveClass(desc);
      }

      @Override
      protected Class<?> resolveProxyClass(final String[] interfaces) throws IOException, ClassNotFoundException {
        // Proxy classes can implement any interface, so the stream rejects all of them outright.
        throw new InvalidClassException("Unsupported proxy class in export stream");
      }
    };
  }

  /**
   * Parse a performance table export. The file is expected to be a GZIP-compressed
   * serialization of version info, table metadata and rows.
   * @param file export file to parse
   * @param eventHandler event handler that will be notified for parsed data
   * @see #parseExport(InputStream, wt.util.jmx.PerfTableExportParser.ParseEventHandler)
   */
  public static void parseExport(final File file, ParseEventHandler eventHandler) throws IOException, ClassNotFoundException {
    // The file is closed when parsing ends, whether it succeeds or throws.
    try (FileInputStream in = new FileInputStream(file); ) {
      parseExport(in, eventHandler);
    }
  }
  
  /**
   * Parse a performance table export. The stream is expected to be a GZIP-compressed
   * serialization of version info, table metadata and rows, unless it already is an ObjectInputStream or a
   * GZIPInputStream.
   * 
   * @param in export stream to parse.
   * @param eventHandler event handler that will be notified for parsed data
   * @see ParseEventHandler
   */
  public static void parseExport(InputStream in, ParseEventHandler eventHandler) throws IOException, ClassNotFoundException {
    // An ObjectInputStream passed in is read as is, without the class filter; it is not closed
    // here and stays with the caller.
    if (in instanceof ObjectInputStream) {
      parseExport((ObjectInputStream)in, eventHandler);
    } else if (in instanceof GZIPInputStream) {
      // A GZIPInputStream is taken as already decompressed and is only wrapped with the filtering
      // object stream.
      try (ObjectInputStream oin = newExportObjectInputStream(in)) {
        parseExport(oin, eventHandler);
      }
    } else if ((in instanceof BufferedInputStream) || (in instanceof ByteArrayInputStream)) {
      // no buffering required.
      try (GZIPInputStream gzin = new GZIPInputStream(in, 8192)) {
        try (ObjectInputStream oin = newExportObjectInputStream(gzin)) {
          parseExport(oin, eventHandler);
        }
      }
    } else {
      // Other streams get an 8 KB buffer so that GZIP's small reads do not hit the underlying
      // source one at a time.
      try (BufferedInputStream bin = new BufferedInputStream(in, 8192)) {
        try (GZIPInputStream gzin = new GZIPInputStream(bin, 8192)) {
          try (ObjectInputStream oin = newExportObjectInputStream(gzin)) {
            parseExport(oin, eventHandler);
          }
        }
      }
    }
  }

  /**
   * Parse a performance table export from a decompressed object stream of version info,
   * table metadata and rows.
   * @param oin raw export file stream to parse
   * @param eventHandler event handler that will be notified for parsed data
   * @see ParseEventHandler
   */
  public static void parseExport(final ObjectInputStream oin, final ParseEventHandler eventHandler) throws IOException, ClassNotFoundException {
    // The error handler sees every failure, including handler exceptions, before it is rethrown
    // unchanged.
    try {
      eventHandler.parseBegin();
      
      // read version
      readVersionInfo(oin, eventHandler);
      
      // read table metadata and rows- loop until null
      String tableName;
      // A null table name marks the end of the export; any other object here causes a
      // ClassCastException.
      while ((tableName = (String)oin.readObject()) != null) {
        eventHandler.beginTable(tableName);
        
        if (logger.isInfoEnabled()) {
          logger.info("Reading data for table: " + tableName);
        }
        
        readTable(oin, eventHandler);
        eventHandler.endTable();
      }
      eventHandler.parseComplete();
    } catch (final Throwable t) {
      eventHandler.parseError(t);
      // Rethrowing a Throwable works because the try body only throws the declared checked
      // exceptions.
      throw t;
    }
  }

  /**
   * @param oin ObjectInputStream to read from
   * @param eventHandler ParseEventHandler to send parsed data to
   * @exception IOException if an I/O exception occurs读取异常
   * @exception ClassNotFoundException if reading or converting to a table row cell value fails读取类异常
   */
  private static void readVersionInfo(final ObjectInputStream oin, final ParseEventHandler eventHandler) throws IOException, ClassNotFoundException {
    // The version is always exactly four ints followed by a suffix string object.
    final int[] version = new int[4];
    for (int i = 0; i < version.length; i++) {
      version[i] = oin.readInt();
    }
    final String suff = (String)oin.readObject();
    if (logger.isInfoEnabled()) {
      logger.info("Data format version: " + version[0] + '.' + version[1] + '.' + version[2] + '.' + version[3] + suff);
    }
    eventHandler.versionInfo(version, suff);
  }
  
  /**
   * @param oin ObjectInputStream to read from
   * @param eventHandler ParseEventHandler to send parsed data to
   * @exception IOException if an I/O exception occurs
   * @exception ClassNotFoundException if reading or converting to a table row cell value fails
   */
  private static void readTable(final ObjectInputStream oin, final ParseEventHandler eventHandler) throws IOException, ClassNotFoundException {
    // Table metadata
    final int cols = oin.readInt();
    // A negative column count from the stream throws NegativeArraySizeException at this point.
    final String[] colNames = new String[cols];
    for (int i = 0; i < cols; i++) {
      // Names are lower-cased, so handlers see case-insensitive column names; a null name throws
      // here.
      colNames[i] = ((String)oin.readObject()).toLowerCase();
    }
    eventHandler.tableColumnNames(colNames);
    
    // Begin row
    readTableRows(oin, eventHandler, cols);
  }

  /**
   * @param oin ObjectInputStream to read from
   * @param eventHandler ParseEventHandler to send parsed data to
   * @param cols number of table columns
   * @exception IOException if an I/O exception occurs
   * @exception ClassNotFoundException if reading or converting to a table row cell value fails
   */
  private static void readTableRows(final ObjectInputStream oin, final ParseEventHandler eventHandler, final int cols) throws IOException, ClassNotFoundException {
    int rows = 0;
    // Each row is preceded by a true flag, and a false flag ends the table.
    while (oin.readBoolean()) {
      readTableRow(oin, eventHandler, cols);
      rows++;
      
      // Progress is logged every 2500 rows, and only at trace level.
      if (rows % 2500 == 0 && logger.isTraceEnabled()) { // give some feedback to show we haven't hanged
        logger.trace(Integer.toString(rows) + " rows read...");
      }
    }
    if (logger.isInfoEnabled()) {
      logger.info("Read " + rows + " rows");
    }
  }

  /**
   * @param oin ObjectInputStream to read from
   * @param eventHandler ParseEventHandler to send parsed data to
   * @param cols number of table columns
   * @exception IOException if an I/O exception occurs
   * @exception ClassNotFoundException if reading or converting to a table row cell value fails
   */
  private static void readTableRow(final ObjectInputStream oin, final ParseEventHandler eventHandler, final int cols) throws IOException, ClassNotFoundException {
    eventHandler.beginRow();
    // Every row holds exactly cols cells, so a mismatch shifts all of the data that follows it.
    for (int j = 0; j < cols; j++) {
      readTableCell(oin, eventHandler);
    }
    eventHandler.endRow();
  }

  /**
   * @param oin ObjectInputStream to read from
   * @param eventHandler ParseEventHandler to send parsed data to
   * @exception IOException if an I/O exception occurs
   * @exception ClassNotFoundException if reading or converting to a table row cell value fails
   */
  private static void readTableCell(final ObjectInputStream oin, final ParseEventHandler eventHandler) throws IOException, ClassNotFoundException {
    // type tag byte followed by the cell value
    final byte argType = oin.readByte();
    final Object argVal;
    // Tags 0 to 9 and 127 are accepted; 0 is a null cell and any other value aborts the parse.
    switch (argType) {
    case 0:
      argVal = null;
      break;
    case 1:
      argVal = Byte.valueOf(oin.readByte());
      break;
    case 2:
      argVal = Short.valueOf(oin.readShort());
      break;
    case 3:
      argVal = Integer.valueOf(oin.readInt());
      break;
    case 4:
      argVal = Long.valueOf(oin.readLong());
      break;
    case 5:
      argVal = Float.valueOf(oin.readFloat());
      break;
    case 6:
      argVal = Double.valueOf(oin.readDouble());
      break;
    case 7:
      argVal = Boolean.valueOf(oin.readBoolean());
      break;
    case 8:
      // The long is taken as epoch milliseconds for the timestamp.
      argVal = new java.sql.Timestamp(oin.readLong());
      break;
    case 9:
      // A value of another allowed class read here fails with a ClassCastException.
      argVal = (java.math.BigDecimal)oin.readObject();
      break;
    case 127:
      // Any allowed object is turned into its string form; a null value throws
      // NullPointerException here.
      argVal = oin.readObject().toString();
      break;
    default:
      // if there was no matching case, throw an exception
      throw new IllegalArgumentException("Unsupported data type: " + argType);
    }
    eventHandler.rowValue(argVal);
  }

  public static void main(final String[] args) throws IOException, ClassNotFoundException {
    int argc = 0;
    logger.setLevel(Level.INFO);
    // An option is only looked for when at least two arguments are given; a single argument is
    // always the file.
    if (args.length > 1) {
      // A leading dash is skipped as an option even when it is not "-trace".
      if (args[0].startsWith("-")) {
        ++argc;
      }
      //设置日志的级别
      if ("-trace".equals(args[0])) {
        logger.setLevel(Level.TRACE);
      }
    }
    parseExport(new File(args[argc]), new LoggingParseEventHandler());
  }

  /**
   * Logging event handler
   * @see PerfTableExportParser
   * @see ParseEventHandler
   */
  private static final class LoggingParseEventHandler implements ParseEventHandler {

    /** Logger wrapper used for output. */
    private final Logger logger;

    LoggingParseEventHandler() {
      // The '$' is replaced so the nested class logs under a dotted name, the same form as a
      // package path.
      this.logger = Logger.getLogger(getClass().getName().replace('$', '.'));
    }

    @Override
    public void parseBegin() {
      logger.info("parseBegin()");
    }

    @Override
    public void versionInfo(final int[] version, final String suffix) {
      if (logger.isTraceEnabled()) {
        logger.trace("versionInfo(" + java.util.Arrays.toString(version) + ',' + suffix + ')');
      }
    }

    @Override
    public void beginTable(final String tableName) {
      if (logger.isInfoEnabled()) {
        logger.info("beginTable(" + tableName + ')');
      }
    }

    @Override
    public void endTable() {
      logger.info("endTable()");
    }

    @Override
    public void tableColumnNames(final String[] colNames) {
      if (logger.isInfoEnabled()) {
        logger.info("tableColumnNames(" + java.util.Arrays.toString(colNames) + ')');
      }
    }

    @Override
    public void beginRow() {
      logger.trace("beginRow()");
    }

    @Override
    public void endRow() {
      logger.trace("endRow()");
    }

    @Override
    public void rowValue(final Object argVal) {
      if (logger.isTraceEnabled()) {
        logger.trace("rowValue(" + argVal + ')');
      }
    }

    @Override
    public void parseComplete() {
      logger.info("parseComplete()");
    }

    @Override
    public void parseError(final Throwable t) {
      logger.error("parseError(" + t + ')', t);
      
    }
  }

  /**
   * Event-based parsing interface for a version and table metadata and rows with name-value pairs for each row.
   * Implementations of this interface are called by {@link PerfTableExportParser#parseExport(File, ParseEventHandler)}
   * and {@link PerfTableExportParser#parseExport(ObjectInputStream, ParseEventHandler)}.
   * @see PerfTableExportParser
   */
  public interface ParseEventHandler {

    /**
     * Called before starting a parse for a file或者流
     */
    void parseBegin();
    
    /**
     * Called at beginning of parse with export's format version
     * 
     * @param version major, minor, release, iteration version numbers
     * @param release version suffix
     */
    void versionInfo(int[] version, String release);

    /**
     * Called at beginning of a table
     * @param tableName name of a table.
     */
    void beginTable(String tableName);

    /**
     * Called at end of a table
     */
    void endTable();

    /**
     * Called with every table column name.
     * @param colNames names of table columns
     */
    void tableColumnNames(String[] colNames);
    
    /**
     * Called before parsing values of a row
     */
    void beginRow();
    
    /** 
     * Called after parsing values of a row
     */
    void endRow();
    
    /**
     * Called with every table's row cell value
     *  @param argVal table metadata or row cell value
     */
    void rowValue(Object argVal);

    /** 
     * Called after parsing is complete
     */
    void parseComplete();
    
    /**
     * Called if an error occurs during parsing
     * @param t error, i.e. exception encountered while parsing
     */
    void parseError(Throwable t);
  }
}
