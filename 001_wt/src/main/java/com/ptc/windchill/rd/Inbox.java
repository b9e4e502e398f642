/*
 * Inbox is a content holder tied to one container. newInbox calls initialize before it sets the
 * container reference, so the reference is not left behind as null by that step. The reference is
 * saved and restored in two forms: the object stream and the persistent store. Each form handles
 * the superclass state first and then the reference.
 */
package com.ptc.windchill.rd;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.content.ContentHolder;
import wt.fc.WTObject;
import wt.inf.container.WTContainerRef;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;

/**
 * The inbox of a container: holds the files uploaded for received deliveries until the deliveries
 * are made from them.
 */
public class Inbox extends WTObject implements ContentHolder {

    static final long serialVersionUID = 1L;

    private WTContainerRef containerReference;

    public static Inbox newInbox(WTContainerRef container) throws wt.util.WTException {
        Inbox inbox = new Inbox();
        inbox.initialize();
        inbox.containerReference = container;
        return inbox;
    }

    public WTContainerRef getContainerReference() {
        return containerReference;
    }

    /**
     * The reference is written after the superclass state, and readExternal reads it back in the
     * same order; reordering either side would misalign the stream.
     */
    public void writeExternal(ObjectOutput output) throws IOException {
        super.writeExternal(output);
        output.writeObject(containerReference);
    }

    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        super.readExternal(input);
        containerReference = (WTContainerRef) input.readObject();
    }

    /**
     * The name "containerReference" is the stored field name and must match the one readExternal
     * reads.
     */
    public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
        super.writeExternal(output);
        output.writeObject("containerReference", containerReference, WTContainerRef.class, true);
    }

    public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
        super.readExternal(input);
        containerReference = (WTContainerRef) input.readObject("containerReference", containerReference, WTContainerRef.class, true);
    }
}
