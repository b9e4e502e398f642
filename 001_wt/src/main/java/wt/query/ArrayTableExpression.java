package wt.query;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import wt.dataservice.DataServiceFactory;
import wt.dataservice.DatastoreUtilities;
import wt.pds.AccessControllerProcessor;
import wt.pds.AttributeMapInfo;
import wt.pds.DMLGenerator;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

/**
 * A table made of an array of values (rows), with the given column names. With a datastore array
 * class the values are bound as one array parameter; without one they are written into the
 * statement as constants.
 */
public class ArrayTableExpression extends AbstractTableExpression implements Externalizable {

    private static final String RESOURCE = "wt.query.queryResource";

    static final long serialVersionUID = 1;

    private Class arrayClass;
    private String columnNames;
    private Object values;

    /**
     * Shared by all instances and looked up on first use. Access is not synchronized, so
     * concurrent first calls may each look it up.
     */
    private static DMLGenerator dmlGenerator = null;

    /** Needed for externalization. */
    public ArrayTableExpression() {
    }

    /**
     * @param arrayClass datastore array class of the values, or null
     * @param columnNames column names, comma separated
     * @param values the rows
     */
    public ArrayTableExpression(Class arrayClass, String columnNames, Object values) throws WTException, WTPropertyVetoException {
        // This must run first: it rejects null or blank names, so checkColumnNames never splits
        // null.
        setColumnNames(columnNames);
        // The names are checked here because getExpression writes them into the statement text.
        checkColumnNames(columnNames);
        this.arrayClass = arrayClass;
        this.values = values;
    }

    public Class getArrayClass() {
        return arrayClass;
    }

    public String getColumnNames() {
        return columnNames;
    }

    public void setColumnNames(String columnNames) throws WTPropertyVetoException {
        if (columnNames == null || columnNames.trim().length() == 0) {
            throw new WTPropertyVetoException(RESOURCE, "501", null,
                    new java.beans.PropertyChangeEvent(this, "columnNames", this.columnNames, columnNames));
        }
        this.columnNames = columnNames;
    }

    /**
     * The names go into the statement text, so each word of each comma separated item (a column
     * and its alias) must be a datastore identifier.
     */
    private static void checkColumnNames(String columnNames) throws QueryException {
        String[] items = columnNames.split(",");
        for (int i = 0; i < items.length; i++) {
            // For example, "ID id, NAME" gives the words ID, id and NAME, and each must be an
            // identifier. Spaces around commas are trimmed away.
            String[] words = items[i].trim().split("\\s+");
            for (int j = 0; j < words.length; j++) {
                if (!DatastoreUtilities.isDatastoreIdentifier(words[j])) {
                    throw new QueryException(RESOURCE, "500", new Object[] { columnNames });
                }
            }
        }
    }

    public Object getValues() {
        return values;
    }

    /** @return the values, when they are bound as an array parameter */
    @Override
    public Object getBindParameter() throws WTException {
        // Without an array class the values are written into the statement as constants, so there
        // is nothing to bind.
        return (arrayClass == null) ? null : values;
    }

    @Override
    public String getExpression(AttributeMapInfo attributeMapInfo, AccessControllerProcessor accessControllerProcessor,
            String alias, int aliasIndex, boolean usedByCommand, boolean searchSources, boolean searchTargets)
            throws WTException {
        // The arrayClass passed here decides between binding and inlining, so it must agree with
        // getBindParameter.
        return getDMLGenerator().buildArrayTableExpression(alias, arrayClass, columnNames, values, -1);
    }

    @Override
    public void writeExternal(ObjectOutput output) throws IOException {
        // The fields must be written in the same order that readExternal reads them, after the
        // superclass's state.
        super.writeExternal(output);
        output.writeObject(arrayClass);
        output.writeObject(columnNames);
        output.writeObject(values);
    }

    @Override
    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        super.readExternal(input);
        arrayClass = (Class) input.readObject();
        columnNames = (String) input.readObject();
        values = input.readObject();
    }

    @Override
    public String toString() {
        return "ArrayTableExpression(" + columnNames + ")";
    }

    private static DMLGenerator getDMLGenerator() {
        if (dmlGenerator == null) {
            dmlGenerator = (DMLGenerator) DataServiceFactory.getDefault().get(DMLGenerator.class);
        }
        return dmlGenerator;
    }
}
