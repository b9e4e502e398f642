/*
 * Reads a gzip-compressed Java object stream of table dumps and inserts its rows into matching
 * database tables over JDBC. main turns command-line flags into an Inputs holder, opens either a
 * DriverManager connection or the default data source, and hands everything to importData. The
 * stream holds four version ints and a suffix string, then for each table its name, column count,
 * column names and flag-prefixed rows, and a null table name ends it. Database column metadata
 * maps each input column position to a bind index in a generated insert, and excluded or
 * unrecognized tables are still read so the stream stays aligned. TransactionType picks one
 * transaction, a commit per batch, or autocommit, and the rollback flag swaps each commit for a
 * rollback.
 */
package wt.util.jmx;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;

import javax.sql.DataSource;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

import wt.dataservice.DataServiceFactory;
import wt.jmx.core.MBeanUtilities;
import wt.log4j.LogR;
import wt.log4j.jmx.AsyncJDBCAppender;
import wt.pds.StandardDataSource;
import wt.util.WTContext;

/**
 * Imports data produced by {@link ExportPerfTables} into health and performance
 * tables. If DB connection parameters are not specified the Windchill DB will be
 * used. Note that input file is assumed to be a gzipped file, which is what is
 * produced by {@link ExportPerfTables}, irrespective of the filename's
 * extension. See {@link ExportPerfTables} for more information.
 */
public final class ImportPerfTables
{

	/**
	 * Used both as the logger name and as the class name shown in the usage text.
	 */
	private static final String CLASSNAME = ImportPerfTables.class.getName();

	private static final Logger logger = LogR.getLogger(CLASSNAME);

	/**
	 * Arguments are parsed before any connection is opened; any parse failure, including a flag
	 * missing its value (ArrayIndexOutOfBoundsException), a bad number or a bad timestamp, prints
	 * usage and exits with -1.
	 */
	public static void main(String[] args)
			throws SQLException, IOException, ClassNotFoundException
	{
		WTContext.init(args, true);

		Inputs inputs;
		try
		{
			inputs = parseArgs(args);
		} catch (Exception e)
		{
			usage();
			System.exit(-1);
			// System.exit does not return, but the compiler cannot know that, so this return keeps
			// inputs definitely assigned below.
			return;
		}

		logger.info("Import started with args: " + Arrays.toString(args));

		try (Connection conn = getConnection(inputs))
		{
			// Autocommit is on only for NONE; SINGLE and SMALL_TRXS depend on the explicit commit
			// or rollback calls in importData and executeBatch.
			conn.setAutoCommit(inputs.trxType == TransactionType.NONE);
			importData(inputs.inputFile, conn, inputs.rollbackTrx,
					inputs.trxType, inputs.lcTablesToInclude,
					inputs.lcTablesToExclude, inputs.timeRangeStart,
					inputs.timeRangeEnd);
		}

		logger.info("Import finished.");
	}

	/**
	 * Flags that take a value consume the following element through ++i, so the loop skips it. Any
	 * argument not starting with "-" becomes the input file, with a later one replacing an earlier
	 * one. Throws IllegalArgumentException for an unknown flag, an unknown table name or a missing
	 * input file.
	 */
	private static Inputs parseArgs(String[] args)
	{
		Inputs inputs = new Inputs();

		int numArgs = args.length;
		for (int i = 0; i < numArgs; ++i)
		{
			String arg = args[i];

			switch (arg)
			{
				case ("-jdbcUrl"):
				{
					inputs.jdbcUrl = args[++i];
					break;
				}

				case ("-user"):
				{
					inputs.user = args[++i];
					break;
				}

				case ("-password"):
				{
					inputs.password = args[++i];
					break;
				}

				case ("-info"):
				{
					// Changes only this class's logger level; the later of -info and -trace wins.
					logger.setLevel(Level.INFO);
					break;
				}

				case ("-trace"):
				{
					logger.setLevel(Level.TRACE);
					break;
				}

				case ("-rollbackTrx"):
				{
					inputs.rollbackTrx = true;
					break;
				}

				case ("-smallTrxs"):
				{
					// -smallTrxs and -noTrx both set trxType, so whichever appears last takes
					// effect.
					inputs.trxType = TransactionType.SMALL_TRXS;
					break;
				}

				case ("-noTrx"):
				{
					inputs.trxType = TransactionType.NONE;
					break;
				}

				case ("-i"):
				case ("-x"):
				{
					boolean isIncludeArg = "-i".equals(arg);
					// Each name is lower-cased and must be a key of
					// LC_TO_CASE_SENSITIVE_TABLE_MAP, otherwise the whole parse fails; repeated -i
					// or -x flags add to the same sets.
					String[] tables = args[++i].split(",");
					for (int j = 0; j < tables.length; ++j)
					{
						String t = tables[j].toLowerCase();
						if (ExportPerfTables.LC_TO_CASE_SENSITIVE_TABLE_MAP
								.containsKey(t))
						{
							if (isIncludeArg)
							{
								inputs.lcTablesToInclude.add(t);
							} else
							{
								inputs.lcTablesToExclude.add(t);
							}
						} else
						{
							throw new IllegalArgumentException();
						}
					}
					break;
				}

				case ("-maxAgeDays"):
				{
					// Sets the lower time bound relative to now: 7 gives now minus 604,800,000 ms.
					// This and -start both write timeRangeStart, so the last one given wins.
					long millis = TimeUnit.DAYS
							.toMillis(Long.parseLong(args[++i]));
					inputs.timeRangeStart = new Timestamp(
							System.currentTimeMillis() - millis);
					break;
				}

				case ("-minAgeDays"):
				{
					long millis = TimeUnit.DAYS
							.toMillis(Long.parseLong(args[++i]));
					// Sets the upper time bound the same way, so rows newer than now minus the
					// given days are skipped; it shares timeRangeEnd with -end.
					inputs.timeRangeEnd = new Timestamp(
							System.currentTimeMillis() - millis);
					break;
				}

				case ("-start"):
				{
					// Replacing 'T' with a space lets a yyyy-mm-ddThh:mm:ss value parse with
					// Timestamp.valueOf, which expects yyyy-mm-dd hh:mm:ss.
					inputs.timeRangeStart = Timestamp
							.valueOf(args[++i].replace('T', ' '));
					break;
				}

				case ("-end"):
				{
					inputs.timeRangeEnd = Timestamp
							.valueOf(args[++i].replace('T', ' '));
					break;
				}

				default:
				{
					if (args[i].startsWith("-"))
					{
						throw new IllegalArgumentException();
					} else
					{
						inputs.inputFile = new File(args[i]);
					}
				}
			}
		}

		// The input file is the only required argument.
		if (inputs.inputFile == null)
		{
			throw new IllegalArgumentException();
		}

		return inputs;
	}

	private static void usage()
	{
		System.err.println("");
		CommandLineUtils.outputAndUnderscoreString(System.err,
				CLASSNAME + ':');
		CommandLineUtils.breakAndOutputString(System.err,
				"Imports data produced by " + ExportPerfTables.class.getName()
						+ ' '
						+ "into health and performance tables.  If DB connection parameters are not specified the Windchill DB will be used.  "
						+ "Note that input file is assumed to be a gzipped file, which is what is produced by "
						+ ExportPerfTables.class.getName()
						+ ", irrespective of the filename's extension.  See "
						+ ExportPerfTables.class.getName()
						+ " for more information.");
		System.err.println("");
		CommandLineUtils.outputAndUnderscoreString(System.err,
				"USAGE:");
		CommandLineUtils.breakAndOutputString(System.err,
				"java " + CLASSNAME
						+ " [-info] [-trace] [-jdbcUrl <jdbcUrl> "
						+ "-user <user> -password <password>] [-rollbackTrx] [-smallTrxs] [-noTrx] [-i <commaDelimitedlistOfTablesToInclude>] "
						+ "[-x <commaDelimitedlistOfTablesToExclude>] [-maxAgeDays <maxAgeDays>] [-minAgeDays <minAgeDays>]"
						+ "[-start <startOfTimePeriod>] [-end <endOfTimePeriod>] <inputFile>");
	}

	/**
	 * SINGLE keeps the whole file in one transaction committed at the end, SMALL_TRXS commits
	 * after each executed batch, and NONE runs in autocommit.
	 */
	public enum TransactionType
	{
		SINGLE, SMALL_TRXS, NONE;
	}

	/**
	 * Parsed options. Defaults are a single transaction, empty table sets and null time bounds,
	 * and a null bound means no limit on that side.
	 */
	private static final class Inputs
	{
		private File inputFile;

		private String jdbcUrl, user, password;

		private boolean rollbackTrx;

		private TransactionType trxType = TransactionType.SINGLE;

		private final Set<String> lcTablesToInclude = MBeanUtilities
				.newHashSet(8, 0.75f);

		private final Set<String> lcTablesToExclude = MBeanUtilities
				.newHashSet(8, 0.75f);

		private Timestamp timeRangeStart, timeRangeEnd;
	}

	/**
	 * All three of jdbcUrl, user and password must be given to use DriverManager; if any one is
	 * missing, the default data source is used and the others are ignored.
	 */
	private static Connection getConnection(Inputs inputs)
			throws SQLException, IOException
	{
		if ((inputs.jdbcUrl != null) && (inputs.user != null)
				&& (inputs.password != null))
		{
			return DriverManager.getConnection(inputs.jdbcUrl, inputs.user,
					inputs.password);
		} else
		{
			StandardDataSource dataSource = (StandardDataSource) DataServiceFactory
					.getDefault().get(DataSource.class);
			return dataSource.getConnection();
		}
	}

	/**
	 * The file is always read as gzip, whatever its extension, so a non-gzip file makes the
	 * GZIPInputStream constructor throw a ZipException. The four streams are closed in reverse
	 * order when the import ends or fails.
	 */
	public static void importData(File inputFile, Connection conn,
			boolean rollback, TransactionType trxType,
			Set<String> lcTablesToInclude, Set<String> lcTablesToExclude,
			Timestamp timeRangeStart, Timestamp timeRangeEnd)
			throws SQLException, IOException, ClassNotFoundException
	{
		try (FileInputStream fis = new FileInputStream(inputFile);
				BufferedInputStream bis = new BufferedInputStream(fis, 8192);
				GZIPInputStream zis = new GZIPInputStream(bis, 8192);
				ObjectInputStream ois = new ObjectInputStream(zis);)
		{
			importData(ois, conn, rollback, trxType, lcTablesToInclude,
					lcTablesToExclude, timeRangeStart, timeRangeEnd);
		}
	}

	/**
	 * Reads the stream header, then processes tables until the null end marker, and finishes with
	 * the final commit or rollback unless autocommit is in use.
	 */
	public static void importData(ObjectInputStream in, Connection conn,
			boolean rollback, TransactionType trxType,
			Set<String> lcTablesToInclude, Set<String> lcTablesToExclude,
			Timestamp timeRangeStart, Timestamp timeRangeEnd)
			throws SQLException, IOException, ClassNotFoundException
	{
		// The version numbers and suffix are only logged, never checked against anything.
		int[] vers = new int[4];
		for (int i = 0; i < vers.length; ++i)
		{
			vers[i] = in.readInt();
		}

		String suff = (String) in.readObject();

		if (logger.isInfoEnabled())
		{
			StringBuilder dataFormatVersion = new StringBuilder(
					"Data format version: ").append(vers[0]);
			for (int i = 1; i < vers.length; ++i)
			{
				dataFormatVersion.append('.');
				dataFormatVersion.append(vers[i]);
			}
			dataFormatVersion.append(suff);
			logger.info(dataFormatVersion.toString());
		}

		// For each table (a null table name marks the end of the data)...
		for (String tableName = (String) in.readObject(); tableName != null; tableName = (String) in
				.readObject())
		{
			// Apply table include and exclude criteria...
			boolean importTable = true;
			// The include filter applies only when the set is non-empty, so an empty set imports
			// every table.
			if ((lcTablesToInclude != null) && !lcTablesToInclude.isEmpty())
			{
				String lcTableName = tableName.toLowerCase();
				if (!lcTablesToInclude.contains(lcTableName))
				{
					importTable = false;
				}
			}
			// The exclude test runs after the include test, so a table named in both sets is
			// excluded.
			if (importTable && (lcTablesToExclude != null))
			{
				String lcTableName = tableName.toLowerCase();
				if (lcTablesToExclude.contains(lcTableName))
				{
					importTable = false;
				}
			}

			// Called for excluded tables too, because their columns and rows must still be
			// consumed to leave the stream at the next table name.
			importData(in, conn, rollback, trxType, tableName, importTable,
					timeRangeStart, timeRangeEnd);
		}

		if (trxType != TransactionType.NONE)
		{
			if (rollback)
			{
				conn.rollback();
			} else
			{
				conn.commit();
				// Under SMALL_TRXS each batch has already been committed, so this closing message
				// is logged only at TRACE.
				logger.log(
						trxType == TransactionType.SINGLE ? Level.INFO
								: Level.TRACE,
						"Transaction commited.");
			}
		}
	}

	/**
	 * Reads one table's column header, resolves its database columns when it is imported, then
	 * reads its rows. The first column named le_timestamp, in any case, becomes the timestamp
	 * column used for time filtering.
	 */
	private static void importData(ObjectInputStream in, Connection conn,
			boolean rollback, TransactionType trxType, String tableName,
			boolean importTable, Timestamp timeRangeStart,
			Timestamp timeRangeEnd)
			throws SQLException, IOException, ClassNotFoundException
	{
		//--- PHASE 1: READ THE COLUMN LIST FOR THIS TABLE IN THE INPUT STREAM

		if (logger.isInfoEnabled())
		{
			logger.info("Reading data for table: " + tableName);
		}

		// Read number of columns in this table...
		int columnCount = in.readInt();

		// The name-to-position map is built only for imported tables, since only they need
		// database matching.
		Map<String, Integer> lcColumnsInInputList;
		if (importTable)
		{
			lcColumnsInInputList = MBeanUtilities.newHashMap(columnCount,
					0.75f);
		} else
		{
			lcColumnsInInputList = null;
		}

		// For each column: read the column's name...
		int timestampColumnIndex = -1;
		for (int i = 0; i < columnCount; ++i)
		{
			String columnName = ((String) in.readObject()).toLowerCase();
			if ((timestampColumnIndex == -1)
					&& columnName.equals("le_timestamp"))
			{
				timestampColumnIndex = i;
			}

			if (lcColumnsInInputList != null)
			{
				lcColumnsInInputList.put(columnName, i);
			}
		}

		// Indexed by input column position. Entries stay null for input columns with no database
		// column, and for every column of an excluded or unrecognized table; null entries are read
		// but never bound.
		ColumnMetaData[] metaData = new ColumnMetaData[columnCount];
		String caseSensitiveTableName;
		if (importTable)
		{
			//--- PHASE 2: READ THE METADATA FOR THIS TABLE IN THE DATABASE

			String lcTableName = tableName.toLowerCase();
			caseSensitiveTableName = ExportPerfTables.LC_TO_CASE_SENSITIVE_TABLE_MAP
					.get(lcTableName);
			// An unrecognized table keeps a null name, so no insert is prepared and its rows are
			// only read.
			if (caseSensitiveTableName == null)
			{
				logger.warn("Table not recognized");
			} else
			{
				// Get the database's metadata; mixed-case stores keep the
				// case-sensitive name as-is...
				DatabaseMetaData dbMetaData = conn.getMetaData();
				// Adjusts the name to the database's identifier case so the metadata lookup
				// matches: upper-case stores get the upper-cased name and lower-case stores the
				// lower-case one.
				if (dbMetaData.storesUpperCaseIdentifiers())
				{
					caseSensitiveTableName = caseSensitiveTableName
							.toUpperCase();
				} else if (dbMetaData.storesLowerCaseIdentifiers())
				{
					caseSensitiveTableName = lcTableName;
				}

				// Lists every column of the table in the connection's current catalog and schema.
				try (ResultSet columns = dbMetaData.getColumns(
						conn.getCatalog(), conn.getSchema(),
						caseSensitiveTableName, "%"))
				{
					while (columns.next())
					{
						String caseSensitiveColumnName = columns
								.getString("COLUMN_NAME");
						// Database names are lower-cased to match the input map, so a database
						// column LE_TIMESTAMP matches input column le_timestamp.
						Integer index = lcColumnsInInputList
								.get(caseSensitiveColumnName.toLowerCase());

						// Skip this database column if it's not contained in
						// the input data...
						if (index == null)
						{
							continue;
						}

						int type = columns.getInt("DATA_TYPE");
						String typeName = columns.getString("TYPE_NAME");
						int ordinalPosition = columns
								.getInt("ORDINAL_POSITION");

						metaData[index] = new ColumnMetaData(
								caseSensitiveColumnName, type, typeName,
								ordinalPosition);
					}
				}
			}
		} else
		{
			logger.info("Table excluded from import");
			caseSensitiveTableName = null;
		}

		//--- PHASE 3: READ THE ROWS FOR THIS TABLE IN THE INPUT STREAM

		importTableRows(in, conn, rollback, trxType, caseSensitiveTableName,
				metaData, timestampColumnIndex, timeRangeStart, timeRangeEnd);
	}

	/**
	 * Holds the database details needed to bind one column. isLob covers blob types as judged by
	 * AsyncJDBCAppender plus CLOB and NCLOB by JDBC type or clob, nclob, text and ntext by type
	 * name.
	 */
	private static final class ColumnMetaData
			implements Comparable<ColumnMetaData>
	{
		final String dbColumnName;

		final int type;

		final String typeName;

		final int ordinalPosition;

		final boolean isBlob, isLob;

		// Starts at one because JDBC bind indices start at one.
		int bindIdx;

		ColumnMetaData(String dbColumnName, int type, String typeName,
				int ordinalPosition)
		{
			this.dbColumnName = dbColumnName;
			this.type = type;
			this.typeName = typeName;
			this.ordinalPosition = ordinalPosition;
			this.isBlob = AsyncJDBCAppender.isBlobType(this.type);
			this.isLob = this.isBlob || type == Types.CLOB
					|| type == Types.NCLOB || "clob".equalsIgnoreCase(typeName)
					|| "nclob".equalsIgnoreCase(typeName)
					|| "text".equalsIgnoreCase(typeName)
					|| "ntext".equalsIgnoreCase(typeName);
		}

		@Override
		public int compareTo(ColumnMetaData other)
		{
			// Non-LOB columns sort before LOB columns, and within each group by table ordinal: a
			// LOB at ordinal 1 follows a non-LOB at ordinal 5, and ordinal 3 before ordinal 5
			// returns -1.
			boolean compareLob = this.isLob;
			boolean otherCompareLob = other.isLob;
			if (compareLob != otherCompareLob)
			{
				return compareLob ? 1 : -1;
			}

			return Integer.signum(this.ordinalPosition - other.ordinalPosition);
		}

		@Override
		public String toString()
		{
			return dbColumnName;
		}
	}

	/**
	 * Reads every row of one table and batches inserts for rows that pass the time filter. The
	 * insert is null for an excluded or unrecognized table, or one with no matching columns, and
	 * the rows are then read and counted only.
	 */
	private static void importTableRows(ObjectInputStream in, Connection conn,
			boolean rollback, TransactionType trxType, String tableName,
			ColumnMetaData[] metaData, int timestampColumnIndex,
			Timestamp timeRangeStart, Timestamp timeRangeEnd)
			throws SQLException, IOException, ClassNotFoundException
	{
		// Generate this table's insert SQL...
		String sql = (tableName != null) ? getInsertSql(tableName, metaData)
				: null;

		// try-with-resources accepts a null resource and skips closing it, so the no-insert case
		// needs no separate branch.
		try (PreparedStatement insert = (sql != null) ? conn
				.prepareStatement(sql) : null)
		{
			int rowsRead = 0;
			int rowsImported = 0;

			Long oldestTimestampRead = null, newestTimestampRead = null;
			Long oldestImportedTimestamp = null,
					newestImportedTimestamp = null;

			// One-element array used as an out parameter, letting readAndBindNextItem hand back
			// the le_timestamp value of the current row.
			Long[] timestamp = new Long[1];
			// Each row is preceded by a flag; false ends this table's rows
			while (in.readBoolean())
			{
				timestamp[0] = null;

				// Read each column of this row from the input...
				int columnCount = metaData.length;
				for (int i = 0; i < columnCount; ++i)
				{
					// Every input column is read even when it has no metadata, which keeps the
					// stream aligned; only the timestamp column receives the array.
					readAndBindNextItem(in, insert, metaData[i],
							(i == timestampColumnIndex) ? timestamp : null);
				}

				// The read statistics count every row, including rows later dropped by the time
				// filter.
				if (timestamp[0] != null)
				{
					if ((oldestTimestampRead == null)
							|| (timestamp[0] < oldestTimestampRead))
					{
						oldestTimestampRead = timestamp[0];
					}
					if ((newestTimestampRead == null)
							|| (timestamp[0] > newestTimestampRead))
					{
						newestTimestampRead = timestamp[0];
					}
				}

				++rowsRead;
				if (rowsRead % 2500 == 0)
				{
					if (logger.isTraceEnabled())
					{
						logger.trace(Integer.toString(rowsRead)
								+ " rows read...");
					}
				}

				if (insert != null)
				{
					// Rows without a timestamp are always kept, and both bounds are inclusive, so
					// a row stamped exactly at the start or end is imported. A dropped row's bound
					// values are cleared before the next row is read.
					if ((timestamp[0] != null)
							&& (((timeRangeStart != null)
									&& (timestamp[0] < timeRangeStart
											.getTime()))
									|| ((timeRangeEnd != null) && (timestamp[0] > timeRangeEnd
											.getTime()))))
					{
						insert.clearParameters();
						continue;
					}

					insert.addBatch();

					if (timestamp[0] != null)
					{
						if ((oldestImportedTimestamp == null)
								|| (timestamp[0] < oldestImportedTimestamp))
						{
							oldestImportedTimestamp = timestamp[0];
						}
						if ((newestImportedTimestamp == null)
								|| (timestamp[0] > newestImportedTimestamp))
						{
							newestImportedTimestamp = timestamp[0];
						}
					}

					++rowsImported;

					// Executes every 2500 added rows: with 6000 rows kept, batches run at 2500 and
					// 5000, and the last 1000 run in the final flush.
					if (rowsImported % 2500 == 0)
					{
						executeBatch(conn, rollback, trxType, insert);

						if (logger.isTraceEnabled())
						{
							logger.trace(Integer.toString(rowsImported)
									+ " rows imported...");
						}
					}
				}
			}

			if (insert != null)
			{
				// Flushes the rows left since the last full batch, and under SMALL_TRXS also
				// commits or rolls them back.
				executeBatch(conn, rollback, trxType, insert);
			}

			if (logger.isInfoEnabled())
			{
				logger.info("Read " + rowsRead + " rows");
				logger.info("Imported " + rowsImported + " rows");
				if (oldestTimestampRead != null)
				{
					logger.info("Oldest row read: "
							+ MBeanUtilities.renderAsTimestampPlusTimeZone(
									new Timestamp(oldestTimestampRead)));
				}
				if (oldestImportedTimestamp != null)
				{
					logger.info("Oldest row imported: "
							+ MBeanUtilities.renderAsTimestampPlusTimeZone(
									new Timestamp(oldestImportedTimestamp)));
				}
				if (newestTimestampRead != null)
				{
					logger.info("Newest row read: "
							+ MBeanUtilities.renderAsTimestampPlusTimeZone(
									new Timestamp(newestTimestampRead)));
				}
				if (newestImportedTimestamp != null)
				{
					logger.info("Newest row imported: "
							+ MBeanUtilities.renderAsTimestampPlusTimeZone(
									new Timestamp(newestImportedTimestamp)));
				}
			}
		}
	}

	/**
	 * Drops null metadata, sorts the rest so LOB columns come last, and numbers bind indexes 1..n
	 * in that order. For a non-LOB a at ordinal 2, a clob b at ordinal 1 and a non-LOB c at
	 * ordinal 3, it yields "insert into T (a,c,b) values (?,?,?)" with a=1, c=2, b=3.
	 */
	private static String getInsertSql(String tableName,
			ColumnMetaData[] metaData)
	{
		// First make a clone of our metadata array that excludes any null
		// table columns...
		ArrayList<ColumnMetaData> metaDataList = new ArrayList<>(
				metaData.length);
		for (ColumnMetaData metaDataItem : metaData)
		{
			if (metaDataItem != null)
			{
				metaDataList.add(metaDataItem);
			}
		}

		// Sort the metadata by table column order, so that non-LOB columns
		// precede LOB columns...
		Collections.sort(metaDataList);

		// Construct the insert SQL for the columns in this row...
		int index = 0;
		StringBuilder columnNamesSql = new StringBuilder();
		StringBuilder columnWildcardsSql = new StringBuilder();
		for (ColumnMetaData metaDataItem : metaDataList)
		{
			if (index > 0)
			{
				columnNamesSql.append(',');
				columnWildcardsSql.append(',');
			}

			String columnName = metaDataItem.dbColumnName;

			columnNamesSql.append(columnName);
			columnWildcardsSql.append('?');

			metaDataItem.bindIdx = ++index;
		}

		// With no matching columns it logs an error and returns null, so the table's rows are only
		// read.
		if (columnNamesSql.length() != 0)
		{
			return "insert into " + tableName + " (" + columnNamesSql
					+ ") values (" + columnWildcardsSql + ')';
		} else
		{
			logger.error("No matching database table columns found for "
					+ tableName + "; no data will be imported for this table");
			return null;
		}
	}

	/**
	 * Reads a one-byte type tag and then its value. The value is always consumed, but it is bound
	 * only when both statement and metadata are present. An unknown tag throws
	 * IllegalArgumentException, which aborts the import.
	 */
	private static void readAndBindNextItem(ObjectInputStream in,
			PreparedStatement statement, ColumnMetaData metaDataItem,
			Long[] timestamp)
			throws SQLException, IOException, ClassNotFoundException
	{
		byte rowType = in.readByte();
		switch (rowType)
		{
			case 0: // null
			{
				if ((statement != null) && (metaDataItem != null))
				{
					statement.setNull(metaDataItem.bindIdx, metaDataItem.type,
							metaDataItem.typeName);
				}
				break;
			}

			case 1: // byte
			{
				byte value = in.readByte();

				if ((statement != null) && (metaDataItem != null))
				{
					// A byte read for a BIT or BOOLEAN column is bound as a boolean, with any
					// non-zero value meaning true.
					if (metaDataItem.type == Types.BIT
							|| metaDataItem.type == Types.BOOLEAN)
					{
						statement.setBoolean(metaDataItem.bindIdx, value != 0);
					} else
					{
						statement.setByte(metaDataItem.bindIdx, value);
					}
				}
				break;
			}

			case 2: // short
			{
				short value = in.readShort();

				if ((statement != null) && (metaDataItem != null))
				{
					statement.setShort(metaDataItem.bindIdx, value);
				}
				break;
			}

			case 3: // int
			{
				int value = in.readInt();

				if ((statement != null) && (metaDataItem != null))
				{
					statement.setInt(metaDataItem.bindIdx, value);
				}
				break;
			}

			case 4: // long
			{
				long value = in.readLong();

				if ((statement != null) && (metaDataItem != null))
				{
					statement.setLong(metaDataItem.bindIdx, value);
				}
				break;
			}

			case 5: // float
			{
				float value = in.readFloat();

				if ((statement != null) && (metaDataItem != null))
				{
					statement.setFloat(metaDataItem.bindIdx, value);
				}
				break;
			}

			case 6: // double
			{
				double value = in.readDouble();

				if ((statement != null) && (metaDataItem != null))
				{
					statement.setDouble(metaDataItem.bindIdx, value);
				}
				break;
			}

			case 7: // boolean
			{
				boolean value = in.readBoolean();

				if ((statement != null) && (metaDataItem != null))
				{
					statement.setBoolean(metaDataItem.bindIdx, value);
				}
				break;
			}

			case 8: // timestamp as epoch millis
			{
				long time = in.readLong();

				if ((statement != null) && (metaDataItem != null))
				{
					// The time is bound through ExportPerfTables.dbStorageCalendar, which the
					// driver uses to interpret the stored value.
					statement.setTimestamp(metaDataItem.bindIdx,
							new Timestamp(time),
							ExportPerfTables.dbStorageCalendar);
				}

				// The time is reported even when the column is not bound, so time filtering still
				// works when le_timestamp has no database column.
				if (timestamp != null)
				{
					timestamp[0] = Long.valueOf(time);
				}

				break;
			}

			case 9: // BigDecimal
			{
				BigDecimal value = (BigDecimal) in.readObject();

				if ((statement != null) && (metaDataItem != null))
				{
					statement.setBigDecimal(metaDataItem.bindIdx, value);
				}
				break;
			}

			case 127: // object, bound as string or compressed blob
			{
				// The object is reduced to its string form; blob columns receive it compressed by
				// AsyncJDBCAppender, and every other column gets it as a string.
				String lob = in.readObject().toString();

				if ((statement != null) && (metaDataItem != null))
				{
					if (metaDataItem.isBlob)
					{
						statement.setBytes(metaDataItem.bindIdx,
								AsyncJDBCAppender.getCompressedBytes(lob,
										2048, logger, "ImportPerfTables"));
					} else
					{
						statement.setString(metaDataItem.bindIdx, lob);
					}
				}
				break;
			}

			default:
			{
				throw new IllegalArgumentException(
						"Unsupported data type: " + rowType);
			}
		}
	}

	/**
	 * Runs and clears the pending batch. Only under SMALL_TRXS does it also end a transaction,
	 * rolling back instead of committing when rollback is set, so nothing persists in that case.
	 */
	private static void executeBatch(Connection conn, boolean rollback,
			TransactionType trxType, PreparedStatement insert)
			throws SQLException, IOException
	{
		insert.executeBatch();
		insert.clearBatch();

		if (trxType == TransactionType.SMALL_TRXS)
		{
			if (rollback)
			{
				conn.rollback();
			} else
			{
				conn.commit();
				logger.trace("Committed data imported thus far.");
			}
		}
	}
}
