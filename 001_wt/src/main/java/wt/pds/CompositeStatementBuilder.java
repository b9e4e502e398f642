/*
 * Builds the SQL of a composite query by asking the statement builder of each component
 * StatementSpec for its statements, in component order, and joining them into one array. For each
 * statement it records which component built it and its position within that component.
 * getComponentIndex and getStatementBindParameters use these records to route a statement index
 * back to its component, so buildSQL must run before either is called. The components and the
 * converted flag are externalized behind a version number, while the transient index arrays come
 * only from buildSQL.
 */
package wt.pds;

import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import wt.pom.PersistenceException;
import wt.pom.WTConnection;
import wt.util.WTPropertyVetoException;

/**
 * The statement builder of a composite query: each component query is built and run as statements
 * of its own, one after the other, and its rows are built by its own result builder.
 */
public class CompositeStatementBuilder extends BasicStatementBuilder {

    static final long serialVersionUID = 1L;
    public static final long EXTERNALIZATION_VERSION_UID = -1364829520843921087L;

    private Vector components = new Vector();
    private boolean convertedFromCompound;
    /** For each statement built, the index of its component and its index in the component. */
    private transient int[] statementComponents;
    /**
     * Parallel to statementComponents. Entry k is the index that statement k had in its
     * component's own SQL array, and it is passed back to that component's builder as the
     * statement id.
     */
    private transient int[] componentStatements;

    public CompositeStatementBuilder() {
    }

    public Vector getComponents() {
        return components;
    }

    public void setComponents(Vector components) {
        this.components = components;
    }

    /** @return true if the composite query stands for a compound query it was converted from */
    public boolean isConvertedFromCompound() {
        return convertedFromCompound;
    }

    public void setConvertedFromCompound(boolean convertedFromCompound) {
        this.convertedFromCompound = convertedFromCompound;
    }

    /** @return the index of the component that built the statement of the given index */
    public int getComponentIndex(int statementIndex) {
        return statementComponents[statementIndex];
    }

    @Override
    public String[] buildSQL(ResultBuilder resultBuilder, WTConnection connection, boolean isComponent, boolean useBind)
            throws PersistenceException {
        List<String> statements = new ArrayList<String>();
        List<int[]> origins = new ArrayList<int[]>();
        try {
            for (int i = 0; i < components.size(); i++) {
                StatementSpec spec = (StatementSpec) components.elementAt(i);
                ResultBuilder componentBuilder = spec.getResultBuilder();
                // The component's builder shares the parent's attribute map and access controller
                // processor. It is registered under index i, and CompositeResultBuilder records it
                // there to build that component's rows later.
                componentBuilder.setAttributeMapInfo(resultBuilder.getAttributeMapInfo());
                componentBuilder.setAccessControllerProcessor(resultBuilder.getAccessControllerProcessor());
                resultBuilder.setCurrentResultBuilder(componentBuilder, i);
                // Each component is built as a standalone statement (isComponent false). It uses
                // bind variables only when both the caller and the component spec allow them.
                String[] sql = spec.getStatementBuilder().buildSQL(componentBuilder, connection, false, useBind && spec.isUseBind());
                // A component that returns null adds no statements and no entries to the index
                // arrays.
                for (int j = 0; sql != null && j < sql.length; j++) {
                    statements.add(sql[j]);
                    origins.add(new int[] { i, j });
                }
            }
            // Example: if component 0 builds two statements and component 1 builds one,
            // statementComponents becomes {0, 0, 1} and componentStatements becomes {0, 1, 0}.
            statementComponents = new int[origins.size()];
            componentStatements = new int[origins.size()];
            for (int k = 0; k < origins.size(); k++) {
                statementComponents[k] = origins.get(k)[0];
                componentStatements[k] = origins.get(k)[1];
            }
            // When no component produced any SQL, null is stored and returned rather than an empty
            // array.
            String[] sqlStatements = statements.isEmpty() ? null : statements.toArray(new String[statements.size()]);
            setSqlStatements(sqlStatements);
            return sqlStatements;
        } catch (WTPropertyVetoException e) {
            throw new PersistenceException(e);
        }
    }

    @Override
    public Vector getStatementBindParameters(int statementId) throws PersistenceException {
        StatementSpec spec = (StatementSpec) components.elementAt(statementComponents[statementId]);
        return spec.getStatementBuilder().getStatementBindParameters(componentStatements[statementId]);
    }

    @Override
    public void writeExternal(ObjectOutput output) throws IOException {
        output.writeLong(EXTERNALIZATION_VERSION_UID);
        super.writeExternal(output);
        output.writeObject(components);
        output.writeBoolean(convertedFromCompound);
    }

    @Override
    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        long version = input.readLong();
        // A stream written under a different version number is rejected before any state is read.
        if (version != EXTERNALIZATION_VERSION_UID) {
            throw new InvalidClassException(getClass().getName(), "Local class not compatible: stream classdesc externalizationVersionUID="
                    + version + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
        }
        super.readExternal(input);
        components = (Vector) input.readObject();
        convertedFromCompound = input.readBoolean();
    }
}
