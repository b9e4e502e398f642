/*
 * Base class for builders that keep a set of SQL statement strings, a fetch size and a chunking
 * flag, and turn one statement into a bound PreparedStatement on request. Subclasses supply the
 * bind values for each statement index through getStatementBindParameters. getStatement joins the
 * stored SQL at that index with those values through the static helper, which logs, prepares and
 * binds the statement. State survives Externalizable round trips because a version id is written
 * first and reads are dispatched on it, so writeExternal and the version readers must keep the
 * same field order.
 */
package wt.pds;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Vector;

import org.apache.log4j.Logger;

import wt.dataservice.DataServiceFactory;
import wt.dataservice.SQLServer;
import wt.fc.EvolvableHelper;
import wt.log4j.LogR;
import wt.method.RemoteMethodServer;
import wt.pom.DatastoreException;
import wt.pom.PersistenceException;
import wt.pom.WTConnection;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

public abstract class BasicStatementBuilder implements StatementBuilder, Externalizable {

  /**
   * Resource file with messages for logging.
   */
  private static final String RESOURCE = "wt.pds.pdsResource";

  /**
   * Fully qualified classname for this class.<BR>
   */
  private static final String CLASSNAME = BasicStatementBuilder.class.getName();

  /**
   * Indexed by statement id; getStatement reads the entry at stmtId, so ids must be within this
   * array's range.
   */
  private String[] sqlStatements;
  /**
   * -1 by default; the SQL log line includes the fetch size only when it is zero or more and debug
   * logging is on.
   */
  private int fetchSize = -1;
  private boolean chunkingEnabled = true;

  static final long serialVersionUID = 1;
  /**
   * Written first by writeExternal; readVersion compares the stream's first long against this to
   * choose the reader.
   */
  public static final long EXTERNALIZATION_VERSION_UID = 6381643904732273827L;

  /**
   * The only other id this class reads on its own; any other id makes readOldVersion throw
   * InvalidClassException.
   */
  protected static final long OLD_FORMAT_VERSION_UID = 5228622892749162382L;

  private static final Logger SQL_LOGGER = LogR.getLogger("wt.pom.sql");

  private static final boolean SERVER = RemoteMethodServer.ServerFlag;
  protected static DMLGenerator DMLGENERATOR; 
  
  static {
    // The generator is looked up only in a server process; elsewhere DMLGENERATOR stays null, so
    // code that uses it outside the server gets null.
    if (SERVER) {
      DMLGENERATOR = (DMLGenerator)DataServiceFactory.getDefault().get(DMLGenerator.class);
    } else {
      DMLGENERATOR = null;
    }
  }

	public void writeExternal( ObjectOutput output ) throws IOException
	{
		// The order is version id, chunking flag, fetch size, statement array;
		// readVersion6381643904732273827L reads in the same order, so both must change together.
		output.writeLong( EXTERNALIZATION_VERSION_UID );
		output.writeBoolean( chunkingEnabled );
		output.writeInt( fetchSize );
		output.writeObject( sqlStatements );
	}


	public void readExternal( ObjectInput input ) throws IOException, ClassNotFoundException
	{
		long version = input.readLong();
		readVersion( this, input, version, false, false );
	}

	protected boolean readVersion( BasicStatementBuilder obj, ObjectInput input, long version, boolean ignore, boolean superUsed ) throws IOException, ClassNotFoundException
	{
		boolean superReadVersionUsed = true;

  	// The current format is read directly. Any other id goes through readOldVersion, which accepts
  	// only OLD_FORMAT_VERSION_UID. After a successful old read, a PDSObjectInput source also calls
  	// EvolvableHelper's rewrite request.
  	if( version == EXTERNALIZATION_VERSION_UID ) {
  	  superReadVersionUsed = readVersion6381643904732273827L( input, version, superUsed );
    } else {
    	superReadVersionUsed = readOldVersion( input, version, ignore, superUsed );

    	if (input instanceof PDSObjectInput) {
        EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
      }
    }
    return superReadVersionUsed;
	}

	private boolean readOldVersion( ObjectInput input, long version, boolean ignore, boolean superUsed ) throws IOException, ClassNotFoundException
	{
		boolean superReadVersionUsed = true;

  	// The old format holds the same three fields in the same order as the current one; only the
  	// leading id differs.
  	if( version == OLD_FORMAT_VERSION_UID ) {
  		chunkingEnabled = input.readBoolean();
			fetchSize = input.readInt();
			sqlStatements = (String[])input.readObject();
		}  else {
			throw new InvalidClassException( CLASSNAME, "Local class not compatible: stream classdesc " + "externalizationVersionUID=" + version + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID );
		}

    return superReadVersionUsed;
  }

  /**
   * Returns the prepared statement for the given index.
   */
  public PreparedStatement getStatement(WTConnection connection, int stmtId)
      throws PersistenceException {
    // stmtId selects the SQL string and is also passed as the helper's bindStart argument.
    return BasicStatementBuilder.getStatement(connection,
        sqlStatements[stmtId], getStatementBindParameters(stmtId), stmtId,
        fetchSize, getClass());
  }

  /**
   * Acts as proxy to {@link BindParameterUtil}
   */
  public static void appendBindParameter(Object value, Vector parameters) {
    BindParameterUtil.appendBindParameter(value, parameters);
  }

  /**
   * Assumed to be called by objects that know if the will get a Vector back or
   * a singular object. Other query builders should use appendBindParameter.
   * Inserts an objects into a vector. If the bindValue is a vector then the
   * contained objects are inserted depth-first.
   * 
   * @return number of bind parameter entries added
   */
  public static int insertBindParameterAt(Object bindValue, int insertAt,
      Vector bindParams) {
    // Example: for a Vector holding a and a Vector of b and c, with insertAt 2, a goes to 2
    // (result 1), then the nested vector puts b at 3 and c at 4 and returns 2, so 3 is returned. A
    // null value or an empty Vector adds nothing and returns 0.
    int result = 0;
    if (bindValue != null) {
      if (bindValue instanceof Vector) {
        Enumeration elements = ((Vector) bindValue).elements();
        while (elements.hasMoreElements()) {
          // Adding result to insertAt moves the insert point past the entries already placed,
          // which keeps the flattened values in their input order.
          result += insertBindParameterAt(elements.nextElement(), insertAt
              + result, bindParams);
        }
      } else {
        bindParams.insertElementAt(bindValue, insertAt);
        result = 1;
      }
    }
    return result;
  }

  // ///////////////////////////////////////////////////////////////
  // Abstract methods follow
  // ///////////////////////////////////////////////////////////////

  /** Returns a vector containing bind parameter values */
  public abstract Vector getStatementBindParameters(int statementId)
      throws PersistenceException;

  /**
   * Builds the SQL statements.
   * 
   * @param result
   *          result builder
   * @param connection
   *          connection being used
   * @param customSelect
   *          custom select flag
   */
  public String[] buildSQL(ResultBuilder result, WTConnection connection,
      boolean customSelect) throws PersistenceException {

    // Delegates to the four-argument overload with its last flag set to false.
    return buildSQL(result, connection, customSelect, false);
  }

  // ///////////////////////////////////////////////////////////////
  // Public methods follow
  // ///////////////////////////////////////////////////////////////

  /** Returns SQL statements */
  public String[] getSqlStatements() {
    return sqlStatements;
  }

  /** Sets the SQL statements */
  protected void setSqlStatements(String[] sqlStatements)
      throws WTPropertyVetoException {
    this.sqlStatements = sqlStatements;
  }

  /** Returns the number of SQL statements */
  public int getStatementCount() {
    // Null statements count as zero rather than throwing.
    return (sqlStatements == null) ? 0 : sqlStatements.length;
  }

  /** Returns the fetch size. */
  public int getFetchSize() {
    return fetchSize;
  }

  /** Sets the fetch size. */
  public void setFetchSize(int fetchSize) {
    this.fetchSize = fetchSize;
  }

  public boolean isChunkingEnabled() {
    return chunkingEnabled;
  }

  public void setChunkingEnabled(boolean chunkingEnabled)
      throws WTPropertyVetoException {
    this.chunkingEnabled = chunkingEnabled;
  }

	private boolean readVersion6381643904732273827L( ObjectInput input, long version, boolean superUsed ) throws IOException, ClassNotFoundException
	{
  	chunkingEnabled = input.readBoolean();
  	fetchSize = input.readInt();
  	sqlStatements = (String[])input.readObject();

    return true;
  }

  protected void clone( BasicStatementBuilder bsb )
  {
  	if( sqlStatements != null ) {
  		// bsb gets a fresh array, so later changes to one builder's array entries do not show in
  		// the other; this branch runs only when this builder has statements.
  		bsb.sqlStatements = new String[sqlStatements.length];
  		bsb.fetchSize = fetchSize;
  		System.arraycopy( sqlStatements, 0, bsb.sqlStatements, 0, sqlStatements.length );
  	}
  }

  /**
   * Returns the PreparedStatement for the specified query with its bind
   * parameters bound.
   */
  static PreparedStatement getStatement(WTConnection connection, String query,
      Object bindParameter, int bindStart, int fetchSize, Class fromClass)
      throws PersistenceException {
    // Returns null without logging or preparing when query is null.
    PreparedStatement statement = null;
    if (query != null) {
      if (SQL_LOGGER.isInfoEnabled()) {
        // The fetch size is logged only at debug level and only when it is zero or more; otherwise
        // the info line shows just the query and the bind values.
        if (SQL_LOGGER.isDebugEnabled() && fetchSize >= 0) {
          SQL_LOGGER.info("Query(" + fromClass.getName() + ")="
              + query + "; Bind Parameters=" + bindParameter 
              + " FetchSize=" 
              + fetchSize);
        } else {
          SQL_LOGGER.info("Query(" + fromClass.getName() + ")="
              + query + "; Bind Parameters=" + bindParameter);
        }
      }

      boolean statementSet = false;
      try {
    	statement = connection.prepareStatement(query, fetchSize);

	    // For an SQLServer datastore the binding call gets an extra true argument; other
	    // datastores use the five-argument form. Both start binding at position 1.
	    if (DataServiceFactory.getDefault().getDatastore() instanceof SQLServer)
    	   {
    		BindParameterUtil.bindStatementParameters(connection, statement,
    				bindStart, bindParameter, 1, true);
    	   }
    	   else
    	   {
    		BindParameterUtil.bindStatementParameters(connection, statement,
    				bindStart, bindParameter, 1);
    	   }
        // Set only after preparing and binding both succeed; the finally block uses it to free a
        // statement that was prepared but not fully bound, whatever exception caused the failure.
        statementSet = true;
      } catch (SQLException e) {
        // SQL errors are wrapped together with the query text; a PersistenceException passes
        // through unchanged, and any other WTException is wrapped in a PersistenceException.
        throw new DatastoreException(e,query);
      } catch (PersistenceException e) {
        throw e;
      } catch (WTException e) {
        throw new PersistenceException(e);
      } finally {
        // if statement not set we dispose of it.
        if (!statementSet && statement != null) {
          connection.freeStatement(query, statement, true);
        }
      }
    }

    return statement;
  }
}
