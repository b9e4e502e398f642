package wt.query;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import wt.dataservice.DataServiceFactory;
import wt.pds.AccessControllerProcessor;
import wt.pds.AttributeMapInfo;
import wt.pds.DMLGenerator;
import wt.pds.StandardDMLGenerator;
import wt.pds.StatementSpec;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

/**
 * A sub-select: a statement used as an operand of a search condition ("x IN (SELECT ...)") or
 * as a table of a FROM clause ("(SELECT ...) alias"). Class attributes of the sub-select that
 * refer to tables of the enclosing query (correlated attributes) are bound to those tables when
 * the expression is rendered.
 */
public class SubSelectExpression extends AbstractTableExpression implements RelationalExpression, Externalizable {

    private static final String CLASSNAME = SubSelectExpression.class.getName();

    static final long serialVersionUID = 1;

    public static final long EXTERNALIZATION_VERSION_UID = -3319476618339725718L;

    private StatementSpec subSelect;
    /**
     * False means the sub-select is an operand of a condition.
     */
    private boolean tableExpression = false;

    /**
     * Fetched on first use and shared by all instances.
     */
    private static DMLGenerator dmlGenerator = null;

    /** Needed for externalization. */
    public SubSelectExpression() {
    }

    public SubSelectExpression(StatementSpec subSelect) {
        this.subSelect = subSelect;
    }

    public StatementSpec getSubSelect() {
        return subSelect;
    }

    /** @return true if the sub-select is a table of a FROM clause */
    public boolean isTableExpression() {
        return tableExpression;
    }

    public void setTableExpression(boolean tableExpression) {
        this.tableExpression = tableExpression;
    }

    public List getCorrelatedClassAttributes() {
        return subSelect.getCorrelatedClassAttributes();
    }

    @Override
    public Object getBindParameter() throws WTException {
        try {
            // Chunking is turned off here and again in buildStatement before any statement is
            // built.
            subSelect.getStatementBuilder().setChunkingEnabled(false);
        } catch (WTPropertyVetoException e) {
            throw new WTException(e);
        }
        // a sub-select that gives no statement (its tables are empty) is written as an empty one, without parameters
        if (buildStatement(true) == null)
            return null;
        // buildStatement has already set useBind to true on subSelect, and the parameters are
        // gathered under that setting.
        return StandardDMLGenerator.buildBindParameters(subSelect);
    }

    /** @return true when advanced query is not enabled */
    @Override
    public boolean isAdvancedQuery() throws WTException {
        return !isAdvancedQueryEnabled();
    }

    /** @return the primary class of the sub-select, whose attributes it selects */
    @Override
    public Class getTableClass() {
        // Null when there is no sub-select, as after the no-arg constructor before readExternal.
        return subSelect == null ? null : subSelect.getPrimaryClass();
    }

    /**
     * As an operand the sub-select takes no FROM positions of the enclosing query; its tables
     * belong to its own statement.
     */
    public int getFromCount() {
        return 0;
    }

    public int validate(TableExpression[] tables, int position) throws QueryException {
        return 0;
    }

    public int setFromAlias(String[] aliases, int position) {
        return 0;
    }

    public List getClassAttributes() {
        return null;
    }

    /**
     * @return the sub-select SQL in parentheses, or null if the statement gives none
     */
    public String getExpression(boolean useBind, Vector tables, Vector aliases, boolean outerJoin) throws QueryException {
        // Correlated attributes are bound before the statement is built, so their columns render
        // against the enclosing query's tables.
        handleCorrelatedAttributes(tables, aliases);
        try {
            return buildStatement(useBind);
        } catch (QueryException e) {
            // QueryException is a WTException, so it must be caught first to pass through
            // unwrapped.
            throw e;
        } catch (WTException e) {
            throw new QueryException(e);
        }
    }

    /**
     * @return the sub-select SQL followed by the alias, as a table of a FROM clause
     */
    @Override
    public String getExpression(AttributeMapInfo attributeMapInfo, AccessControllerProcessor accessControllerProcessor,
            String alias, int aliasIndex, boolean usedByCommand, boolean searchSources, boolean searchTargets)
            throws WTException {
        // Uses this table expression's own isUseBind setting, as the FROM-clause form takes no
        // bind flag.
        String statement = buildStatement(isUseBind());
        if (statement == null) {
            // Instead of null, a dummy sub-select with the alias fills the FROM entry.
            return getDMLGenerator().buildDummySubSelectStatement(subSelect, alias);
        }
        // With alias "A0" this gives the statement followed by " A0"; with no alias, the bare
        // statement.
        return (alias == null) ? statement : statement + ' ' + alias;
    }

    private String buildStatement(boolean useBind) throws WTException {
        try {
            // Sets useBind on the shared subSelect, so the last build's setting is the one it
            // keeps.
            subSelect.setUseBind(useBind);
            subSelect.getStatementBuilder().setChunkingEnabled(false);
        } catch (WTPropertyVetoException e) {
            throw new QueryException(e);
        }
        return getDMLGenerator().buildSubSelectStatement(subSelect, null);
    }

    /**
     * Binds the correlated attributes of the sub-select to the enclosing query's tables with the
     * same alias (the first table when no alias matches).
     */
    public void handleCorrelatedAttributes(Vector tables, Vector aliases) {
        // The alias count bounds the lookup into tables as well, so tables must be at least as
        // long as aliases.
        int aliasCount = (aliases == null || tables == null) ? 0 : aliases.size();
        if (aliasCount == 0) {
            return;
        }
        List correlated = getCorrelatedClassAttributes();
        if (correlated == null) {
            return;
        }
        for (Iterator it = correlated.iterator(); it.hasNext();) {
            ClassAttribute attribute = (ClassAttribute) it.next();
            String fromAlias = attribute.getFromAlias();
            // Index 0 is the default: an attribute with no alias, or with an alias not found,
            // binds to the first table. Matching ignores case, and the first match wins.
            int index = 0;
            if (fromAlias != null) {
                for (int i = 0; i < aliasCount; i++) {
                    if (fromAlias.equalsIgnoreCase((String) aliases.elementAt(i))) {
                        index = i;
                        break;
                    }
                }
            }
            attribute.setCorrelatedTable((TableExpression) tables.elementAt(index));
        }
    }

    @Override
    public Object clone() {
        SubSelectExpression clone = (SubSelectExpression) super.clone();
        // advancedQueryEnabled is set on the clone from this object after super.clone.
        clone.setAdvancedQueryEnabled(isAdvancedQueryEnabled());
        return clone;
    }

    @Override
    public void writeExternal(ObjectOutput output) throws IOException {
        // The version goes first so readExternal can reject another layout before reading any
        // field. The write order (version, super, subSelect, tableExpression) must match
        // readExternal.
        output.writeLong(EXTERNALIZATION_VERSION_UID);
        super.writeExternal(output);
        output.writeObject(subSelect);
        output.writeBoolean(tableExpression);
    }

    @Override
    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        long version = input.readLong();
        // Any other version is rejected. Changing what is written needs a new
        // EXTERNALIZATION_VERSION_UID.
        if (version != EXTERNALIZATION_VERSION_UID) {
            throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc "
                    + "externalizationVersionUID=" + version + " local class externalizationVersionUID="
                    + EXTERNALIZATION_VERSION_UID);
        }
        super.readExternal(input);
        subSelect = (StatementSpec) input.readObject();
        tableExpression = input.readBoolean();
    }

    @Override
    public String toString() {
        return "(" + subSelect + ")";
    }

    private static DMLGenerator getDMLGenerator() {
        if (dmlGenerator == null) {
            dmlGenerator = (DMLGenerator) DataServiceFactory.getDefault().get(DMLGenerator.class);
        }
        return dmlGenerator;
    }
}
