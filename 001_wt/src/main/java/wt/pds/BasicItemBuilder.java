package wt.pds;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Vector;

import org.apache.log4j.Logger;

import wt.fc.EvolvableHelper;
import wt.log4j.LogR;
import wt.pom.PersistenceException;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

/**
Abstract class that provides common persistent methods used by ItemBuilder classes.
*/
public abstract class BasicItemBuilder implements ItemBuilder, Externalizable {
    /**
     * The name of the resource bundle containing localized text.
     */
    private static final String RESOURCE = "wt.pds.pdsResource";
    private static final String CLASSNAME = BasicItemBuilder.class.getName();
    private boolean selectOnly = false;
    private static final Logger MAPPING_LOGGER = LogR.getLogger("wt.pom.mapping");

    /**
     * Persistence version identifier, not modifiable
     */
    public static final long EXTERNALIZATION_VERSION_UID = 5607818343721866479L;
    protected static final long OLD_FORMAT_VERSION_UID = 6403835009785945047L;

    @Override
    public void writeExternal(ObjectOutput output) throws IOException {
        // The version id must precede the data so readVersion can choose the layout.
        output.writeLong(EXTERNALIZATION_VERSION_UID);
        output.writeBoolean(selectOnly);
    }

    @Override
    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        long version = input.readLong();
        readVersion(this, input, version, false, false);
    }

    /**
     * The current id reads the current layout, and any other id goes through readOldVersion. When
     * reading from a PDSObjectInput, a rewrite is requested so the stored blob moves to the
     * current layout.
     */
    protected boolean readVersion(
        BasicItemBuilder obj,
        ObjectInput input,
        long version,
        boolean superCalled,
        boolean partialRead)
        throws IOException, ClassNotFoundException {
        boolean consumed = true;
        long minVersion = OLD_FORMAT_VERSION_UID;
        if (version == EXTERNALIZATION_VERSION_UID) {
            consumed = readVersion_5607818343721866479L(input, version, partialRead);
        }
        else {
            consumed = readOldVersion(input, version, superCalled, partialRead);
            if (input instanceof PDSObjectInput) {
                EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
            }
        }
        return consumed;
    }

    private boolean readVersion_5607818343721866479L(ObjectInput input, long version, boolean isLocalClass)
        throws IOException, ClassNotFoundException {
        selectOnly = input.readBoolean();
        return true;
    }

    private boolean readOldVersion(ObjectInput input, long version, boolean superCalled, boolean partialRead)
        throws IOException, ClassNotFoundException {
        boolean consumed = true;

        // The old format holds the same single boolean as the current one. There is no superclass
        // data to defer to, so any other id is rejected.
        if (version == OLD_FORMAT_VERSION_UID) {
            selectOnly = input.readBoolean();
            return consumed;
        }
        else {
            throw new InvalidClassException(CLASSNAME, "Local class not compatible: "
                + "stream classdesc externalizationVersionUID=" + version + " local class externalizationVersionUID="
                + EXTERNALIZATION_VERSION_UID);
        }
    }

    /**
     * Accessor for select only setting.
     * @return true if an attribute is only to be selected, none of its values used in the query conditions. If false the ItemBuilder can be used in either a filter 
     * or select role.
     * @see #setSelectOnly
    */
    public boolean isSelectOnly() {
        return selectOnly;
    }

    /**
     * Method to set the select only flag on the attribute.
     * @param b The value to set.
     * @see #isSelectOnly
    */
    public void setSelectOnly(boolean b) throws WTPropertyVetoException {
        // This implementation always accepts the value.
        selectOnly = b;
    }

    /**
     * Method that builds the steps for a sql search statement.
     * @param objVect Vector of objects created by preceding steps.
     * @param attrInfo AttributeMapInfo that is used to process the query.
     * @param buf StringBuffer used to append the SQL step.
     * @return number of fromClause columns used.
     * @exception PersistenceException If there is a problem processing the step.
    */
    @Override
    public abstract int buildSelect(Vector objVect, Vector orderBy, AttributeMapInfo attrInfo, StringBuffer buf)
        throws PersistenceException;

    /**
     * Method to create object of the type that is to be restored.
     * @exception PersistenceException is thrown if the object cannot be created.
     * @return Object that was created.
    */
    @Override
    public abstract Object build() throws PersistenceException;

    /** 
     * Method overridden by Mappers that store values in fromIndicies used for access control.
     * @return a int[] of from indexed fields or null.
     */
    @Override
    public int[] getAccessControlledFromIndicies() {
        // The default is no access-controlled FROM indices. Mappers that need access control
        // return their own.
        return null;
    }

    /** 
     * Method that processes the passed class for all of the persisables attributes.
     * @param classAttrs Vector of attributes to be processed.
     * @param existingAttrs Vector of already fetch attributes used to adjust values.
     */
    public abstract void processClassAttributes(Vector classAttrs, Vector existingAttrs) throws WTException;

    @Override
    public ItemBuilder clone() {
        // Returns this same instance rather than a copy. Changes made through the result affect
        // the original.
        return this;
    }

    public void clone(BasicItemBuilder obj) {
        // Copies only the select-only flag into the given builder.
        obj.selectOnly = selectOnly;
    }

}
