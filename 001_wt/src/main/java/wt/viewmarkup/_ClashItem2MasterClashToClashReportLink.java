/*
 * Types a link whose role A holds a Master and whose role B holds a ClashToClashReportLink, with
 * getters and setters that cast the inherited role objects. For Java stream serialization, a
 * version long is written and then the ForeignKeyLink state. readExternal reads that long back and
 * routes on it, so only data written with the same EXTERNALIZATION_VERSION_UID is accepted.
 * Persistence through PersistentStoreIfc and PersistentRetrieveIfc is left entirely to the
 * superclass.
 */
package wt.viewmarkup;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import wt.enterprise.Master;
import wt.fc.EvolvableHelper;
import wt.fc.ForeignKeyLink;
import wt.introspection.ClassInfo;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.pds.PDSObjectInput;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTPropertyVetoException;
import wt.util.WTStringUtilities;

public abstract class _ClashItem2MasterClashToClashReportLink extends ForeignKeyLink implements Externalizable {
    /**
     * This is the JVM's serialization compatibility value and is distinct from
     * EXTERNALIZATION_VERSION_UID, which travels inside the data written by writeExternal.
     */
    static final long serialVersionUID = 1;
    static final String RESOURCE = "wt.viewmarkup.viewmarkupResource";
    /**
     * Names the concrete subclass, so getClassInfo looks up that class rather than this abstract
     * one.
     */
    static final String CLASSNAME = ClashItem2MasterClashToClashReportLink.class.getName();
    public static final String CLASH_ITEM2_MASTER_ROLE = "clashItem2Master";
    public static final String CLASH_TO_CLASH_REPORT_LINK_ROLE = "ClashToClashReportLink";

    public Master getClashItem2Master()  {
        // A role A value that is not a Master raises ClassCastException here, and a null value is
        // returned unchanged.
        return (Master)getRoleAObject();
    }

    public void setClashItem2Master(Master newValue)
            throws WTPropertyVetoException {
        setRoleAObject(newValue);
    }


    public ClashToClashReportLink getClashToClashReportLink()   {
        return (ClashToClashReportLink)getRoleBObject();
    }

    public void setClashToClashReportLink(ClashToClashReportLink newValue)
            throws WTPropertyVetoException {
        setRoleBObject(newValue);
    }


    /**
     * Return the conceptual classname of this object.
     **/
    public String getConceptualClassname() {
        return CLASSNAME;
    }


    /**
     * Return the class info for this object.
     **/
    public ClassInfo getClassInfo()        throws WTIntrospectionException {
        return WTIntrospector.getClassInfo(getConceptualClassname());
    }


    /**
     * Return a descriptive name for this object, falling back to the
     * short class name when no introspection info is available.
     */
    public String getType() {
        try {
            return getClassInfo().getDisplayName();
        } catch (WTIntrospectionException e) {
            // This fallback applies only when introspection throws WTIntrospectionException. Other
            // runtime failures still reach the caller.
            return WTStringUtilities.tail(getConceptualClassname(), '.');
        }
    }

    static final public long EXTERNALIZATION_VERSION_UID = 2454203546147727912L;
    public void writeExternal(ObjectOutput output) throws IOException {
        // Order matters: readExternal consumes one long before the superclass reads anything, so
        // this write must come first.
        output.writeLong(EXTERNALIZATION_VERSION_UID);
        super.writeExternal(output);
    }

    protected void super_writeExternal_ClashItem2MasterClashToClashReportLink(java.io.ObjectOutput output)
                throws IOException {
        super.writeExternal(output);
    }

    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        long serialVersionUID = input.readLong();
        // With false for both skipPart2 and olderVersion, a stream carrying the local UID has its
        // inherited fields read. Any other UID makes the read fail.
        readVersion((ClashItem2MasterClashToClashReportLink) this, input, serialVersionUID, false, false);
    }

    protected void super_readExternal_ClashItem2MasterClashToClashReportLink(java.io.ObjectInput input)
                throws IOException, ClassNotFoundException {
        super.readExternal(input);
    }

    public void writeExternal(PersistentStoreIfc output)
                throws java.sql.SQLException, DatastoreException {
        // No version long is written on this path, unlike the ObjectOutput form, so the datastore
        // layout is the superclass's alone.
        super.writeExternal(output);
    }

    public void readExternal(PersistentRetrieveIfc input)
                throws java.sql.SQLException, DatastoreException {
        super.readExternal(input);
    }

    boolean readVersion2454203546147727912L(ObjectInput input, long serialVersionUID,
        boolean doDecode)
        throws IOException, ClassNotFoundException {
        // Skipped when doDecode is true. The method then returns true without reading any further
        // bytes.
        if (!doDecode)
            super.readExternal(input);
        return true;
    }

    protected boolean readVersion(ClashItem2MasterClashToClashReportLink obj,
        ObjectInput input, long serialVersionUID, boolean skipPart2, boolean olderVersion)
        throws IOException, ClassNotFoundException {
        if (serialVersionUID == EXTERNALIZATION_VERSION_UID)
            return readVersion2454203546147727912L(input, serialVersionUID, olderVersion);
        boolean accepted = readOldVersion(input, serialVersionUID, skipPart2, olderVersion);
        if (input instanceof PDSObjectInput)
            EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
        return accepted;
    }

    protected boolean super_readVersion_ClashItem2MasterClashToClashReportLink(
        _ClashItem2MasterClashToClashReportLink obj, ObjectInput input, long serialVersionUID,
        boolean skipPart2, boolean olderVersion)
            throws IOException, ClassNotFoundException {
        // Gives subclasses access to ForeignKeyLink's readVersion, typed against this abstract
        // class rather than the concrete one.
        return super.readVersion(obj, input, serialVersionUID, skipPart2, olderVersion);
    }

    boolean readOldVersion(ObjectInput input, long serialVersionUID,
        boolean doDecode, boolean olderVersion)
        throws IOException, ClassNotFoundException {

        // Every call throws. The message lists the UID found in the stream next to the local
        // EXTERNALIZATION_VERSION_UID.
        throw new InvalidClassException(CLASSNAME,
        "Local class not compatible: stream classdesc "
        + "externalizationVersionUID=" + serialVersionUID+" local class externalizationVersionUID="
        + EXTERNALIZATION_VERSION_UID);
    }
}
