package wt.pds;

import java.sql.PreparedStatement;
import java.util.Vector;

import wt.pom.PersistenceException;
import wt.pom.WTConnection;
import wt.util.WTPropertyVetoException;

/**
 * Builds the SQL statements of a statement spec and prepares them, with their bind parameters,
 * on a connection.
 */
public interface StatementBuilder {

    /**
     * Builds the SQL statements.
     *
     * @param isComponent true when the statement is a component of a compound statement
     * @return the statements
     */
    String[] buildSQL(ResultBuilder resultBuilder, WTConnection connection, boolean isComponent, boolean useBind)
            throws PersistenceException;

    /**
     * This overload takes customSelect in place of the component and bind flags.
     */
    String[] buildSQL(ResultBuilder resultBuilder, WTConnection connection, boolean customSelect)
            throws PersistenceException;

    String[] getSqlStatements();

    int getStatementCount();

    /** @return the statement of the given index, prepared with its bind parameters */
    PreparedStatement getStatement(WTConnection connection, int statementId) throws PersistenceException;

    /**
     * These are the bind parameters of the statement with the same id that getStatement takes.
     */
    Vector getStatementBindParameters(int statementId) throws PersistenceException;

    int getFetchSize();

    void setFetchSize(int fetchSize);

    boolean isChunkingEnabled();

    /**
     * Turning chunking on or off may be vetoed.
     */
    void setChunkingEnabled(boolean chunkingEnabled) throws WTPropertyVetoException;
}
