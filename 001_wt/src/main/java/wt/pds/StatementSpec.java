package wt.pds;

import java.util.List;
import java.util.Locale;

import wt.util.WTException;
import wt.util.WTPropertyVetoException;

/**
 * A statement to run against the datastore (a query): it gives the builder of its SQL, the builder
 * of its results, and the cursor that reads them.
 */
public interface StatementSpec {

    StatementBuilder getStatementBuilder();

    ResultBuilder getResultBuilder();

    ResultCursor getResultCursor();

    /** @return the class whose datastore runs the statement */
    Class getPrimaryClass();

    /**
     * This tells whether values go to the SQL as bind parameters. The flag is changed through
     * setUseBind, which may veto the change.
     */
    boolean isUseBind();

    void setUseBind(boolean useBind) throws WTPropertyVetoException;

    /** @return the greatest number of results, -1 for no limit */
    int getQueryLimit();

    /**
     * The fetch size for the results. It is paired with setFetchSize, which may veto a value.
     */
    int getFetchSize();

    /** @return true if the results may be read by a thread of their own */
    boolean isConcurrentEnabled();

    /** @return true if the results are one object per row */
    boolean isSingleResultCompatible();

    /** @return true if the statement uses advanced query features */
    boolean isAdvancedQuery() throws WTException;

    /**
     * This only tells whether advanced features are allowed. isAdvancedQuery tells whether the
     * statement uses them.
     */
    boolean isAdvancedQueryEnabled();

    void setAdvancedQueryEnabled(boolean advancedQueryEnabled);

    void setFetchSize(int fetchSize) throws WTPropertyVetoException;

    void setConcurrentEnabled(boolean concurrentEnabled) throws WTPropertyVetoException;

    /**
     * Distinct and aggregate selects are reported apart from isSingleResultCompatible.
     */
    boolean isDistinct();

    boolean isAggregateSelect();

    /** @return the number of bind parameters of the statement */
    int getBindParameterCount();

    /** Replaces the value of the bind parameter of the given index. */
    void setBindParameterAt(Object parameter, int index);

    /** @return the class attributes that refer to an enclosing statement (correlated sub-select) */
    List getCorrelatedClassAttributes();

    /**
     * The locale may be refused with a WTException.
     */
    void setLocale(Locale locale) throws WTException;
}
