/*
 * A value that a delete record maps into its own columns. The factory sets the container, name and
 * number. The identity message is set afterwards. writeExternal and readExternal store and restore
 * all four values under fixed column names.
 */
package com.ptc.windchill.bac;

import java.io.Serializable;
import java.sql.SQLException;

import wt.fc.ObjectMappable;
import wt.inf.container.WTContainerRef;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTMessage;
import wt.util.WTPropertyVetoException;

/**
 * What a delete record keeps of the deleted object beside its own attributes: the container it
 * was in, its name and number (where it had them) and its display identity.
 */
public class BACDeleteInfo implements ObjectMappable, Serializable {

    static final long serialVersionUID = 1;

    WTContainerRef containerReference;
    String name;
    String number;
    WTMessage objectIdentity;

    public static BACDeleteInfo newBacDeleteInfo(WTContainerRef containerReference, String name, String number)
            throws WTPropertyVetoException {
        // The identity stays null here; BACDeleteRecord.initialize fills it in when the record's
        // object reference still resolves to an object.
        BACDeleteInfo info = new BACDeleteInfo();
        info.containerReference = containerReference;
        info.name = name;
        info.number = number;
        return info;
    }

    public WTContainerRef getContainerReference() {
        return containerReference;
    }

    public String getName() {
        return name;
    }

    public String getNumber() {
        return number;
    }

    public WTMessage getObjectIdentity() {
        return objectIdentity;
    }

    public void setObjectIdentity(WTMessage objectIdentity) {
        this.objectIdentity = objectIdentity;
    }

    /**
     * The column names written here must match the ones read in readExternal. objectIdentity is
     * written with setSmallObject, so the WTMessage is kept as an object, not as a string column.
     */
    public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
        output.writeObject("containerReference", containerReference, WTContainerRef.class, true);
        output.setString("name", name);
        output.setString("number", number);
        output.setSmallObject("objectIdentity", objectIdentity);
    }

    public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
        // The current containerReference is passed in, and the value read back replaces it.
        containerReference = (WTContainerRef) input.readObject("containerReference", containerReference, WTContainerRef.class, true);
        name = input.getString("name");
        number = input.getString("number");
        objectIdentity = (WTMessage) input.getSmallObject("objectIdentity");
    }
}
