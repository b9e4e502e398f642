/*
 * Holds four workflow robot-template properties: an event key, a target class name, a target
 * variable name and a synchronization type. Each setter validates its value before assigning it.
 * The three string setters check stored length against a per-property limit, which is looked up
 * once through introspection and then cached in a static field shared by every instance. Stream
 * externalization writes a version number, then the superclass state, then the four values in a
 * fixed order, and the matching version reader reads them back in that same order. The
 * persistent-store pair maps each value to a named column and rebuilds the synchronization type
 * from its stored string.
 */
package wt.workflow.definer;

import java.beans.PropertyDescriptor;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;

import wt.fc.EnumeratedTypeUtil;
import wt.introspection.ClassInfo;
import wt.introspection.PropertyDisplayName;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.util.WTInvalidParameterException;
import wt.util.WTPropertyVetoException;
import wt.workflow.robots.WfSynchType;

/**
 * Base class of a Synchronization Robot Template, holding the event key,
 * the target class name, the target variable name and the synchronization type.
 */
public abstract class _WfSynchRobotTemplate extends WfRobotActivityTemplate
        implements Externalizable {
    static final long serialVersionUID = 1;
    static final String RESOURCE = "wt.workflow.definer.definerResource";
    static final String CLASSNAME = WfSynchRobotTemplate.class.getName();


    /**
     * the "event key" is used to associate an event that comes into the robot
     * with this particular template.
     **/
    public static final String EVENT_KEY = "eventKey";

    /**
     * Only setEventKey validates this field; the externalization readers assign it directly
     * without validation.
     */
    String eventKey;

    /**
     * return the event key that identifies this activity.
     **/
    public String getEventKey() {
        return eventKey;
    }

    /**
     * set the event key value for this activity.
     * The length is limited by the introspected upper limit (200 if unavailable).
     *
     * @see getEventKey
     **/
    public void setEventKey(String value)
            throws wt.util.WTPropertyVetoException {
        // Validation runs before assignment, so a veto leaves the previous key in place; the
        // veto's change event carries both the old and the new value.
        this.eventKeyValidate((String) value);
        this.eventKey = (String) value;
    }

    /**
     * Shared cache of the event key's length limit: -1 means it has not been looked up yet, and
     * any value below 1 causes another lookup on the next validation.
     */
    static int EVENT_KEY_UPPER_LIMIT = -1;

    void eventKeyValidate(String value)
            throws wt.util.WTPropertyVetoException {

        // The introspected UpperLimit is read lazily on the first validation; if introspection
        // throws WTIntrospectionException, the limit falls back to 200 and is not looked up again.
        if (EVENT_KEY_UPPER_LIMIT < 1) {
            try {
                PropertyDescriptor pd = WTIntrospector.getClassInfo(CLASSNAME).getPropertyDescriptor("eventKey");
                EVENT_KEY_UPPER_LIMIT = ((Integer) pd.getValue("UpperLimit")).intValue();
            } catch (WTIntrospectionException e) {
                EVENT_KEY_UPPER_LIMIT = 200;
            }
        }
        // A null value is accepted without any length check.
        if (value != null && !wt.fc.PersistenceHelper.checkStoredLength(value.toString(), EVENT_KEY_UPPER_LIMIT, true)) {
            Object[] args = new Object[2];
            args[0] = new PropertyDisplayName(CLASSNAME, "eventKey");
            // The reported maximum is the smaller of the limit and DB_MAX_SQL_STRING_SIZE divided
            // by DB_MAX_BYTES_PER_CHAR, so a limit of 200 is reported as 200 unless that quotient
            // is lower.
            args[1] = String.valueOf(Math.min(EVENT_KEY_UPPER_LIMIT,
                    wt.fc.PersistenceHelper.DB_MAX_SQL_STRING_SIZE
                            / wt.fc.PersistenceHelper.DB_MAX_BYTES_PER_CHAR));
            // The veto message is key 20 of the introspection resource bundle, formatted with the
            // property's display name and that maximum.
            throw new WTPropertyVetoException("wt.introspection.introspectionResource", "20",
                    args, new java.beans.PropertyChangeEvent(this, "eventKey", (Object) eventKey, (Object) value));
        }
    }


    /**
     * Name of the target class.
     **/
    public static final String TARGET_CLASS_NAME = "targetClassName";

    String targetClassName;

    /**
     * get the name of the target class
     **/
    public String getTargetClassName() {
        return targetClassName;
    }

    /**
     * set the name of the target class.
     * The length is limited by the introspected upper limit (200 if unavailable).
     *
     * @see getTargetClassName
     **/
    public void setTargetClassName(String value)
            throws wt.util.WTPropertyVetoException {
        // Validate-then-assign, as for the event key: a veto leaves the old class name unchanged.
        this.targetClassNameValidate((String) value);
        this.targetClassName = (String) value;
    }

    static int TARGET_CLASS_NAME_UPPER_LIMIT = -1;

    void targetClassNameValidate(String value)
            throws wt.util.WTPropertyVetoException {

        // Same lazy lookup and 200 fallback as the event key, but this limit has its own static
        // field.
        if (TARGET_CLASS_NAME_UPPER_LIMIT < 1) {
            try {
                PropertyDescriptor pd = WTIntrospector.getClassInfo(CLASSNAME).getPropertyDescriptor("targetClassName");
                TARGET_CLASS_NAME_UPPER_LIMIT = ((Integer) pd.getValue("UpperLimit")).intValue();
            } catch (WTIntrospectionException e) {
                TARGET_CLASS_NAME_UPPER_LIMIT = 200;
            }
        }
        if (value != null && !wt.fc.PersistenceHelper.checkStoredLength(value.toString(), TARGET_CLASS_NAME_UPPER_LIMIT, true)) {
            Object[] args = new Object[2];
            args[0] = new PropertyDisplayName(CLASSNAME, "targetClassName");
            args[1] = String.valueOf(Math.min(TARGET_CLASS_NAME_UPPER_LIMIT,
                    wt.fc.PersistenceHelper.DB_MAX_SQL_STRING_SIZE
                            / wt.fc.PersistenceHelper.DB_MAX_BYTES_PER_CHAR));
            throw new WTPropertyVetoException("wt.introspection.introspectionResource", "20",
                    args, new java.beans.PropertyChangeEvent(this, "targetClassName", (Object) targetClassName, (Object) value));
        }
    }


    /**
     * Name of the target variable (attribute).
     **/
    public static final String TARGET_VARIABLE_NAME = "targetVariableName";

    String targetVariableName;

    /**
     * get the name of the target variable (attribute) that should be
     * resynchronized
     **/
    public String getTargetVariableName() {
        return targetVariableName;
    }

    /**
     * set the name of the target variable (attribute) that should be resynchronized.
     * The length is limited by the introspected upper limit (200 if unavailable).
     *
     * @see getTargetVariableName
     **/
    public void setTargetVariableName(String value)
            throws wt.util.WTPropertyVetoException {
        // Validate-then-assign: a veto leaves the old variable name unchanged.
        this.targetVariableNameValidate((String) value);
        this.targetVariableName = (String) value;
    }

    static int TARGET_VARIABLE_NAME_UPPER_LIMIT = -1;

    void targetVariableNameValidate(String value)
            throws wt.util.WTPropertyVetoException {

        // Same lazy lookup and 200 fallback, cached in this property's own static field.
        if (TARGET_VARIABLE_NAME_UPPER_LIMIT < 1) {
            try {
                PropertyDescriptor pd = WTIntrospector.getClassInfo(CLASSNAME).getPropertyDescriptor("targetVariableName");
                TARGET_VARIABLE_NAME_UPPER_LIMIT = ((Integer) pd.getValue("UpperLimit")).intValue();
            } catch (WTIntrospectionException e) {
                TARGET_VARIABLE_NAME_UPPER_LIMIT = 200;
            }
        }
        if (value != null && !wt.fc.PersistenceHelper.checkStoredLength(value.toString(), TARGET_VARIABLE_NAME_UPPER_LIMIT, true)) {
            Object[] args = new Object[2];
            args[0] = new PropertyDisplayName(CLASSNAME, "targetVariableName");
            args[1] = String.valueOf(Math.min(TARGET_VARIABLE_NAME_UPPER_LIMIT,
                    wt.fc.PersistenceHelper.DB_MAX_SQL_STRING_SIZE
                            / wt.fc.PersistenceHelper.DB_MAX_BYTES_PER_CHAR));
            throw new WTPropertyVetoException("wt.introspection.introspectionResource", "20",
                    args, new java.beans.PropertyChangeEvent(this, "targetVariableName", (Object) targetVariableName, (Object) value));
        }
    }


    /**
     * defines the synchronization direction.
     **/
    public static final String SYNCH_TYPE = "synchType";

    /**
     * Written to the stream as its string value and to the store via toString, then rebuilt from
     * those strings on read.
     */
    WfSynchType synchType;

    /**
     * return the synchronization type of this activity
     **/
    public WfSynchType getSynchType() {
        return synchType;
    }

    /**
     * set the synchronization type of this activity.
     *
     * @see getSynchType
     **/
    public void setSynchType(WfSynchType value)
            throws wt.util.WTPropertyVetoException {
        this.synchTypeValidate((WfSynchType) value);
        this.synchType = (WfSynchType) value;
    }

    /**
     * Performs no checks, so any value, including null, is accepted.
     */
    void synchTypeValidate(WfSynchType value)
            throws wt.util.WTPropertyVetoException {

    }

    /**
     * Returns the conceptual class name of this object.
     **/
    public String getConceptualClassname() {
        return CLASSNAME;
    }

    /**
     * Returns the introspection information of the conceptual class.
     **/
    public ClassInfo getClassInfo() throws WTIntrospectionException {
        // Looks up introspection data by the conceptual class name, so a subclass that does not
        // override getConceptualClassname shares this class's metadata.
        return WTIntrospector.getClassInfo(getConceptualClassname());
    }

    /**
     * Returns the display name of the conceptual class, or its short name if introspection fails.
     **/
    public String getType() {
        try {
            return getClassInfo().getDisplayName();
        } catch (wt.introspection.WTIntrospectionException ex) {
            // When introspection fails, the text after the last '.' of the class name is returned,
            // so wt.workflow.definer.WfSynchRobotTemplate gives WfSynchRobotTemplate.
            return wt.util.WTStringUtilities.tail(getConceptualClassname(), '.');
        }
    }

    /***************************************************************
     * Externalizable interface methods and externalization support.
     ***************************************************************
     **/

    /**
     * externalization version UID
     **/
    public static final long EXTERNALIZATION_VERSION_UID = -4331933935957521340L;

    public void writeExternal(java.io.ObjectOutput output) throws IOException {
        // The version number goes first so that readExternal can choose the matching reader before
        // any field is consumed.
        output.writeLong(EXTERNALIZATION_VERSION_UID);

        super.writeExternal(output);
        // The field order (event key, synch type, class name, variable name) must match the
        // version reader exactly; changing it would misread existing streams.
        output.writeObject(this.eventKey);
        // A null type is written as a null object.
        output.writeObject(this.synchType == null ? null : this.synchType.getStringValue());
        output.writeObject(this.targetClassName);
        output.writeObject(this.targetVariableName);
    }

    /**
     * Lets a subclass call the superclass's writeExternal directly, bypassing this class's
     * override.
     */
    protected void super_writeExternal_WfSynchRobotTemplate(java.io.ObjectOutput output) throws IOException {
        super.writeExternal(output);
    }

    public void readExternal(java.io.ObjectInput input)
            throws IOException, ClassNotFoundException {
        long version = input.readLong();
        // Both skip flags are false, so the superclass state and this class's fields are read in
        // full.
        readVersion((WfSynchRobotTemplate) this, input, version, false, false);
    }

    /**
     * Lets a subclass call the superclass's stream reader directly, bypassing this class's
     * override.
     */
    protected void super_readExternal_WfSynchRobotTemplate(java.io.ObjectInput input)
            throws IOException, ClassNotFoundException {
        super.readExternal(input);
    }


    public void writeExternal(wt.pds.PersistentStoreIfc store)
            throws java.sql.SQLException, wt.pom.DatastoreException {
        // Superclass columns are written first, then this class's four columns by name; unlike the
        // stream, the column order does not matter here.
        super.writeExternal(store);
        store.setString("eventKey", this.eventKey);
        store.setString("synchType", this.synchType == null ? null : this.synchType.toString());
        store.setString("targetClassName", this.targetClassName);
        store.setString("targetVariableName", this.targetVariableName);
    }

    public void readExternal(wt.pds.PersistentRetrieveIfc store)
            throws java.sql.SQLException, wt.pom.DatastoreException {
        super.readExternal(store);
        this.eventKey = store.getString("eventKey");
        // A null column leaves synchType at its current value. Otherwise the string is first
        // resolved against the constrained enumeration for this class's synchType property, and
        // only if that yields null is it looked up as a plain WfSynchType key.
        String tmp = store.getString("synchType");
        if (tmp != null) {
            this.synchType = (WfSynchType) wt.introspection.ClassInfo.getConstrainedEnum(getClass(),
                    SYNCH_TYPE, tmp);
            if (this.synchType == null) {
                this.synchType = WfSynchType.toWfSynchType(tmp);
            }
        }
        this.targetClassName = store.getString("targetClassName");
        this.targetVariableName = store.getString("targetVariableName");
    }

    boolean readVersion_4331933935957521340L(
            ObjectInput input, long ver, boolean nomatch)
            throws java.io.IOException, java.lang.ClassNotFoundException {

        // When the flag is true, the superclass portion is not read from the stream; readExternal
        // passes false.
        if (!nomatch)
            super.readExternal(input);
        this.eventKey = (String) input.readObject();
        String tmp = (String) input.readObject();
        try {
            // The string is first resolved as a fully qualified enumerated value; if that throws
            // WTInvalidParameterException, the text after the last '.' is used as a WfSynchType
            // key.
            this.synchType = (WfSynchType) EnumeratedTypeUtil.toEnumeratedType(tmp);
        } catch (WTInvalidParameterException ex) {
            this.synchType = WfSynchType.toWfSynchType(wt.util.WTStringUtilities.tail(tmp, '.'));
        }
        this.targetClassName = (String) input.readObject();
        this.targetVariableName = (String) input.readObject();


        // This reader always returns true; any failure surfaces as an exception.
        return true;
    }

    /**
     * Reads the externalized state for the given version; unknown versions are
     * handed to readOldVersion.
     **/
    protected boolean readVersion(WfSynchRobotTemplate obj, ObjectInput input, long ver, boolean skipSuper, boolean skipThis)
            throws IOException, ClassNotFoundException {

        boolean ok = true;

        // A matching version is read by the current reader, with skipThis passed as its flag; any
        // other version goes to readOldVersion.
        if (ver == EXTERNALIZATION_VERSION_UID)
        {
            ok = readVersion_4331933935957521340L(input, ver, skipThis);
        } else {
            if (ver == EXTERNALIZATION_VERSION_UID)
                ok = ((WfSynchRobotTemplate) this).readVersion_4331933935957521340L(input, ver, skipThis);
            else {
                ok = readOldVersion(input, ver, skipSuper, skipThis);
                // After an older-format read through PDSObjectInput, a rewrite of the evolved
                // blobbed object is requested.
                if (input instanceof wt.pds.PDSObjectInput) {
                    wt.fc.EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
                }
                return ok;
            }
        }
        return ok;
    }

    /**
     * Lets a subclass reach the superclass's version reader directly.
     */
    protected boolean super_readVersion_WfSynchRobotTemplate(_WfSynchRobotTemplate obj, ObjectInput input, long
            ver, boolean skipSuper, boolean skipThis)
            throws IOException, ClassNotFoundException {
        return super.readVersion(obj, input, ver, skipSuper, skipThis);
    }

    boolean readOldVersion(ObjectInput input, long ver, boolean skipSuper, boolean skipThis)
            throws IOException, ClassNotFoundException {
        // Rejects every version other than the current one with an InvalidClassException that
        // names both the stream's version number and the local one.
        throw new java.io.InvalidClassException(CLASSNAME, "Local class not compatible:" +
                " stream classdesc externalizationVersionUID=" + ver +
                " local class externalizationVersionUID=" + -4331933935957521340L);
    }
}
