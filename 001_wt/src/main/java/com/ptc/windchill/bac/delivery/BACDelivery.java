/*
 * Holds one delivery record. newBACDelivery fixes its number, package reference, target and
 * filter, and status and downloadURL stay null until their setters are called. The record has two
 * serialization paths. The stream path writes a version id first and checks it on read. The
 * persistent-store path keys each value by the column-name constants. Each path writes and reads
 * the fields in the same order, so a field added or moved must be changed in both of its methods.
 */
package com.ptc.windchill.bac.delivery;

import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import com.ptc.windchill.bac.BACPackage;

import wt.fc.ObjectReference;
import wt.fc.WTObject;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTException;

/**
 * An export of a BAC package iteration to a target system (its export id is its number): the
 * filter it was made with, its status and where its zip is downloaded from.
 */
public class BACDelivery extends WTObject {

    static final long serialVersionUID = 1;
    static final String CLASSNAME = BACDelivery.class.getName();

    /**
     * These constants are the keys used by the persistent-store writeExternal and readExternal, so
     * renaming one changes which stored value a field maps to.
     */
    public static final String NUMBER = "number";
    public static final String PACKAGE_REFERENCE = "packageReference";
    public static final String TARGET = "target";
    public static final String STATUS = "status";
    public static final String FILTER = "filter";
    public static final String DOWNLOAD_URL = "downloadURL";

    /**
     * The stream writeExternal writes this first, and readExternal refuses any stream carrying a
     * different value. Change it whenever the stream layout changes.
     */
    public static final long EXTERNALIZATION_VERSION_UID = -3140722715263328717L;

    String number;
    ObjectReference packageReference;
    String target;
    String status;
    String filter;
    String downloadURL;

    /**
     * initialize() runs before any field is set. The package is kept only as a reference built
     * from pkg, and getPackageReference returns that reference.
     */
    public static BACDelivery newBACDelivery(String number, BACPackage pkg, String target, String filter) throws WTException {
        BACDelivery delivery = new BACDelivery();
        delivery.initialize();
        delivery.number = number;
        delivery.packageReference = ObjectReference.newObjectReference(pkg);
        delivery.target = target;
        delivery.filter = filter;
        return delivery;
    }

    public String getNumber() {
        return number;
    }

    public ObjectReference getPackageReference() {
        return packageReference;
    }

    public String getTarget() {
        return target;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getFilter() {
        return filter;
    }

    public String getDownloadURL() {
        return downloadURL;
    }

    public void setDownloadURL(String downloadURL) {
        this.downloadURL = downloadURL;
    }

    /**
     * The order is version id, superclass state, then the six fields from number to downloadURL;
     * readExternal must read them back in exactly this order.
     */
    public void writeExternal(ObjectOutput output) throws IOException {
        output.writeLong(EXTERNALIZATION_VERSION_UID);
        super.writeExternal(output);
        output.writeObject(number);
        output.writeObject(packageReference);
        output.writeObject(target);
        output.writeObject(status);
        output.writeObject(filter);
        output.writeObject(downloadURL);
    }

    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        long version = input.readLong();
        // The version is checked before any other state is read. A stream written with another id
        // fails here with InvalidClassException, and none of the fields are read.
        if (version != EXTERNALIZATION_VERSION_UID)
            throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID="
                    + version + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
        super.readExternal(input);
        number = (String) input.readObject();
        packageReference = (ObjectReference) input.readObject();
        target = (String) input.readObject();
        status = (String) input.readObject();
        filter = (String) input.readObject();
        downloadURL = (String) input.readObject();
    }

    /**
     * Unlike the stream form, no version id is written here; each value is stored under its
     * column-name constant.
     */
    public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
        super.writeExternal(output);
        output.setString(NUMBER, number);
        output.writeObject(PACKAGE_REFERENCE, packageReference, ObjectReference.class, true);
        output.setString(TARGET, target);
        output.setString(STATUS, status);
        output.setString(FILTER, filter);
        output.setString(DOWNLOAD_URL, downloadURL);
    }

    public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
        super.readExternal(input);
        number = input.getString(NUMBER);
        packageReference = (ObjectReference) input.readObject(PACKAGE_REFERENCE, packageReference, ObjectReference.class, true);
        target = input.getString(TARGET);
        status = input.getString(STATUS);
        filter = input.getString(FILTER);
        downloadURL = input.getString(DOWNLOAD_URL);
    }
}
