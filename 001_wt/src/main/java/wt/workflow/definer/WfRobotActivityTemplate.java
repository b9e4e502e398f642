package wt.workflow.definer;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;

/**
 * The template of an activity performed by the system rather than by people: a timer, a
 * synchronization, an expression or an application robot. The host names the server the
 * robot is meant to run on.
 */
public abstract class WfRobotActivityTemplate extends WfTemplateObject {
    /**
     * Fixed at 1. Subclasses carry their own externalization version numbers for the stream
     * format.
     */
    static final long serialVersionUID = 1;

    public static final String HOST = "host";
    String host;

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    /**
     * newObject must be a WfRobotActivityTemplate, or the cast throws ClassCastException. The host
     * String is shared, not duplicated.
     */
    protected void copyAttributes(WfTemplateObject newObject) {
        super.copyAttributes(newObject);
        ((WfRobotActivityTemplate) newObject).host = host;
    }

    /**
     * This writes no version of its own. Subclasses write theirs before calling this, so the host
     * comes after the superclass fields. readExternal must read it at the same point.
     */
    public void writeExternal(ObjectOutput output) throws IOException {
        super.writeExternal(output);
        output.writeObject(host);
    }

    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        super.readExternal(input);
        host = (String) input.readObject();
    }

    public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
        super.writeExternal(output);
        output.setString(HOST, host);
    }

    public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
        super.readExternal(input);
        host = input.getString(HOST);
    }
}
