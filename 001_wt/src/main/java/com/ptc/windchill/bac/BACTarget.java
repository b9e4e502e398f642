/*
 * A persistent record of a target system: its name, type, repository guid and last known domain,
 * all set only through newBACTarget. It can be saved as an object stream, which starts with a
 * version number, or to the datastore, where each field is stored under its column key. In both
 * forms the type is kept as its string form and rebuilt with BACTargetType.toBACTargetType on
 * read. A null type is written as null and read back as null, without calling toBACTargetType.
 */
package com.ptc.windchill.bac;

import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.fc.WTObject;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTException;
import wt.util.WTInvalidParameterException;

/**
 * A system registered as a target of BAC deliveries: its name, type, repository guid and the host
 * (domain) it was last known at.
 */
public class BACTarget extends WTObject {

    static final long serialVersionUID = 1;
    static final String CLASSNAME = BACTarget.class.getName();

    public static final String SYSTEM_NAME = "systemName";
    public static final String SYSTEM_TYPE = "systemType";
    public static final String GUID = "guid";
    public static final String LAST_KNOWN_DOMAIN = "lastKnownDomain";

    /**
     * Written first on the object stream and compared first on read; it must change whenever the
     * stream layout below changes.
     */
    public static final long EXTERNALIZATION_VERSION_UID = 7152870349115836521L;

    String systemName;
    BACTargetType systemType;
    String guid;
    String lastKnownDomain;

    /**
     * initialize() runs before the fields are set. None of the fields has a setter, so a target
     * with other values has to be built anew.
     */
    public static BACTarget newBACTarget(String systemName, BACTargetType systemType, String guid, String lastKnownDomain) throws WTException {
        BACTarget target = new BACTarget();
        target.initialize();
        target.systemName = systemName;
        target.systemType = systemType;
        target.guid = guid;
        target.lastKnownDomain = lastKnownDomain;
        return target;
    }

    public String getSystemName() {
        return systemName;
    }

    public BACTargetType getSystemType() {
        return systemType;
    }

    public String getGuid() {
        return guid;
    }

    public String getLastKnownDomain() {
        return lastKnownDomain;
    }

    public void writeExternal(ObjectOutput output) throws IOException {
        output.writeLong(EXTERNALIZATION_VERSION_UID);
        super.writeExternal(output);
        output.writeObject(systemName);
        // Storing the string rather than the object keeps the stream independent of how
        // BACTargetType serializes itself; a null type stays null.
        output.writeObject(systemType == null ? null : systemType.toString());
        output.writeObject(guid);
        output.writeObject(lastKnownDomain);
    }

    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        long version = input.readLong();
        // A stream with another version number is rejected before the superclass state or any
        // field is read.
        if (version != EXTERNALIZATION_VERSION_UID)
            throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID="
                    + version + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
        super.readExternal(input);
        systemName = (String) input.readObject();
        String type = (String) input.readObject();
        systemType = type == null ? null : BACTargetType.toBACTargetType(type);
        guid = (String) input.readObject();
        lastKnownDomain = (String) input.readObject();
    }

    /**
     * The type goes to the datastore as its string form under SYSTEM_NAME's sibling key
     * SYSTEM_TYPE, with null stored as null.
     */
    public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
        super.writeExternal(output);
        output.setString(SYSTEM_NAME, systemName);
        output.setString(SYSTEM_TYPE, systemType == null ? null : systemType.toString());
        output.setString(GUID, guid);
        output.setString(LAST_KNOWN_DOMAIN, lastKnownDomain);
    }

    public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
        super.readExternal(input);
        systemName = input.getString(SYSTEM_NAME);
        String type = input.getString(SYSTEM_TYPE);
        // This method may throw only SQLException or DatastoreException. A stored type string that
        // toBACTargetType rejects therefore surfaces as a DatastoreException that wraps the
        // WTInvalidParameterException.
        try {
            systemType = type == null ? null : BACTargetType.toBACTargetType(type);
        }
        catch (WTInvalidParameterException e) {
            throw new DatastoreException(e);
        }
        guid = input.getString(GUID);
        lastKnownDomain = input.getString(LAST_KNOWN_DOMAIN);
    }
}
