/*
 * Opens JDBC connections through DriverManager for a subclass-supplied URL, retrying failed
 * attempts and preparing each connection before it is returned. The no-argument getConnection uses
 * a configured name/value property list when one is valid and the configured user and password
 * otherwise. Both paths run their attempts through ConnectionRetry, then switch off auto-commit
 * with handleConnection, then call connectionLogCommonSetting. That last step may redirect
 * DriverManager's global log stream and logs driver metadata until a static flag records that it
 * has been logged. The JDBC driver class is loaded when the class initializes, and
 * XAConnectionHolder wraps an XAConnection so its logical connection is fetched once.
 */
package wt.pds;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;

import javax.sql.ConnectionEventListener;
import javax.sql.DataSource;
import javax.sql.StatementEventListener;
import javax.sql.XAConnection;
import javax.transaction.xa.XAResource;

import org.apache.log4j.Logger;

import wt.dataservice.DSProperties;
import wt.log4j.LogR;
import wt.pom.DBProperties;
import wt.pom.POMPrintStream;
import wt.util.WTStringUtilities;

public abstract class StandardDataSource
  implements DataSource
{

  /**
   * Protected and static so the inner retry class and subclasses log to the same JDBC category.
   */
  protected static final Logger JDBC_LOGGER = LogR.getLogger("wt.pom.jdbc");
  private static final Logger PROPERTIES_LOGGER = LogR.getLogger("wt.pom.properties");
  public static final String DB_USER_KEY = "user";
  public static final String DB_PASSWORD_KEY = "password";
  private static final String DEFAULT_DELIMITERS = ",";
  private static final int RETRY_INTERVAL = 5000;
  /**
   * Static flag shared by every instance: it is set only after the metadata line has been written,
   * so a connection whose metadata call throws leaves it false and the next connection tries
   * again.
   */
  private static boolean driverInfoLogged = false;
  /**
   * Template for one connection attempt: each caller supplies getConnection as an anonymous
   * subclass, and execute repeats it under the retry rules.
   */
  private abstract class ConnectionRetry
  {

    protected abstract Connection getConnection()
      throws SQLException;

    public Connection execute()
      throws SQLException
    {
      Connection result = null;
      int i = 0;
      // Loops until an attempt yields a non-null connection, so a null return without an exception
      // simply counts as another attempt.
      while (result == null)
      {
        i++;
        try
        {
          result = getConnection();

          StandardDataSource.JDBC_LOGGER.debug("getConnection() successful");
        }
        catch (SQLException sql)
        {
          StandardDataSource.JDBC_LOGGER.info("getConnection() failed: errorCode=" + sql.getErrorCode());
          if (StandardDataSource.JDBC_LOGGER.isDebugEnabled())
          {
            StandardDataSource.JDBC_LOGGER.debug("getConnection() failed: attempt=" + i);
            if (StandardDataSource.JDBC_LOGGER.isTraceEnabled())
            {
              StandardDataSource.JDBC_LOGGER.trace("getConnection() failed:", sql);
            }
          }

          // isRetryable decides first, so a non-retryable error code fails on the first attempt
          // with no wait, whatever the retry count is.
          if (!isRetryable(sql))
          {
            StandardDataSource.JDBC_LOGGER.info("Exception is not retryable");
            throw sql;
          }
          else if (i == DBProperties.DB_CONNECTION_RETRY_COUNT)
          {
            // The counter is checked after a failure, so with a retry count of 3 a connection that
            // keeps failing gets three attempts and two five-second waits before the third
            // exception is thrown.
            throw sql;
          }

          try
          {
            // Waits five seconds between attempts; an interrupt ends the wait early and the loop
            // goes on to the next attempt.
            Thread.sleep(5000L);
          }
          catch (InterruptedException ie)
          {
          }
        }
      }

      return result;
    }

    /**
     * Private, so only the anonymous subclasses created inside this class can build a retry.
     */
    private ConnectionRetry()
    {
    }

  }
  static {
    try
    {
      // Loads the configured driver class so DriverManager can find it; if it is missing, class
      // initialization fails and every later use of this class fails with it.
      Class.forName(DSProperties.JDBC_DRIVER);
    }
    catch(ClassNotFoundException e)
    {
      throw new ExceptionInInitializerError(e);
    }
  }

  /**
   * A null result from getConnectionPropertiesInfo means no usable property list, so the
   * configured user and password are used directly.
   */
  public Connection getConnection()
    throws SQLException
  {
    Properties dbConnectionProperties = getConnectionPropertiesInfo();
    if(dbConnectionProperties == null)
    {
      return getConnection(DSProperties.DB_USER,DSProperties.DB_PASSWORD);
    }
    else
    {
      return getConnection(dbConnectionProperties);
    }
  }

  public Connection getConnection(String user, String password)
    throws SQLException
  {
    // Final copies let the anonymous retry class capture the URL and credentials for every
    // attempt.
    final String url = getURL();
    final String usr = user;
    final String pwd = password;
    if(JDBC_LOGGER.isInfoEnabled())
    {
      JDBC_LOGGER.info("getConnection(): url=" + url);
    }
    Connection connection = (new ConnectionRetry()
    {

      protected Connection getConnection()
        throws SQLException
      {
        return DriverManager.getConnection(url, usr, pwd);
      }

    }
    ).execute();

    // Auto-commit is turned off before the logging step, so any connection handed back is already
    // in manual-commit mode.
    handleConnection(connection);
    connectionLogCommonSetting(connection);
    return connection;
  }

  public Connection getConnection(Properties dbProperties)
      throws SQLException
    {
      final String url = getURL();
      // Copies the caller's properties so the default user and password added below never change
      // the caller's object.
      Properties props = new Properties();
      props.putAll(dbProperties);
      // Logged before the defaults are added, so this line shows only the entries that came in,
      // leaving out the password.
      if(JDBC_LOGGER.isInfoEnabled())
      {
        Properties logged = new Properties();
        logged.putAll(props);
        logged.remove(DB_PASSWORD_KEY);
        JDBC_LOGGER.info("getConnection(): url=" + url  + " properties=" + logged);
      }
    // Defaults are added only for missing keys: a caller that passes only a user gets that user
    // with the configured password.
    if(!props.containsKey(DB_USER_KEY))
    {
      props.put(DB_USER_KEY,DSProperties.DB_USER);
    }
    if(!props.containsKey(DB_PASSWORD_KEY))
    {
      props.put(DB_PASSWORD_KEY,DSProperties.DB_PASSWORD);
    }
      // Final alias so the anonymous retry class can capture the completed property set.
      final Properties properties = props;
      Connection connection = (new ConnectionRetry()
      {

        protected Connection getConnection()
          throws SQLException
        {

          return DriverManager.getConnection(url, properties);
        }

      }
      ).execute();

      handleConnection(connection);
      connectionLogCommonSetting(connection);
      return connection;
    }

  /**
   * Called on every connection request, so each attempt uses whatever URL the subclass returns at
   * that moment.
   */
  public abstract String getURL();


    /**
     * Gets the connection properties as per configuration
     * @return - null or Populated Properties object
     */
    protected Properties getConnectionPropertiesInfo()
    {
     // Returns null unless both configured lists are set, the name list yields at least one entry
     // and both lists have the same count. Names and values pair by position after trimming, so
     // names "a, b" with values "1,2" give {a=1, b=2}.
     Properties dbConnectionProperties =  null;
       if(DSProperties.DB_CONNECTION_PROPERTIES_NAME_LIST !=null &&
          DSProperties.DB_CONNECTION_PROPERTIES_VALUE_LIST !=null)
       {
         /** Get the property names  */
         String[] names = WTStringUtilities.toArray(DSProperties.DB_CONNECTION_PROPERTIES_NAME_LIST, DEFAULT_DELIMITERS);
         if(names.length > 0)
         {
             /** Get the Property values*/
             String[] values = WTStringUtilities.toArray(DSProperties.DB_CONNECTION_PROPERTIES_VALUE_LIST, DEFAULT_DELIMITERS);

               // On a count mismatch the method returns null after the warning, so getConnection
               // falls back to the plain user and password.
               if(names.length != values.length)
               {
                 JDBC_LOGGER.warn("The connection properties info name and value pairs doe not match.");
               }
               else
               {
                dbConnectionProperties = new Properties();

               for(int count=0; count < names.length ; count++)
               {
                Object propName = names[count].trim();
                Object propValue = values[count].trim();

                   // A name that appears twice keeps only its last value, because Properties.put
                   // replaces the earlier entry.
                   dbConnectionProperties.put(propName,propValue);
               }
               }
         }
       }
      return dbConnectionProperties;
    }



  /**
   * Every SQL error code is retried except these two, which fail at once; subclasses may override
   * this to change the set.
   */
  protected boolean isRetryable(SQLException sql)
  {
    int ec = sql.getErrorCode();
    return ec != 18456 && ec != 1017;
  }

  protected void handleConnection(Connection connection)
    throws SQLException
  {
    // With auto-commit off, callers must commit or roll back every connection they get from this
    // class themselves.
    connection.setAutoCommit(false);
  }

  /**
   * The log writer and login-timeout members keep no state: the getters return null and 0, and the
   * setters do nothing.
   */
  public PrintWriter getLogWriter()
    throws SQLException
  {
    return null;
  }

  public int getLoginTimeout()
    throws SQLException
  {
    return 0;
  }

  public void setLogWriter(PrintWriter printwriter)
    throws SQLException
  {
  }

  public void setLoginTimeout(int i)
    throws SQLException
  {
  }

  public boolean isWrapperFor(Class<?> iface) throws SQLException {
      return false;
  }

  /**
   * Pairs with isWrapperFor returning false: every unwrap call throws, whatever interface is asked
   * for.
   */
  public <T> T unwrap(Class<T> iface) throws SQLException {
      throw new SQLException();
  }

    public java.util.logging.Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }

  private static void connectionLogCommonSetting(Connection connection)
      throws SQLException
  {
    // Runs for every new connection when statement logging is on, and each time it replaces
    // DriverManager's process-wide log stream. It uses the filtered file stream, or System.out
    // when no file is configured or opening it fails.
    if (DBProperties.LOG_JDBC_STATEMENTS)
    {
      PrintStream ps = null;
      try
      {
        ps = openJDBCFilter();
      }
      catch (IOException ioe)
      {
        JDBC_LOGGER.warn("Writing JDBC statements to output due to error.");
      }
      finally
      {
        if (ps != null)
        {
          DriverManager.setLogStream(ps);
        }
        else
        {
          DriverManager.setLogStream(System.out);
        }
      }
    }

    // The JDBC version calls are guarded on their own, so a driver that cannot report them still
    // gets the rest of the line logged. Errors from the other metadata calls propagate out of
    // getConnection.
    if ((PROPERTIES_LOGGER.isInfoEnabled()) && (!driverInfoLogged))
    {
      DatabaseMetaData dbmd = connection.getMetaData();
      StringBuilder sb = new StringBuilder();
      sb.append("Connection: datastore=");
      sb.append(dbmd.getDatabaseProductName());
      sb.append('(').append(dbmd.getDatabaseProductVersion());
      sb.append(") jdbcVersion=");
      try
      {
        sb.append(Integer.toString(dbmd.getJDBCMajorVersion()));
        sb.append('.').append(Integer.toString(dbmd.getJDBCMinorVersion()));
      }
      catch (SQLException sqle)
      {
        JDBC_LOGGER.warn("", sqle);
      }
      sb.append(" driver=").append(dbmd.getDriverName()).append('(');
      sb.append(dbmd.getDriverVersion()).append(") driverVersion=");
      sb.append(Integer.toString(dbmd.getDriverMajorVersion())).append('.');
      sb.append(Integer.toString(dbmd.getDriverMinorVersion()));
      PROPERTIES_LOGGER.info(sb.toString());
      driverInfoLogged = true;
    }
  }

  /**
   * Returns null when no JDBC log file is configured. Otherwise it appends to the file, and if the
   * first open fails it creates the parent directories once and tries again. When mkdirs returns
   * false, for example because the directory already exists, the first exception is rethrown. An
   * error on the second open propagates directly.
   */
  public static PrintStream openJDBCFilter() throws IOException{
    FileOutputStream fos = null;
    IOException ioe = null;
    POMPrintStream ps = null;
    if (DBProperties.LOG_FILE_JDBC != null) {
      try {
        fos = new FileOutputStream(DBProperties.LOG_FILE_JDBC, true);
      }
      catch (IOException e1) {
        String dir = new File(DBProperties.LOG_FILE_JDBC).getParent();
        boolean mkdirs = false;
        if (dir != null) {
          mkdirs = new File(dir).mkdirs();
        }
        if (mkdirs) {
          fos = new FileOutputStream(DBProperties.LOG_FILE_JDBC, true);
        }
        else {
          ioe = e1;
        }
      }
      if (ioe == null) {
        assert (fos != null);
        // The stream flushes automatically and is built with the configured statement filter.
        ps = new POMPrintStream(fos, true, DBProperties.LOG_FILTER_JDBC);
      }
    }
    if (ioe != null) {
      throw ioe;
    }
    return ps;
  }

  /**
   * Fetches the logical connection once, at construction, and returns that same object on every
   * getConnection call. Every other XAConnection method, close included, goes straight to the
   * wrapped connection.
   */
  protected static class XAConnectionHolder implements XAConnection {
    private XAConnection xaConnection;
    private Connection connection;

    public XAConnectionHolder(XAConnection xaConnection) throws SQLException {
      this.xaConnection = xaConnection;
      this.connection = xaConnection.getConnection();
    }

    public XAResource getXAResource() throws SQLException {
      return this.xaConnection.getXAResource();
    }

    public Connection getConnection() throws SQLException {
      return this.connection;
    }

    public void close() throws SQLException {
      this.xaConnection.close();
    }

    public void addConnectionEventListener(ConnectionEventListener listener) {
      this.xaConnection.addConnectionEventListener(listener);
    }

    public void removeConnectionEventListener(ConnectionEventListener listener) {
      this.xaConnection.removeConnectionEventListener(listener);
    }

    public void addStatementEventListener(StatementEventListener listener) {
      this.xaConnection.addStatementEventListener(listener);
    }

    public void removeStatementEventListener(StatementEventListener listener) {
      this.xaConnection.removeStatementEventListener(listener);
    }
  }
}
