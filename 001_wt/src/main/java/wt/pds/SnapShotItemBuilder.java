/*
 * An attribute item builder that adds exactly one select column, holding a class name, and reads
 * it back as an interned String. buildSelect writes either a plain constant class name, for class
 * views, or a NULL_VALUE function over the attribute with the class name as its second argument.
 * build reads that column at this builder's offset. Externalization writes its own version marker
 * ahead of the superclass data and picks a reader by that marker on input.
 */
package wt.pds;

import java.util.Vector;

import org.apache.log4j.Logger;

import wt.fc.EvolvableHelper;
import wt.introspection.ClassInfo;
import wt.introspection.WTIntrospector;
import wt.log4j.LogR;
import wt.pom.PersistenceException;
import wt.query.ClassAttribute;
import wt.query.ClassViewExpression;
import wt.query.ColumnExpression;
import wt.query.ConstantExpression;
import wt.query.QueryException;
import wt.query.SQLFunction;
import wt.query.TableExpression;
import wt.util.WTPropertyVetoException;

/**
 * Snapshot item builder.  Selects the class name of the snapshot attribute as a string.
 */
public class SnapShotItemBuilder extends AttributeItemBuilder implements java.io.Externalizable {

    private static final String RESOURCE = "wt.pds.pdsResource";

    private static final String CLASSNAME = SnapShotItemBuilder.class.getName();

    static final long serialVersionUID = 1;
    public static final long EXTERNALIZATION_VERSION_UID = -2510885870591645272L;
    protected static final long OLD_FORMAT_VERSION_UID = 4092071495972604816L;

    private static final Logger MAPPING_LOGGER = LogR.getLogger("wt.pom.mapping");

    public void writeExternal(java.io.ObjectOutput output)
            throws java.io.IOException {

        // This marker comes before the superclass data, so readExternal reads it before any
        // superclass state.
        output.writeLong(EXTERNALIZATION_VERSION_UID);

        super.writeExternal(output);
    }

    public void readExternal(java.io.ObjectInput input)
            throws java.io.IOException, java.lang.ClassNotFoundException {

        long serialVersionUID = input.readLong();

        readVersion(this, input, serialVersionUID,
                false, false);
    }

    protected boolean readVersion(SnapShotItemBuilder this$innerObject,
            java.io.ObjectInput input,
            long serialVersionUID,
            boolean calledFromReadExternal,
            boolean checkVersion)
            throws java.io.IOException, java.lang.ClassNotFoundException {

        boolean success = true;

        // From readExternal, checkVersion is false, and it reaches the reader's
        // calledFromReadExternal parameter, so the reader goes on to super.readExternal.
        if (serialVersionUID == EXTERNALIZATION_VERSION_UID) {
            return readVersion_2510885870591645272L(this$innerObject,
                    input, serialVersionUID,
                    checkVersion);
        } else { // handle any older forms
            success = readOldVersion(this$innerObject, input, serialVersionUID,
                    calledFromReadExternal, checkVersion);
        }

        if (input instanceof PDSObjectInput) {
            EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
        }
        return success;
    }

    private boolean readOldVersion(SnapShotItemBuilder this$innerObject,
            java.io.ObjectInput input,
            long serialVersionUID,
            boolean calledFromReadExternal,
            boolean checkVersion)
            throws java.io.IOException, java.lang.ClassNotFoundException {

        boolean success = true;

        // The old marker is accepted, and nothing more is read at this level.
        if (serialVersionUID == OLD_FORMAT_VERSION_UID) {
            // space holder for evolution
        } else if (checkVersion) {
            throw new java.io.InvalidClassException(CLASSNAME,
                    "Local class not compatible: stream classdesc"
                    + " externalizationVersionUID=" + serialVersionUID
                    + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
        } else {
            // An unknown marker with checkVersion false is handed to the superclass reader. Unless
            // that fails, comes from readExternal or equals the listed constant, one more marker
            // is read and dispatched with checkVersion true, so a second unknown marker throws.
            boolean localSuccess = super.readVersion(this$innerObject, input,
                    serialVersionUID, false, false);
            if (localSuccess && !calledFromReadExternal && serialVersionUID != -5054558584820221709L) {
                readVersion(this$innerObject, input, input.readLong(), false, true);
            }
            success = localSuccess;
        }
        return success;
    }

    /**
     * Build the select for the item
     * @exception wt.pom.PersistenceException
     */
    public int buildSelect(Vector queries, Vector preparedQueryStatements,
            AttributeMapInfo attributeMapInfo,
            StringBuffer fromClause)
            throws wt.pom.PersistenceException {
        int numberBuilt = 0;
        try {

            String[] alias = buildAliases(queries, preparedQueryStatements,
                    getFromIndicies(), getColumns());
            int uniqueAliasIndex = 0;
            StringBuffer queries_temp_sb = new StringBuffer();

            // Only the first column and the first from index are used; this builder always yields
            // a single item.
            ClassAttribute ca = (ClassAttribute) getColumns()[0];
            if (MAPPING_LOGGER.isInfoEnabled()) {
                MAPPING_LOGGER.info("Building column: " + ca.toString());
            }
            // Without aliases, the attribute keeps its own from alias and is not registered with
            // the table expression.
            if (alias != null) {
                ca.setFromAlias(alias, uniqueAliasIndex);
            }

            TableExpression fi = (TableExpression) queries.elementAt(getFromIndicies()[0]);
            if (alias != null) {
                fi.appendClassAttribute(ca);
            }
            Class theTargetClass = ca.getTargetClass();
            ClassInfo ti = WTIntrospector.getClassInfo(fi.getTableClass());

            // a class view selects the class name as a plain constant
            ColumnExpression classExpression;
            // Only a class view takes the plain constant; any other table uses the NULL_VALUE
            // form.
            if (fi instanceof ClassViewExpression) {
                classExpression = new ConstantExpression(ti.getClassname());
            } else {
                classExpression = SQLFunction.newSQLFunction("NULL_VALUE", ca,
                        new ConstantExpression(ti.getClassname()));
            }
            fromClause.append(classExpression.getExpression(false, null, null, false));
            // Always 1 on success, which the caller uses to place commas and count items.
            numberBuilt = 1;

        } catch (QueryException e) {
            throw new wt.pom.PersistenceException(e);
        } catch (wt.util.WTException e) {
            throw new wt.pom.PersistenceException(e);
        }
        return numberBuilt;
    }

    /**
     * Constructor
     */
    public SnapShotItemBuilder() {
    }

    public SnapShotItemBuilder(int itemIndex, ColumnExpression column,
            boolean isDescendantQuery)
            throws WTPropertyVetoException {
        super(itemIndex, column, isDescendantQuery);
    }

    public Object build() throws PersistenceException {
        Object obj = null;
        try {
            // Interning lets rows that hold the same class name share one String instance.
            obj = getResultSet().getString(getOffset()).intern();
        } catch (java.sql.SQLException e) {
            // JDBC failures are wrapped in DatastoreException, so callers see only
            // PersistenceException types.
            throw new wt.pom.DatastoreException(e);
        }
        return obj;
    }

    private boolean readVersion_2510885870591645272L(SnapShotItemBuilder this$innerObject,
            java.io.ObjectInput input,
            long serialVersionUID,
            boolean calledFromReadExternal)
            throws java.io.IOException, java.lang.ClassNotFoundException {

        // From readExternal the superclass data is still unread, because readExternal has consumed
        // only the marker.
        if (!calledFromReadExternal) {
            super.readExternal(input);
        }
        return true;
    }

    /**
     * Allow the builder to associate class attributes with table expressions
     */
    public void processClassAttributes(Vector queries, Vector preparedQueryStatements) throws wt.util.WTException {
        ClassAttribute ca = (ClassAttribute) getColumns()[0];
        TableExpression fi = (TableExpression) queries.elementAt(getFromIndicies()[0]);
        // The attribute is registered only when a prepared-statement vector is supplied.
        if (preparedQueryStatements != null) {
            fi.appendClassAttribute(ca);
        }
    }

    public ItemBuilder clone() {
        SnapShotItemBuilder cloneBuilder = new SnapShotItemBuilder();
        // The superclass copy fills the new instance, so only the runtime type is set here.
        this.clone(cloneBuilder);
        return cloneBuilder;
    }
}
