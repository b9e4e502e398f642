/*
 * Holds the stored state of a request object: three string properties (display URL, description,
 * name) and three boolean flags recording whether an acknowledgement, a response or an exception
 * arrived. Each setter runs its validate method before assigning, so a rejected value leaves the
 * field unchanged. The six fields travel two ways. As an object stream, writeExternal writes a
 * version long, then the superclass state, then the fields in a fixed order that
 * readVersion2120369210583244420L must mirror. As named columns, they go through the persistent
 * store interfaces. A stream with any other version goes to readOldVersion, which rejects it.
 */
package wt.rn;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.pds.PDSObjectInput;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;

/**
 * The cast in readExternal means every instance must be a WTRNRequest, and CLASSNAME points
 * introspection and error messages at that class rather than this one.
 */
public abstract class _WTRNRequest extends wt.enterprise.FolderResident
        implements Externalizable {


    static final long serialVersionUID = 1;
    static final String RESOURCE = "wt.rn.rnResource";
    static final String CLASSNAME = WTRNRequest.class.getName();

    public static final String DISPLAY_URL = "displayURL";
    /**
     * Cached column limit shared by all instances; any value below 1, including this initial -1,
     * makes the next validation look it up again.
     */
    static int DISPLAY_URL_UPPER_LIMIT = -1;
    /**
     * Defaults to the empty string, not null, so a new object writes "" until set.
     */
    String displayURL = "";

    public String getDisplayURL() {
        return displayURL;
    }


    public void setDisplayURL(String displayURL)
            throws wt.util.WTPropertyVetoException {
        // Validating first means a veto exception leaves the old value in place.
        displayURLValidate(displayURL);
        this.displayURL = displayURL;
    }


    void displayURLValidate(String displayURL)
            throws wt.util.WTPropertyVetoException {
        // Lazy lookup: the limit is read only on the first validation and then reused.
        if (DISPLAY_URL_UPPER_LIMIT < 1) {
            try {
                // Reads the "UpperLimit" value from the property's introspection metadata; the
                // cast expects an Integer there.
                DISPLAY_URL_UPPER_LIMIT = ((Integer) wt.introspection.WTIntrospector.getClassInfo(CLASSNAME).getPropertyDescriptor(DISPLAY_URL).getValue("UpperLimit")).intValue();
            } catch (wt.introspection.WTIntrospectionException e) {
                // If introspection fails, the limit falls back to 200 and stays cached.
                DISPLAY_URL_UPPER_LIMIT = 200;
            }
        }


        // A null value skips the length check and is accepted.
        if (displayURL != null &&
                !wt.fc.PersistenceHelper.checkStoredLength(displayURL.toString(), DISPLAY_URL_UPPER_LIMIT, true)) {
            // The veto carries the property's display name and a reported maximum, which is the
            // smaller of the limit and DB_MAX_SQL_STRING_SIZE / DB_MAX_BYTES_PER_CHAR. For
            // example, a limit of 200 with a quotient of 1000 reports 200. The change event holds
            // the current and the rejected value.
            throw new wt.util.WTPropertyVetoException("wt.introspection.introspectionResource", "20", new Object[]
                {
                    new wt.introspection.PropertyDisplayName(CLASSNAME, DISPLAY_URL),
                    String.valueOf(Math.min(DISPLAY_URL_UPPER_LIMIT,
                            wt.fc.PersistenceHelper.DB_MAX_SQL_STRING_SIZE /
                                    wt.fc.PersistenceHelper.DB_MAX_BYTES_PER_CHAR))
                }, new java.beans.PropertyChangeEvent(this, DISPLAY_URL, this.displayURL, displayURL));
        }
    }


    public static final String ACKNOWLEDGEMENT_RECEIVED = "acknowledgementReceived";

    boolean acknowledgementReceived = false;

    public boolean isAcknowledgementReceived() {
        return acknowledgementReceived;
    }

    public void setAcknowledgementReceived(boolean acknowledgementReceived)
            throws wt.util.WTPropertyVetoException {
        acknowledgementReceivedValidate(acknowledgementReceived);
        this.acknowledgementReceived = acknowledgementReceived;
    }

    /**
     * Accepts every value; the setter still calls it so this flag follows the same
     * validate-then-assign order.
     */
    void acknowledgementReceivedValidate(
            boolean acknowledgementReceived)
            throws wt.util.WTPropertyVetoException {
    }

    public static final String RESPONSE_RECEIVED = "responseReceived";

    boolean responseReceived = false;

    public boolean isResponseReceived() {
        return responseReceived;
    }

    public void setResponseReceived(boolean responseReceived)
            throws wt.util.WTPropertyVetoException {
        responseReceivedValidate(responseReceived);
        this.responseReceived = responseReceived;
    }

    void responseReceivedValidate(boolean responseReceived)
            throws wt.util.WTPropertyVetoException {
    }

    public static final String EXCEPTION_RECEIVED = "exceptionReceived";

    boolean exceptionReceived = false;

    public boolean isExceptionReceived() {
        return exceptionReceived;
    }

    public void setExceptionReceived(boolean exceptionReceived)
            throws wt.util.WTPropertyVetoException {
        exceptionReceivedValidate(exceptionReceived);
        this.exceptionReceived = exceptionReceived;
    }

    void exceptionReceivedValidate(boolean exceptionReceived)
            throws wt.util.WTPropertyVetoException {
    }

    public static final String DESCRIPTION = "description";
    static int DESCRIPTION_UPPER_LIMIT = -1;
    String description = "";

    public String getDescription() {
        return description;
    }


    public void setDescription(String description)
            throws wt.util.WTPropertyVetoException {
        descriptionValidate(description);
        this.description = description;
    }


    void descriptionValidate(String description)
            throws wt.util.WTPropertyVetoException {
        // Same lazy lookup and fallback of 200 as for the display URL, cached separately.
        if (DESCRIPTION_UPPER_LIMIT < 1) {
            try {
                DESCRIPTION_UPPER_LIMIT = ((Integer) wt.introspection.WTIntrospector.getClassInfo(CLASSNAME).getPropertyDescriptor(DESCRIPTION).getValue("UpperLimit")).intValue();
            } catch (wt.introspection.WTIntrospectionException e) {
                DESCRIPTION_UPPER_LIMIT = 200;
            }
        }


        if (description != null &&
                !wt.fc.PersistenceHelper.checkStoredLength(description.toString(), DESCRIPTION_UPPER_LIMIT, true)) {
            throw new wt.util.WTPropertyVetoException("wt.introspection.introspectionResource", "20", new Object[]
                {
                    new wt.introspection.PropertyDisplayName(CLASSNAME, DESCRIPTION),
                    String.valueOf(Math.min(DESCRIPTION_UPPER_LIMIT,
                            wt.fc.PersistenceHelper.DB_MAX_SQL_STRING_SIZE /
                                    wt.fc.PersistenceHelper.DB_MAX_BYTES_PER_CHAR))
                }, new java.beans.PropertyChangeEvent(this, DESCRIPTION, this.description, description));
        }
    }


    public static final String NAME = "name";
    static int NAME_UPPER_LIMIT = -1;
    String name = "";

    public String getName() {
        return name;
    }


    public void setName(String name)
            throws wt.util.WTPropertyVetoException {
        nameValidate(name);
        this.name = name;
    }


    void nameValidate(String name)
            throws wt.util.WTPropertyVetoException {
        // Same lazy lookup and fallback of 200 as for the display URL, cached separately.
        if (NAME_UPPER_LIMIT < 1) {
            try {
                NAME_UPPER_LIMIT = ((Integer) wt.introspection.WTIntrospector.getClassInfo(CLASSNAME).getPropertyDescriptor(NAME).getValue("UpperLimit")).intValue();
            } catch (wt.introspection.WTIntrospectionException e) {
                NAME_UPPER_LIMIT = 200;
            }
        }


        if (name != null &&
                !wt.fc.PersistenceHelper.checkStoredLength(name.toString(), NAME_UPPER_LIMIT, true)) {
            throw new wt.util.WTPropertyVetoException("wt.introspection.introspectionResource", "20", new Object[]
                {
                    new wt.introspection.PropertyDisplayName(CLASSNAME, NAME),
                    String.valueOf(Math.min(NAME_UPPER_LIMIT,
                            wt.fc.PersistenceHelper.DB_MAX_SQL_STRING_SIZE /
                                    wt.fc.PersistenceHelper.DB_MAX_BYTES_PER_CHAR))
                }, new java.beans.PropertyChangeEvent(this, NAME, this.name, name));
        }
    }

    /**
     * Returns the WTRNRequest name, which getClassInfo and getType use as the introspection key.
     */
    public String getConceptualClassname() {
        return CLASSNAME;
    }

    public wt.introspection.ClassInfo getClassInfo()
            throws wt.introspection.WTIntrospectionException {
        return wt.introspection.WTIntrospector.getClassInfo(getConceptualClassname());
    }

    /**
     * Prefers the introspected display name; if introspection fails, it uses the last
     * dot-separated segment of the class name.
     */
    public String getType() {
        try {
            return getClassInfo().getDisplayName();
        } catch (wt.introspection.WTIntrospectionException e) {
            return wt.util.WTStringUtilities.tail(getConceptualClassname(), '.');
        }
    }

    /**
     * Written first to every stream and compared by readVersion on read; a change to the field
     * layout needs a new value and a matching read method.
     */
    public static final long EXTERNALIZATION_VERSION_UID = 2120369210583244420L;

    /**
     * Field order here (acknowledgement, description, displayURL, exception, name, response) must
     * match readVersion2120369210583244420L exactly.
     */
    public void writeExternal(ObjectOutput output) throws IOException {
        output.writeLong(EXTERNALIZATION_VERSION_UID);
        super.writeExternal(output);
        output.writeBoolean(acknowledgementReceived);
        output.writeObject(description);
        output.writeObject(displayURL);
        output.writeBoolean(exceptionReceived);
        output.writeObject(name);
        output.writeBoolean(responseReceived);
    }


    /**
     * Lets subclasses write only the superclass state, skipping this class's fields.
     */
    protected void super_writeExternal_WTRNRequest(
            ObjectOutput output)
            throws IOException {
        super.writeExternal(output);
    }

    public void readExternal(ObjectInput input)
            throws IOException, ClassNotFoundException {
        // The version must be consumed before any field, because readVersion chooses how to read
        // the rest from it.
        long version = input.readLong();
        // superHasChanged is false, so the version reader also reads the superclass state before
        // this class's fields.
        readVersion((WTRNRequest) this, input, version, false, false);
    }


    protected void super_readExternal_WTRNRequest(
            ObjectInput input)
            throws IOException, ClassNotFoundException {
        super.readExternal(input);
    }

    /**
     * Each field is stored under its property-name constant, after the superclass has written its
     * own columns.
     */
    public void writeExternal(PersistentStoreIfc output)
            throws SQLException, DatastoreException {
        super.writeExternal(output);
        output.setBoolean(ACKNOWLEDGEMENT_RECEIVED, acknowledgementReceived);
        output.setString(DESCRIPTION, description);
        output.setString(DISPLAY_URL, displayURL);
        output.setBoolean(EXCEPTION_RECEIVED, exceptionReceived);
        output.setString(NAME, name);
        output.setBoolean(RESPONSE_RECEIVED, responseReceived);
    }

    /**
     * Reads the same six columns by the names writeExternal used.
     */
    public void readExternal(PersistentRetrieveIfc input)
            throws SQLException, DatastoreException {
        super.readExternal(input);
        acknowledgementReceived = input.getBoolean(ACKNOWLEDGEMENT_RECEIVED);
        description = input.getString(DESCRIPTION);
        displayURL = input.getString(DISPLAY_URL);
        exceptionReceived = input.getBoolean(EXCEPTION_RECEIVED);
        name = input.getString(NAME);
        responseReceived = input.getBoolean(RESPONSE_RECEIVED);
    }

    /**
     * When superDone is true, the caller has already read the superclass state, so reading it
     * again would misalign the stream. This method always returns true.
     */
    boolean readVersion2120369210583244420L(ObjectInput input, long readVersion, boolean superDone)
            throws IOException, ClassNotFoundException {

        if (!superDone) {
            super.readExternal(input);
        }
        acknowledgementReceived = input.readBoolean();
        description = (String) input.readObject();
        displayURL = (String) input.readObject();
        exceptionReceived = input.readBoolean();
        name = (String) input.readObject();
        responseReceived = input.readBoolean();
        return true;
    }

    /**
     * Returns the persisted flag: true from the current-version reader, or whatever readOldVersion
     * reports for other versions.
     */
    protected boolean readVersion(WTRNRequest __instance, ObjectInput input, long readVersion, boolean changeVector, boolean superHasChanged)
            throws IOException, ClassNotFoundException {
        boolean persisted = true;
        if (readVersion == EXTERNALIZATION_VERSION_UID) {
            return readVersion2120369210583244420L(input, readVersion, superHasChanged);
        } else if (readVersion == EXTERNALIZATION_VERSION_UID) {
            return ((WTRNRequest) this).readVersion2120369210583244420L(input, readVersion, superHasChanged);
        } else {
            persisted = readOldVersion(input, readVersion, changeVector, superHasChanged);
            // This class's readOldVersion throws, so reaching this point needs an override. For a
            // PDS input, the evolved blob is then flagged to be rewritten in the current form.
            if (input instanceof PDSObjectInput) {
                wt.fc.EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
            }
        }
        return persisted;
    }

    /**
     * Gives subclasses direct access to the superclass readVersion.
     */
    protected boolean super_readVersion_WTRNRequest(
            _WTRNRequest __instance, ObjectInput input, long readVersion, boolean changeVector, boolean superHasChanged)
            throws IOException, ClassNotFoundException {
        return super.readVersion(__instance, input, readVersion, changeVector, superHasChanged);
    }

    boolean readOldVersion(ObjectInput input, long readVersion, boolean changeVector, boolean superHasChanged)
            throws IOException, ClassNotFoundException {
        // The message names both the stream's version and the local version, to show the mismatch.
        throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID=" + readVersion + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
    }
}
