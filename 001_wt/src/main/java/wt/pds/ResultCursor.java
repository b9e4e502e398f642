package wt.pds;

import wt.pom.WTConnection;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

/**
 * Runs the statements of a statement builder and gives the result rows one at a time, built by its
 * result builder and checked by its access controller.
 */
public interface ResultCursor {

    /** @return the next row, or null when there are no more */
    Object[] next() throws WTException;

    /**
     * Skips rows.
     *
     * @return true if all the rows were skipped, false if the rows ran out first
     */
    boolean advance(int count) throws WTException;

    /** Releases the result sets and statements. */
    void close();

    /** @return the number of rows given so far */
    int getCount();

    /**
     * The most rows this cursor is set to give, next to getCount, which counts the rows given so
     * far.
     */
    int getQueryLimit();

    void setQueryLimit(int queryLimit);

    StatementBuilder getStatementBuilder();

    /**
     * The builder, controller, reset and connection setters may refuse a value by throwing
     * WTPropertyVetoException. setQueryLimit declares no such exception, so it cannot refuse a
     * value with a checked veto.
     */
    void setStatementBuilder(StatementBuilder statementBuilder) throws WTPropertyVetoException;

    ResultBuilder getResultBuilder();

    void setResultBuilder(ResultBuilder resultBuilder) throws WTPropertyVetoException;

    AccessController getAccessController();

    void setAccessController(AccessController accessController) throws WTPropertyVetoException;

    boolean isReset();

    void setReset(boolean reset) throws WTPropertyVetoException;

    /**
     * The connection the statements run on.
     */
    WTConnection getConnection();

    void setConnection(WTConnection connection) throws WTPropertyVetoException;
}
