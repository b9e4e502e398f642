/*
 * Holds a page of a query (offset and range) around a primary statement that does the real work.
 * Most StatementSpec methods forward straight to that statement, so it must be set before they are
 * called. Only getPrimaryClass and isAdvancedQueryEnabled check it for null. writeExternal writes
 * a version number, offset, range and the statement. readExternal reads them back through
 * readVersion, which rejects a stream written with another version number.
 */
package wt.query;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.List;
import java.util.Locale;

import wt.pds.ResultBuilder;
import wt.pds.ResultCursor;
import wt.pds.StatementBuilder;
import wt.pds.StatementSpec;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

/**
 * A query that returns one page of its results: range rows from offset on. The query itself is
 * the primary statement, to which the statement methods are passed on.
 */
public abstract class PageableQuerySpec implements StatementSpec, Externalizable {

    /**
     * Used as the class name in the version mismatch message.
     */
    private static final String CLASSNAME = PageableQuerySpec.class.getName();

    static final long serialVersionUID = 1;

    /**
     * Written first to every stream and compared on read, so changing it makes streams written
     * before unreadable.
     */
    public static final long EXTERNALIZATION_VERSION_UID = 674098102690370944L;

    /**
     * Null until set by a constructor or setter; the forwarding methods rely on it being present.
     */
    private StatementSpec primaryStatement;
    /**
     * Defaults of 0 hold until the setters or readVersion replace them.
     */
    private int offset = 0;
    private int range = 0;

    public StatementSpec getPrimaryStatement() {
        return primaryStatement;
    }

    public void setPrimaryStatement(StatementSpec primaryStatement) throws WTPropertyVetoException {
        this.primaryStatement = primaryStatement;
    }

    /** @return position of the first row of the page (0 based) */
    public int getOffset() {
        return offset;
    }

    public void setOffset(int offset) throws WTPropertyVetoException {
        this.offset = offset;
    }

    /** @return number of rows of the page */
    public int getRange() {
        return range;
    }

    public void setRange(int range) throws WTPropertyVetoException {
        this.range = range;
    }

    public int getBindParameterCount() {
        return primaryStatement.getBindParameterCount();
    }

    public List getCorrelatedClassAttributes() {
        return primaryStatement.getCorrelatedClassAttributes();
    }

    public int getFetchSize() {
        return primaryStatement.getFetchSize();
    }

    public void setFetchSize(int fetchSize) throws WTPropertyVetoException {
        primaryStatement.setFetchSize(fetchSize);
    }

    public Class getPrimaryClass() {
        // Null rather than a NullPointerException when no statement is set yet.
        return primaryStatement == null ? null : primaryStatement.getPrimaryClass();
    }

    public int getQueryLimit() {
        return primaryStatement.getQueryLimit();
    }

    public ResultBuilder getResultBuilder() {
        return primaryStatement.getResultBuilder();
    }

    public ResultCursor getResultCursor() {
        return primaryStatement.getResultCursor();
    }

    public StatementBuilder getStatementBuilder() {
        return primaryStatement.getStatementBuilder();
    }

    public boolean isAdvancedQuery() throws WTException {
        return primaryStatement.isAdvancedQuery();
    }

    public boolean isAdvancedQueryEnabled() {
        // False when no statement is set, instead of failing.
        return primaryStatement != null && primaryStatement.isAdvancedQueryEnabled();
    }

    public void setAdvancedQueryEnabled(boolean enabled) {
        primaryStatement.setAdvancedQueryEnabled(enabled);
    }

    public boolean isAggregateSelect() {
        return primaryStatement.isAggregateSelect();
    }

    public boolean isConcurrentEnabled() {
        return primaryStatement.isConcurrentEnabled();
    }

    public void setConcurrentEnabled(boolean enabled) throws WTPropertyVetoException {
        primaryStatement.setConcurrentEnabled(enabled);
    }

    public boolean isDistinct() {
        return primaryStatement.isDistinct();
    }

    public boolean isSingleResultCompatible() {
        return primaryStatement.isSingleResultCompatible();
    }

    public boolean isUseBind() {
        return primaryStatement.isUseBind();
    }

    public void setUseBind(boolean useBind) throws WTPropertyVetoException {
        primaryStatement.setUseBind(useBind);
    }

    public void setBindParameterAt(Object value, int index) {
        primaryStatement.setBindParameterAt(value, index);
    }

    public void setLocale(Locale locale) throws WTException {
        primaryStatement.setLocale(locale);
    }

    public void writeExternal(ObjectOutput output) throws IOException {
        // The write order here (version, offset, range, statement) must match the read order in
        // readVersion.
        output.writeLong(EXTERNALIZATION_VERSION_UID);
        output.writeInt(offset);
        output.writeInt(range);
        output.writeObject(primaryStatement);
    }

    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        // The version is read before anything else and handed to readVersion to check.
        readVersion(this, input, input.readLong(), false, false);
    }

    /**
     * Reads the data of this class for the given externalization version.
     *
     * @return true if the data was read
     */
    protected boolean readVersion(PageableQuerySpec thisObject, ObjectInput input, long version, boolean passThrough,
            boolean superDone) throws IOException, ClassNotFoundException {
        // A mismatch throws InvalidClassException naming both numbers; nothing else is read.
        if (version != EXTERNALIZATION_VERSION_UID) {
            throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc "
                    + "externalizationVersionUID=" + version + " local class externalizationVersionUID="
                    + EXTERNALIZATION_VERSION_UID);
        }
        // Fields are read in the order writeExternal wrote them, so true is returned only after
        // all three are read.
        offset = input.readInt();
        range = input.readInt();
        primaryStatement = (StatementSpec) input.readObject();
        return true;
    }

    @Override
    public String toString() {
        // The class name, offset and range, then the primary statement's own text.
        return getClass().getName() + "[offset=" + offset + ", range=" + range + "] " + primaryStatement;
    }
}
