package wt.tools.sql.windchill;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import javax.sql.DataSource;

import oracle.jdbc.OracleConnection;
import oracle.sql.ARRAY;
import oracle.sql.ArrayDescriptor;

import wt.dataservice.DataServiceFactory;
import wt.util.WTProperties;

/**
 * Provides utility methods to access information from the Windchill server
 */
public class WindchillBridge {

    private static final String SESSION_ALWAYS_SEMI_JOIN_OFF_STATEMENT = "ALTER SESSION SET ALWAYS_SEMI_JOIN = FALSE";

    /**
     * Returns the schema user name from the database properties, falling back to the database user
     *
     * @return  Schema user name, or the database user name if no schema user is set
     * @throws Exception
     */
    public static String getSchemaUserName() throws Exception {
        String uName = null;
        WTProperties localProperties = WTProperties.getLocalProperties();
        String propFile = localProperties.getProperty("wt.pom.properties", "db.properties");
        // The property file named by wt.pom.properties, default db.properties, is loaded into the
        // shared local properties object, so its keys become visible to every later reader of
        // those properties.
        localProperties.load(new BufferedInputStream(new FileInputStream(propFile)));
        uName = localProperties.getProperty("wt.pom.dbSchemaUser", (String)null);
        // Only a missing schema user falls back to wt.pom.dbUser; an empty value is returned as it
        // stands, and null comes back when neither key is set.
        if (uName == null) {
            uName = localProperties.getProperty("wt.pom.dbUser",
                    (String)null);
        }
        return uName;
    }

    /**
     * Returns the file paths for SQL and property scripts
     *
     * @return      File[]  An array of file paths
     * @throws Exception
     */
    public static File[] getScriptPaths() throws Exception {
        WTProperties localProperties = WTProperties.getLocalProperties();
        String wtHome = localProperties.getProperty("wt.home");
        String dbPath = wtHome + File.separatorChar + "db" + File.separatorChar;
        dbPath = DataServiceFactory.getDefault().getDatastore().getArtifactDir(dbPath);
        File[] scriptFiles = null;
        // A datastore artifact directory ending in "3" gets a second entry with that trailing
        // character dropped, so both the suffixed and the base script directories are returned,
        // suffixed one first.
        if (dbPath.endsWith("3")) {
            scriptFiles = new File[2];
            scriptFiles[0] = new File(dbPath);
            String wcPath = dbPath.substring(0, dbPath.length() - 1);
            scriptFiles[1] = new File(wcPath);
        } else {
            scriptFiles = new File[1];
            scriptFiles[0] = new File(dbPath);
        }

        return scriptFiles;
    }

    public static DataSource getDataSource() {
        return (DataSource)DataServiceFactory.getDefault().get(DataSource.class);
    }

    /**
     * Makes configurations on the Oracle Connection
     *
     * @param connection  A connection to the Oracle database
     * @throws SQLException
     */
    public static void initializeConnection(Connection connection) throws SQLException {
        // Connections of any other type are left unchanged, so the session setting applies only to
        // Oracle.
        if (connection instanceof OracleConnection) {
            initializeConnection((OracleConnection)connection);
        }
    }

    /**
     * Creates an array for a table function call
     *
     * @param connection  a connection to the Oracle database
     * @param arrayName name of the array
     * @param array the elements of the array
     *
     * @return  an Oracle array to use as a parameter for a table function call
     * @throws SQLException
     */
    public static Object createArray(Connection connection, String arrayName, Object[] array) throws SQLException {
        // The descriptor is looked up by the database collection type name, so arrayName must name
        // a type visible to this connection's user.
        ArrayDescriptor arrayDescriptor = ArrayDescriptor.createDescriptor(arrayName, connection);
        return new ARRAY(arrayDescriptor, connection, array);
    }

    /**
     * Makes configurations on the Oracle Connection
     *
     * @param connection  An Oracle Connection
     * @throws SQLException
     */
    private static void initializeConnection(OracleConnection connection) throws SQLException {
        Statement statement = connection.createStatement();
        Throwable primaryError = null;
        // The statement is closed on every path; a failure while closing after an earlier error is
        // attached to that error as suppressed instead of replacing it.
        try {
            statement.execute("ALTER SESSION SET ALWAYS_SEMI_JOIN = FALSE");
        }
        catch (Throwable e) {
            primaryError = e;
            throw e;
        }
        finally {
            if (statement != null) {
                if (primaryError != null) {
                    try {
                        statement.close();
                    }
                    catch (Throwable closeError) {
                        primaryError.addSuppressed(closeError);
                    }
                } else {
                    statement.close();
                }
            }
        }
    }

}
