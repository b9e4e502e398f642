package wt.pds.postgreSQL;

import java.sql.SQLException;

import wt.pds.SQLDatabasePds;

/**
 * The persistent data service of a PostgreSQL datastore: the SQL for the session id and the
 * sequences, and the reading of PostgreSQL's SQLSTATE codes.
 */
public class PostgreSQLPds extends SQLDatabasePds
{
  private static final String UNIQUE_VIOLATION = "23505";
  private static final String LOCK_NOT_AVAILABLE = "55P03";
  private static final String DEADLOCK_DETECTED = "40P01";
  private static final String SERIALIZATION_FAILURE = "40001";

  public PostgreSQLPds() {
    super();
  }

  public String getSessionIdSQL() {
    return "SELECT pg_backend_pid()";
  }

  protected String getNextSequenceSQL(String frn, boolean needSuffix) {
    // The sequence name goes inside single quotes, and nextval resolves it to the sequence.
    return "SELECT nextval('" + getSequenceName(frn, needSuffix) + "')";
  }

  protected String getCurrentSequenceSQL(String frn, boolean needSuffix) {
    // last_value is read from the sequence itself, so this works even when nextval has not run in
    // this session (currval would fail then).
    return "SELECT last_value FROM " + getSequenceName(frn, needSuffix);
  }

  protected boolean isUniquenessViolation(SQLException se) {
    return UNIQUE_VIOLATION.equals(se.getSQLState());
  }

  protected boolean isRowLocked(SQLException se) {
    return LOCK_NOT_AVAILABLE.equals(se.getSQLState());
  }

  protected boolean isDeadLocked(SQLException se) {
    return DEADLOCK_DETECTED.equals(se.getSQLState());
  }

  /** A deadlock or serialization failure aborts the PostgreSQL transaction. */
  protected boolean isRollbackRequired(SQLException e) {
    // Both SQLSTATEs abort the transaction, so it must be rolled back before the connection is
    // used again.
    return isDeadLocked(e) || SERIALIZATION_FAILURE.equals(e.getSQLState());
  }

  /** PostgreSQL reports its errors by SQLSTATE, the JDBC error code is 0. */
  protected boolean isConnectionLost(SQLException e) {
    // The null check keeps _isConnectionLost from a null argument; an error without SQLSTATE never
    // counts as a lost connection.
    return e.getSQLState() != null && _isConnectionLost(e.getSQLState());
  }

  protected boolean isConnectionRecoverable(SQLException e) {
    return e.getSQLState() != null && _isConnectionRecoverable(e.getSQLState());
  }
}
