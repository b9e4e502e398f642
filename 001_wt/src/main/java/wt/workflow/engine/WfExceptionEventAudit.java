/*
 * Extends the workflow event audit with one text field, message, which the GeneratedProperty
 * annotation gives an upper limit of 4000. The record goes out and comes back two ways. Java
 * externalization writes a version number, then the superclass state, then the message. The
 * persistent store writes the superclass state and then the message column.
 */
package wt.workflow.engine;

import com.ptc.windchill.annotations.metadata.GenAsPersistable;
import com.ptc.windchill.annotations.metadata.GeneratedProperty;
import com.ptc.windchill.annotations.metadata.PropertyConstraints;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;
import wt.inf.container.WTContainerRef;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

/**
 * An audit record of an exception raised while a workflow process or activity ran: its message, with the stack trace.
 */
@GenAsPersistable(properties = {
    @GeneratedProperty(name = "message", type = String.class, constraints = @PropertyConstraints(upperLimit = 4000)) })
public class WfExceptionEventAudit extends WfEventAudit {
    static final long serialVersionUID = 1;

    public static final String MESSAGE = "message";
    String message;

    public String getMessage() {
        return message;
    }

    // The setter stores the string as given; the limit of 4000 is declared only in the class
    // annotation.
    public void setMessage(String message) {
        this.message = message;
    }

    public static WfExceptionEventAudit newWfExceptionEventAudit(WTContainerRef containerRef) throws WTException {
        WfExceptionEventAudit audit = new WfExceptionEventAudit();
        audit.initialize(containerRef);
        return audit;
    }

    public static final long EXTERNALIZATION_VERSION_UID = 2674929119662644L;

    public void writeExternal(ObjectOutput output) throws IOException {
        // The version number leads so that readExternal can refuse a stream from another class
        // layout before it reads the superclass state. The message must stay last in both methods.
        output.writeLong(EXTERNALIZATION_VERSION_UID);
        super.writeExternal(output);
        output.writeObject(message);
    }

    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        long version = input.readLong();
        // A mismatch throws InvalidClassException naming both numbers before anything else is
        // read.
        if (version != EXTERNALIZATION_VERSION_UID) {
            throw new InvalidClassException(getClass().getName(), "Local class not compatible: stream classdesc externalizationVersionUID="
                + version + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
        }
        super.readExternal(input);
        message = (String) input.readObject();
    }

    public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
        super.writeExternal(output);
        output.setString(MESSAGE, message);
    }

    public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
        super.readExternal(input);
        message = input.getString(MESSAGE);
    }
}
