/*
 * Describes a statement that reads persistable objects by the identifiers an OidArray holds. The
 * constructor hands the array to an ObjectReferenceStatementBuilder and registers one
 * PersistableItemBuilder at index 0 in a SequentialResultBuilder, so each row yields one object.
 * Fetch size is kept by the statement builder and the query limit by the cursor, and the spec only
 * forwards to them. The spec is never distinct, aggregate or advanced, and has no bind parameters
 * of its own.
 */
package wt.pds;

import java.io.Serializable;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

import wt.fc.Persistable;
import wt.pom.DBProperties;
import wt.util.WTPropertyVetoException;

/**
 * The statement that reads ("inflates") the objects whose identifiers an OidArray holds: one row
 * per object, built by a persistable item builder.
 */
public class InflateSpec implements StatementSpec, Serializable {

    private static final long serialVersionUID = 1L;

    private final ObjectReferenceStatementBuilder statementBuilder = new ObjectReferenceStatementBuilder();
    private final SequentialResultBuilder resultBuilder = new SequentialResultBuilder();
    private final ResultCursor resultCursor = new BasicResultCursor();
    /**
     * Starts from the datastore-wide setting; setUseBind overrides it for this spec alone.
     */
    private boolean useBind = DBProperties.USE_BIND;
    private boolean advancedQueryEnabled;
    private boolean concurrentEnabled;
    private Locale locale;

    public InflateSpec(OidArray oidArray) throws WTPropertyVetoException {
        statementBuilder.setOidArray(oidArray);
        resultBuilder.addItemBuilder(new PersistableItemBuilder(0));
    }

    public StatementBuilder getStatementBuilder() {
        return statementBuilder;
    }

    public ResultBuilder getResultBuilder() {
        return resultBuilder;
    }

    public ResultCursor getResultCursor() {
        return resultCursor;
    }

    public Class getPrimaryClass() {
        return Persistable.class;
    }

    public boolean isUseBind() {
        return useBind;
    }

    public void setUseBind(boolean useBind) throws WTPropertyVetoException {
        this.useBind = useBind;
    }

    /**
     * The spec has no setter for the limit, so it is changed through the cursor returned by
     * getResultCursor.
     */
    public int getQueryLimit() {
        return resultCursor.getQueryLimit();
    }

    public int getFetchSize() {
        return statementBuilder.getFetchSize();
    }

    public boolean isConcurrentEnabled() {
        return concurrentEnabled;
    }

    public boolean isSingleResultCompatible() {
        return true;
    }

    public boolean isAdvancedQuery() {
        return false;
    }

    public boolean isAdvancedQueryEnabled() {
        return advancedQueryEnabled;
    }

    public void setAdvancedQueryEnabled(boolean advancedQueryEnabled) {
        this.advancedQueryEnabled = advancedQueryEnabled;
    }

    public void setFetchSize(int fetchSize) throws WTPropertyVetoException {
        statementBuilder.setFetchSize(fetchSize);
    }

    public void setConcurrentEnabled(boolean concurrentEnabled) throws WTPropertyVetoException {
        this.concurrentEnabled = concurrentEnabled;
    }

    public boolean isDistinct() {
        return false;
    }

    public boolean isAggregateSelect() {
        return false;
    }

    /**
     * Zero matches setBindParameterAt, which rejects every index; index 0, for example, throws
     * with "Index: 0, Size: 0".
     */
    public int getBindParameterCount() {
        return 0;
    }

    /** An inflate statement has no bind parameters of its own to replace. */
    public void setBindParameterAt(Object parameter, int index) {
        throw new IndexOutOfBoundsException("Index: " + index + ", Size: 0");
    }

    /**
     * A new empty Vector is returned on each call, so adding to it changes nothing in the spec.
     */
    public List getCorrelatedClassAttributes() {
        return new Vector();
    }

    /** The objects read do not depend on the locale; it is kept for the statement. */
    public void setLocale(Locale locale) {
        this.locale = locale;
    }
}
