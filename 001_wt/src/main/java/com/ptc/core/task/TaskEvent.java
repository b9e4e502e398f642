/*
 * Holds one background-task record as a persistable WTObject and reads and writes its four fields
 * in two forms: a serialization stream and named datastore columns. In both forms the status is
 * stored as its constant name, and each read method takes fields in the same order its write
 * method puts them.
 */
package com.ptc.core.task;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.fc.ObjectReference;
import wt.fc.WTObject;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;

/**
 * The record of a background task run for an object: its name, its status and a message on how
 * it ended.
 */
public class TaskEvent extends WTObject {

    static final long serialVersionUID = 1L;

    private String name;
    /**
     * A new record starts NEW. The stored form is the constant's name, so renaming a TaskStatus
     * constant makes records stored under the old name unreadable, because valueOf throws
     * IllegalArgumentException for them.
     */
    private TaskStatus status = TaskStatus.NEW;
    private String message;
    private ObjectReference targetReference;

    /**
     * New records are made here rather than with the constructor, so that initialize runs before
     * the name and target are set.
     */
    public static TaskEvent newTaskEvent(String name, ObjectReference target) throws wt.util.WTException {
        TaskEvent event = new TaskEvent();
        event.initialize();
        event.name = name;
        event.targetReference = target;
        return event;
    }

    public String getName() {
        return name;
    }

    public TaskStatus getStatus() {
        return status;
    }

    public void setStatus(TaskStatus status) {
        this.status = status;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /** The object the task ran for. */
    public ObjectReference getTargetReference() {
        return targetReference;
    }

    public void writeExternal(ObjectOutput output) throws IOException {
        super.writeExternal(output);
        output.writeObject(name);
        // status must not be null when this runs, because name() is called on it; setStatus(null)
        // leaves a record that cannot be written.
        output.writeObject(status.name());
        output.writeObject(message);
        output.writeObject(targetReference);
    }

    /**
     * Reads the fields in the order writeExternal(ObjectOutput) wrote them: name, status name,
     * message, reference. Any change to one method's order must be made in the other.
     */
    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        super.readExternal(input);
        name = (String) input.readObject();
        status = TaskStatus.valueOf((String) input.readObject());
        message = (String) input.readObject();
        targetReference = (ObjectReference) input.readObject();
    }

    public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
        super.writeExternal(output);
        output.setString("name", name);
        // Stored as text under the same column name that readExternal(PersistentRetrieveIfc)
        // passes to TaskStatus.valueOf.
        output.setString("status", status.name());
        output.setString("message", message);
        output.writeObject("targetReference", targetReference, ObjectReference.class, true);
    }

    public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
        super.readExternal(input);
        name = input.getString("name");
        status = TaskStatus.valueOf(input.getString("status"));
        message = input.getString("message");
        targetReference = (ObjectReference) input.readObject("targetReference", targetReference, ObjectReference.class, true);
    }
}
