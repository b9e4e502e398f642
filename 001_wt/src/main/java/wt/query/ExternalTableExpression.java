/*
 * Represents a table named by a plain string inside a query and renders that name as SQL text,
 * checking it first. At class load, a set of allowed schema prefixes is built from a
 * comma-separated property, with each entry upper-cased. The datastore's schema user prefix is
 * added to the set when a schema user is configured. getExpression calls checkName and then emits
 * the name, followed by the alias when one is given. Externalization writes a version id, then the
 * parent's state, then the name; reading dispatches on that id, and an id not known here is handed
 * to the parent's reader.
 */
package wt.query;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.HashSet;

import wt.dataservice.DSProperties;
import wt.dataservice.DataServiceFactory;
import wt.dataservice.DatastoreUtilities;
import wt.fc.EvolvableHelper;
import wt.pds.AccessControllerProcessor;
import wt.pds.AttributeMapInfo;
import wt.pds.PDSObjectInput;
import wt.pom.DBProperties;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.util.WTRuntimeException;

public class ExternalTableExpression extends AbstractTableExpression implements Externalizable {

    private static final String RESOURCE = "wt.query.queryResource";
    private static final String CLASSNAME = ExternalTableExpression.class.getName();

    private String name;

    static final long serialVersionUID = 1;

    public static final long EXTERNALIZATION_VERSION_UID = 4262659122425170329L;

    protected static final long OLD_FORMAT_VERSION_UID = -5424306030230183513L;

    /**
     * Filled only by the static block below; checkName reads it afterwards.
     */
    private static final HashSet<String> VALID_SCHEMA_NAMES = new HashSet<>();

    static {
        try {
            if (DBProperties.EXTERNAL_TABLE_VALID_SCHEMA_NAMES != null) {
                String[] validSchemas =
                        DBProperties.EXTERNAL_TABLE_VALID_SCHEMA_NAMES.split(",");
                for (int i = 0; i < validSchemas.length; i++) {
                    String schema = validSchemas[i].trim();
                    // Entries that are blank after trimming are skipped, so the value " app ,
                    // ,ext" yields the set {APP, EXT}.
                    if (schema.length() > 0) {
                        VALID_SCHEMA_NAMES.add(
                                schema.toUpperCase());
                    }
                }
            }
            if (DSProperties.DB_SCHEMA_USER != null) {
                // This prefix is added exactly as the datastore returns it, without upper-casing.
                VALID_SCHEMA_NAMES.add(DataServiceFactory.getDefault().
                        getDatastore().getSchemaUserPrefix());
            }
        } catch (Exception e) {
            // Any failure here, including the datastore lookup, makes loading the class fail.
            throw new ExceptionInInitializerError(e);
        }
    }

    public void writeExternal(ObjectOutput output) throws IOException {
        output.writeLong(EXTERNALIZATION_VERSION_UID);
        super.writeExternal(output);
        output.writeObject(name);
    }

    public void readExternal(ObjectInput input)
            throws IOException, ClassNotFoundException {
         readVersion(this, input, input.readLong(), false, false);
    }


    protected boolean readVersion(ExternalTableExpression self, ObjectInput input, long version, boolean ignoreSuper, boolean nested) 
                                        throws IOException, ClassNotFoundException
    {
	boolean allOK = true;
	// The current format is read directly; every other id goes through readOldVersion, and only
	// old-format reads from a PDSObjectInput request that the evolved object be rewritten.
	if(version == EXTERNALIZATION_VERSION_UID)
		return readVersion4262659122425170329L(input, version, nested); 
	
	allOK = readOldVersion(input, version, ignoreSuper, nested); 
	if( input instanceof PDSObjectInput ) {
		EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
	}
	return allOK; 
    }

    
    private boolean readOldVersion(ObjectInput input, long version, boolean ignoreSuper, boolean nested) 
	throws IOException, ClassNotFoundException
    {
	boolean allOK = true;
	// The old format holds only the name, with no parent data in front of it.
	if( version == OLD_FORMAT_VERSION_UID ) {
		name = (String)input.readObject();	
	} else {
		if( nested == true ) {
			//first parent did not recognize your version 
			
			throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc "
				+ "externalizationVersionUID=" + version + " local class externalizationVersionUID=" 
				+ EXTERNALIZATION_VERSION_UID);
		}
		//Send it to parent to see if they have a match 
		super.readExternal(input);
		if( ignoreSuper == false ) {
			long parentVersion = input.readLong(); 
			readVersion(this, input, parentVersion, false, true);
		}
	}
	return allOK;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) throws WTPropertyVetoException {
        this.name = name;
    }

    /**
     * @return true when advanced query is not enabled
     */
    public boolean isAdvancedQuery() throws WTException {
        return !isAdvancedQueryEnabled();
    }

    public ExternalTableExpression() {
        super();
    }

    public ExternalTableExpression(String name) {
        super();
        try {
            setName(name);
        } catch (WTPropertyVetoException e) {
            throw new WTRuntimeException(e);
        }
    }

    public Object clone() {
        ExternalTableExpression tableExpression = new ExternalTableExpression();
        tableExpression.setAdvancedQueryEnabled(isAdvancedQueryEnabled());
        // Only the advanced-query flag and the name are carried into a fresh instance built by the
        // no-arg constructor.
        tableExpression.name = (name == null) ? null : new String(name);
        return tableExpression;
    }

    public String getExpression(AttributeMapInfo attributeMapInfo,
                                AccessControllerProcessor accessControllerProcessor,
                                String reservedAliasName,
                                int aliasIndex,
                                boolean usedByCommand,
                                boolean searchSources,
                                boolean searchTargets) throws WTException {
        // checkName runs before any text is built, so an invalid name raises QueryException
        // instead of producing SQL.
        checkName(name);
        StringBuffer expression = new StringBuffer();
        expression.append(name);
        // With name "ST.T1" and alias "A0", the result is "ST.T1 A0"; with a null alias it is just
        // "ST.T1".
        if (reservedAliasName != null) {
            expression.append(' ').append(reservedAliasName);
        }
        return expression.toString();
    }

    /**
    This method reads the external form from serialized form.
     **/
    private boolean readVersion4262659122425170329L(ObjectInput input, long version, boolean ignoreSuper)
            throws IOException, ClassNotFoundException {
        // When the parent is read, its fields come before the name, which matches the order used
        // by writeExternal.
        if (!ignoreSuper) {
	    	super.readExternal(input);
        }
        name = (String) input.readObject();
        return true;
    }

    public String toString() {
        return name;
    }

    private void checkName(String n) throws WTException {
        String name = n;
        // The position of the first dot is used. A position above zero marks a schema prefix, so
        // "ABC.PARTS" splits into "ABC" and "PARTS", while a leading dot (position 0) is left for
        // the identifier check.
        int schemaSeparatorCount = name.indexOf('.');
        if (schemaSeparatorCount > 0) {
            String schemaName = n.substring(0, schemaSeparatorCount);
            name = n.substring(schemaSeparatorCount + 1);
            // The prefix must equal an entry in VALID_SCHEMA_NAMES exactly. The error reports the
            // whole original name.
            if (!VALID_SCHEMA_NAMES.contains(schemaName)) {
                Object[] arguments = { n };
                throw new QueryException(RESOURCE,
                                         "500",
                                         arguments);
            }
        }
        // Only the part after the first dot is tested, so for "ABC.X.Y" the text "X.Y" must pass
        // isDatastoreIdentifier.
        if (!DatastoreUtilities.isDatastoreIdentifier(name)) {
            Object[] arguments = { n };
            throw new QueryException(RESOURCE,
                                     "500",
                                     arguments);
        }
    }
}
