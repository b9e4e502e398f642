package wt.vc;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import wt.dataservice.DataServiceFactory;
import wt.dataservice.SQLServer;
import wt.introspection.ClassInfo;
import wt.method.MethodContext;
import wt.pds.DatabaseInfoUtilities;
import wt.pom.WTConnection;

/**
 * <p>
 * Cleanser to check for and optionally update incorrect latest iteration information on Iterated objects.
 * For every table holding Iterated data, the latest iteration flag of each row is compared against
 * the maximum iteration identifier of its branch.
 * </p>
 * 
 * @see Iterated
 */
public class CorruptLatestIterationCleanser extends VersionControlCleanser {
	
	/////////////////////////////////////////////////////////////////////////////////////////
	// Database
	/////////////////////////////////////////////////////////////////////////////////////////
	
	/**
	 * Boolean determining if this windchill instance is using the SQLServer windchill database.
	 */
	private static final boolean SQL_SERVER = DataServiceFactory.getDefault().getDatastore() instanceof SQLServer;
	
	/**
	 * Marker in all SQL statements for the name of the database table for a particular class.
	 */
	private static final String TABLE_NAME = "#TN#";

	/////////////////////////////////////////////////////////////////////////////////////////
	// Main Methods
	/////////////////////////////////////////////////////////////////////////////////////////

	/**
	 * Main method for executing this cleanser from the command line.
	 * 
	 * @param args command line arguments.
	 */
	public static void main(String... args) {
		try {
			// A true result from localMain ends the process with status 1; any Throwable also
			// exits 1 after printing only its message, and normal completion exits 0.
			if(new CorruptLatestIterationCleanser().localMain(args))
				System.exit(1);
		} catch(Throwable e) {
			System.out.println(e.getLocalizedMessage());
			System.exit(1);
		}	
		System.exit(0);
	}
	
	/**
	 * This method must be implemented by all subclasses and where all of the work of this cleanser is performed.
	 */
	protected void cleanse() {
		
		try {
			List dirtyTableNames = findDirtyTables();
			
			// The flag passed is true only when nothing was found; this class's println ignores
			// it.
			println (Integer.toString(dirtyTableNames.size()) + " case(s) of tables with incorrect latest iteration information found.", dirtyTableNames.isEmpty());

			// Updates run only when at least one dirty table exists and the update option is set;
			// otherwise the run reports counts and changes nothing.
			if(dirtyTableNames.size() > 0 && getUpdate()) {
				int fixedCount = fixDirtyTables(dirtyTableNames);		
				println(fixedCount + " case(s) of tables with incorrect latest iteration information fixed.", true);
			}

		} catch(Throwable t) {
			// Any failure is reported and swallowed, so a failing find or fix never propagates out
			// of cleanse.
			println(t.getLocalizedMessage());
			t.printStackTrace();
		}		
	}
	
	/////////////////////////////////////////////////////////////////////////////////////////
	// Find Methods
	/////////////////////////////////////////////////////////////////////////////////////////
	
	/** 
	 * Database specific SQL expression returning the maximum iteration identifier of a branch.
	 */
	private static final String MAX_ITERATION_ID = constructMaxIterationId();	
	
	/**
	 * Query for finding corrupt iterations where their latest iteration flag is false and they are actually the latest iteration.<br><br>
	 */
	private static final String FIND_CORRUPT_LATEST_ITERATION_TEMPLATE = 
		"SELECT COUNT(*) " +
		"FROM " + TABLE_NAME + " i " + 
		"WHERE i." + ITERATED_LATEST_ITERATION + " != 1 AND " +
		"i." + ITERATED_ITERATION_ID + " = " + 
		"(" +	
		"SELECT " + MAX_ITERATION_ID + " " + 
		"FROM " + TABLE_NAME + " subi " +
		"WHERE i." + ITERATED_BRANCH_ID + " = subi." + ITERATED_BRANCH_ID +
		")";
	
	/**
	 * Query for finding corrupt iterations where their latest iteration flag is true and they are NOT the latest iteration.<br><br>
	 */
	private static final String FIND_CORRUPT_NON_LATEST_ITERATION_TEMPLATE = 
		"SELECT COUNT(*) " +
		"FROM " + TABLE_NAME + " i " + 
		"WHERE i." + ITERATED_LATEST_ITERATION + " != 0 AND " +
		"i." + ITERATED_ITERATION_ID + " != " + 
		"(" +	
		"SELECT " + MAX_ITERATION_ID + " " + 
		"FROM " + TABLE_NAME + " subi " +
		"WHERE i." + ITERATED_BRANCH_ID + " = subi." + ITERATED_BRANCH_ID +
		")";
	
	/**
	 * Builds the SQL expression returning the maximum iteration identifier of a branch, padding the
	 * identifiers so they compare numerically, in the dialect of the current database.<br>
	 * @return SQL String containing the function needed to return max value of the field<br>
	 */
	private static String constructMaxIterationId() {
		try {
			// Identifiers are left-padded to 60 characters before MAX so the string maximum
			// matches the numeric one: "9" padded sorts below "10" padded, while plain "9" would
			// beat "10". The result is trimmed back so it equals the unpadded column value.
			String iterationUtilOracleMax = "TRIM(MAX(lpad(subi." + ITERATED_ITERATION_ID + ", 60 )))";
			// SQL Server form of the same padding: 60 spaces are prepended and the rightmost 60
			// characters kept, then the leading spaces are stripped.
			String iterationUtilSQLMax = "ltrim(MAX(right(replicate(' ', 60) + subi."+ ITERATED_ITERATION_ID + ", 60)))";
			
			// The dialect is fixed once at class load from the default datastore.
			return SQL_SERVER ? iterationUtilSQLMax : iterationUtilOracleMax;	
		} catch(Exception e) {
			System.err.println(CorruptLatestIterationCleanser.class.getName() + ": Error reading " + IterationIdentifier.class.getName() + " property");
			e.printStackTrace(System.err);
			// This runs from a static initializer, so a failure here makes the whole class
			// unusable.
			throw new ExceptionInInitializerError(e);
		}
	}
	
	/**
	 * Finds and returns the names of all tables that have data that has been found to have corrupt latest iteration information.<br>	
	 */
	private List<String> findDirtyTables() throws Exception {
		List tableNames = new ArrayList<String>();
		
		// The raw JDBC connection from the current method context is used, so the queries run in
		// that context's transaction.
		Connection con = ((WTConnection)MethodContext.getContext().getConnection()).getConnection();
		
		// Find corrupt tables for each class.
		Vector<ClassInfo> iteratedClassInfos = DatabaseInfoUtilities.getValidSubClassInfos(Iterated.class);
		for(ClassInfo classInfo:iteratedClassInfos) {
			// The table name is spliced into the SQL text with replaceAll, so it is treated as a
			// replacement string; a name containing '$' or '\\' would be altered.
			String tableName = DatabaseInfoUtilities.getBaseTableName(classInfo);
			
			int latestIterationCount = 0;
			int nonLatestIterationCount = 0;

			// All the latest iterations with corrupt latest iteration information.
			PreparedStatement findCorruptLatestIterationStatement = con.prepareStatement(FIND_CORRUPT_LATEST_ITERATION_TEMPLATE.replaceAll(TABLE_NAME, tableName));
			ResultSet result = findCorruptLatestIterationStatement.executeQuery();
			// COUNT(*) always returns one row; the check only guards the read.
			if(result.next())
				latestIterationCount = result.getInt(1);

			findCorruptLatestIterationStatement.close();
			result.close();
		
			// All the non-latest iterations with corrupt latest iteration information.
			PreparedStatement findCorruptNonLatestIterationStatement= con.prepareStatement(FIND_CORRUPT_NON_LATEST_ITERATION_TEMPLATE.replaceAll(TABLE_NAME, tableName));
			result = findCorruptNonLatestIterationStatement.executeQuery();
			if (result.next())
				nonLatestIterationCount = result.getInt(1);

			findCorruptNonLatestIterationStatement.close();
			result.close();
			
			// Per-table counts are printed only in verbose mode; the non-verbose run reports just
			// the number of dirty tables.
			if(getVerbose()) {
				println ("Found " + latestIterationCount + " latest iterations in the " + tableName + " with corrupt latest iteration information.", (latestIterationCount == 0));
				println ("Found " + nonLatestIterationCount + " non-latest iterations in the " + tableName + " with corrupt latest iteration information.", (nonLatestIterationCount == 0));
			}
			
			// This table is dirty.
			if(latestIterationCount + nonLatestIterationCount > 0)
				tableNames.add(tableName);
		}

		// Returns an empty list when no Iterated table has mismatches.
		return tableNames;
	}

	/////////////////////////////////////////////////////////////////////////////////////////
	// Fix Methods
	/////////////////////////////////////////////////////////////////////////////////////////
		
	/**
	 * Query for updating corrupt iterations where their latest iteration flag is false and they are actually the latest iteration.<br><br>
	 */
	private static final String SET_LATEST_ITERATION_TEMPLATE = 
		"UPDATE " + TABLE_NAME + " SET " + ITERATED_LATEST_ITERATION + " = 1 " + 
		"WHERE " + PERSISTABLE_OBJECT_ID + " IN  (" + 
		"SELECT i." + PERSISTABLE_OBJECT_ID + " " +
		"FROM " + TABLE_NAME + " i " + 
		"WHERE i." + ITERATED_LATEST_ITERATION + " != 1 AND " +
		"i." + ITERATED_ITERATION_ID + " = " + 
		"(" + 
		"SELECT " + MAX_ITERATION_ID + " " + 
		"FROM " + TABLE_NAME + " subi " +
		"WHERE i." + ITERATED_BRANCH_ID + " = subi." + ITERATED_BRANCH_ID +
		")" +
		")";

	/**
	 * Query for updating corrupt iterations where their latest iteration flag is true and they are NOT the latest iteration.<br><br>
	 */
	private static final String SET_NON_LATEST_ITERATION_TEMPLATE = 
		"UPDATE " + TABLE_NAME + " SET " + ITERATED_LATEST_ITERATION + " = 0 " + 
		"WHERE " + PERSISTABLE_OBJECT_ID + " IN  (" + 
		"SELECT i." + PERSISTABLE_OBJECT_ID + " " +
		"FROM " + TABLE_NAME + " i " + 
		"WHERE i." + ITERATED_LATEST_ITERATION + " != 0 AND " +
		"i." + ITERATED_ITERATION_ID + " != " + 
		"(" + 
		"SELECT " + MAX_ITERATION_ID + " " + 
		"FROM " + TABLE_NAME + " subi " +
		"WHERE i." + ITERATED_BRANCH_ID + " = subi." + ITERATED_BRANCH_ID +		
		")" +
		")";
	
	/**
	 * Updates all of the tables found to have Iterated data with corrupt latest iteration information.<br>
	 * @param tableNames the names of the tables to update.
	 */
	private int fixDirtyTables(List<String> tableNames) throws Exception {		
			Connection con = ((WTConnection)MethodContext.getContext().getConnection()).getConnection();
			
			int fixedCount = 0;
			
			for(String tableName:tableNames) {

				// All the latest iterations with corrupt latest iteration information.
				PreparedStatement setLatestIterationStatement = con.prepareStatement(SET_LATEST_ITERATION_TEMPLATE.replaceAll(TABLE_NAME, tableName));
				// Rows that are the branch maximum but not flagged latest are flagged first; the
				// second update then clears the flag on every other flagged row of the branch.
				int latestIterationCount = setLatestIterationStatement.executeUpdate();
				setLatestIterationStatement.close();
			
				// All the non-latest iterations with corrupt latest iteration information.
				PreparedStatement setNonLatestIterationStatement= con.prepareStatement(SET_NON_LATEST_ITERATION_TEMPLATE.replaceAll(TABLE_NAME, tableName));
				int nonLatestIterationCount = setNonLatestIterationStatement.executeUpdate();
				setNonLatestIterationStatement.close();
				
				if(getVerbose()) {
					println ("Fixed " + latestIterationCount + " latest iterations in the " + tableName + " with corrupt latest iteration information.", true);
					println ("Fixed " + nonLatestIterationCount + " non-latest iterations in the " + tableName + " with corrupt latest iteration information.", true);
				}
								
				// Changes are committed per table, and only when at least one row changed, so
				// earlier tables stay fixed even if a later table fails.
				if(latestIterationCount + nonLatestIterationCount > 0) {
					con.commit();
					fixedCount++;
				} else {
					// A table found dirty but with no rows changed is reported and not counted,
					// for example if the data changed between find and fix.
					println ("Error: Failed to fix the " + tableName + " table.  Please investigate.", false);
				}
			}
						
			return fixedCount;
	}
	
	/////////////////////////////////////////////////////////////////////////////////////////
	// Log messages
	/////////////////////////////////////////////////////////////////////////////////////////
	
    /**
     * Displays the description of Cleanser.
     */
    protected void printCleanserSpecificDescription() {
		printlnNoLog("\nUtility for finding and optionally fixing iterations with incorrect latest");
		printlnNoLog("iteration information in the database.  This tool runs on the methodserver.\n");
		printlnNoLog("It is recommended that this tool be run with the -verbose flag first.  Any");
		printlnNoLog("results listed in the output should then be investigated to make sure they");
		printlnNoLog("are the correct objects you intend to fix and then run the tool again");
		printlnNoLog("with the -update flag to perform the updates.\n");
    }
    
	/**
	 * Overridden to return <code>false</code>.
	 * @return <code>false</code>
	 */
	protected boolean getOrgValid() {
		// This cleanser takes no organization option.
		return false;
	}
	
	/**
	 * Overridden to return <code>false</code>.
	 * @return <code>false</code>
	 */
	protected boolean getUndoValid() {
		// Undo is not offered; the updates above are not recorded for reversal.
		return false;
	}

	
	/**
	 * Displays a message; the flag is ignored.
	 * @param msg the message.
	 * @param ignored not used.
	 */
	protected void println(String msg, boolean ignored) {
		// All messages are printed regardless of the flag.
		println(msg);
	}

}
