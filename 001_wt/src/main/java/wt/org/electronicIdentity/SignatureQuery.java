package wt.org.electronicIdentity;

import java.beans.PropertyChangeEvent;
import java.io.Externalizable;

import org.apache.log4j.Logger;

import wt.enterprise.tabularresults.BaseQueryService;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.log4j.LogR;
import wt.query.ClassAttribute;
import wt.query.OrderBy;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

/**
 * Table query service listing the SignatureLinks whose role A is the given object, with
 * configurable column and format names.
 */
public class SignatureQuery extends BaseQueryService implements Externalizable {

    private static final String RESOURCE = "wt.org.electronicIdentity.electronicIdentityResource";

    private static final String CLASSNAME = SignatureQuery.class.getName();

    // The content presentation descriptor
    // name of the format used to display the table (predefined)
    private String tableFormatName = null;

    // name of the format used to display an individual row when it is expanded
    // (predefined)
    private String dataFormatName = null;

    // names of the columns displayed in the table (this must be set!)
    private String[] columnNames = null;

    /**
     * Class serialVersionUID
     */
    static final long serialVersionUID = 1;

    /**
     * externalization serialVersionUID
     */
    public static final long EXTERNALIZATION_VERSION_UID = 7939484148895243250L;

    // log4j logger stuff
    private static final Logger logger = LogR.getLogger(CLASSNAME);

    /**
     * Save this instance into the given ObjectOutput.
     * <p>
     * Java uses this method with instances of this class to implement
     * externalization. Java does not invoke this method independently.
     * 
     * @param output
     *            The <code>ObjectOutput</code> used by Java externalization.
     * @throws IOException
     *             Thrown by the underlying OutputStream.
     * @see #readExternal(ObjectInput)
     */
    @Override
    public void writeExternal(final java.io.ObjectOutput output) throws java.io.IOException {
        // The version id goes first so readExternal can reject an incompatible stream before
        // reading anything else. The field order here must match readExternal exactly.
        output.writeLong(EXTERNALIZATION_VERSION_UID);
        super.writeExternal(output);
        output.writeObject(columnNames);
        output.writeObject(dataFormatName);
        output.writeObject(tableFormatName);
    }// writeExternal()

    /**
     * Create an instance of this class using the given ObjectInput.
     * <p>
     * Java uses this method with instances of this class to implement
     * externalization. Java does not invoke this method independently.
     * 
     * @param input
     *            The data from which to restore this.
     * @exception IOException
     *                Thrown by <code>ObjectInput.read(int)</code>, typically an
     *                EOFException.
     */
    @Override
    public void readExternal(final java.io.ObjectInput input) throws java.io.IOException, java.lang.ClassNotFoundException {
        long externalizationVersionUID = input.readLong();

        // On a mismatch nothing after the id is read, including the superclass state.
        if (externalizationVersionUID == SignatureQuery.EXTERNALIZATION_VERSION_UID) {
            super.readExternal(input);

            columnNames = (String[]) input.readObject();

            dataFormatName = (String) input.readObject();

            tableFormatName = (String) input.readObject();

        } else {
            throw new java.io.InvalidClassException(SignatureQuery.CLASSNAME,
                    "Local class not compatible: stream classdesc externalizationVersionUID=" + externalizationVersionUID
                            + " local class externalizationVersionUID=" + SignatureQuery.EXTERNALIZATION_VERSION_UID);
        }
    }// readExternal()

    /**
     * get the conceptual classname this service is associated with
     */
    public String getConceptualClassname() {
        return SignatureQuery.CLASSNAME;
    }

    /**
     * Get a new instance of SignatureQuery initialized to default values.
     */
    public static SignatureQuery newSignatureQuery() throws WTException {
        // initialize supplies the default column names.
        SignatureQuery result = new SignatureQuery();
        result.initialize();
        return result;
    }

    /**
     * Get the 'tableFormatName' attribute
     */
    public String getTableFormatName() {
        return tableFormatName;
    }

    /**
     * Set the 'tableFormatName' attribute
     */
    public void setTableFormatName(final String tableFormatName) throws WTPropertyVetoException {
        tableFormatNameValidate(tableFormatName);
        this.tableFormatName = tableFormatName;
    }

    /**
     * Check validity of tableFormatName
     */
    private void tableFormatNameValidate(String tableFormatName) throws WTPropertyVetoException {
        Object oldValue = this.tableFormatName;
        Object newValue = tableFormatName;
        if (tableFormatName != null) {
            // Null is allowed. Names longer than 200 characters are vetoed, and the event carries
            // the old and rejected values.
            if (tableFormatName.length() > 200) {
                throw new WTPropertyVetoException("wt.introspection.introspectionResource", "20", new Object[] { new wt.introspection.PropertyDisplayName(SignatureQuery.CLASSNAME, "tableFormatName"), ("200") },
                        new PropertyChangeEvent(this, "tableFormatName", oldValue, newValue));
            }

        }
    }

    /**
     * Get the 'dataFormatName' attribute
     */
    public String getDataFormatName() {
        return dataFormatName;
    }

    /**
     * Set the 'dataFormatName' attribute
     */
    public void setDataFormatName(final String dataFormatName) throws WTPropertyVetoException {
        dataFormatNameValidate(dataFormatName);
        this.dataFormatName = dataFormatName;
    }

    /**
     * Check validity of dataFormatName
     */
    private void dataFormatNameValidate(String dataFormatName) throws WTPropertyVetoException {
        Object oldValue = this.dataFormatName;
        Object newValue = dataFormatName;
        if (dataFormatName != null) {
            if (dataFormatName.length() > 200) {
                throw new WTPropertyVetoException("wt.introspection.introspectionResource", "20", new Object[] { new wt.introspection.PropertyDisplayName(SignatureQuery.CLASSNAME, "dataFormatName"), ("200") },
                        new PropertyChangeEvent(this, "dataFormatName", oldValue, newValue));
            }

        }
    }

    /**
     * Get the name of the columns displayed in the table
     */
    @Override
    public String[] getColumnNames() {
        return (columnNames);
    }// getColumnNames()

    /**
     * Set the name of the columns displayed in the table
     */
    public void setColumnNames(final String[] columnNames) throws WTPropertyVetoException {
        // There is no validation, and the caller's array reference is kept as given.
        this.columnNames = columnNames;
    }// setColumnNames()

    /**
     * get the Query object to use
     */
    @Override
    public Object getQuery(Object obj, java.util.Properties properties, java.util.Locale locale) throws WTException {
        SignatureLink[] result = null;
        QuerySpec sqspec = new QuerySpec(SignatureLink.class);
        // obj must be Persistable, or the cast fails. Links are matched on the role A object's
        // identifier.
        SearchCondition sc = new SearchCondition(SignatureLink.class, "roleAObjectRef.key", "=", PersistenceHelper.getObjectIdentifier((Persistable) obj));
        sqspec.appendSearchCondition(sc);

        // Order by the link's update stamp
        OrderBy orderBy = new OrderBy(new ClassAttribute(SignatureLink.class, "thePersistInfo.updateStamp"), false);

        // Index 0 is the position of SignatureLink, the only class in the spec.
        sqspec.appendOrderBy(orderBy, 0);

        QueryResult qr = PersistenceHelper.manager.find(sqspec);

        int counter = 0;
        if (qr != null) {
            // The array is sized from the result count, so an empty result gives a zero-length
            // array, not null.
            result = new SignatureLink[qr.size()];
            while (qr.hasMoreElements()) {
                result[counter] = (SignatureLink) qr.nextElement();
                counter++;
            }
        } // if we got a non null result
        else
            // if we got null, return null
            result = null;

        return result;
    }// getQuery()

    /**
     * initialize with default values
     */
    protected void initialize() {
        // The last column is the same update stamp attribute the query sorts on.
        String[] newColumnNames = { "role", "vote", "instructions", "comments", "thePersistInfo.updateStamp" };

        try {
            setColumnNames(newColumnNames);
        } catch (WTPropertyVetoException e) {
            // setColumnNames as shown never throws the veto, so this only logs.
            logger.error("", e);
        }
    }// initialize()
}
