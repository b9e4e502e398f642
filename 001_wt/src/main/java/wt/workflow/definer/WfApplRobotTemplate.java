/*
 * Adds a command line, a synchronous flag and an environment list to the robot activity template's
 * attributes. These values move through copy and through two storage paths. Java externalization
 * writes a version number first and checks it on read. The datastore holds the environment as
 * comma-separated text. In each path the read order must match the write order, with the
 * superclass's values first.
 */
package wt.workflow.definer;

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
import wt.workflow.engine.WfContainer;
import wt.workflow.engine.WfNode;
import wt.workflow.robots.WfApplicationRobot;

/**
 * The template of an application robot: an activity that runs a command line on a host, with
 * the given environment, and completes when it ends (or at once, when not synchronous).
 */
public class WfApplRobotTemplate extends WfRobotActivityTemplate {
    static final long serialVersionUID = 1;

    public static final String COMMAND_LINE = "commandLine";
    String commandLine;

    public static final String SYNCHRONOUS = "synchronous";
    boolean synchronous;

    public static final String ENVIRONMENT = "environment";
    /**
     * May be null; copy keeps null as null, but after a datastore write and read it comes back as
     * an empty list.
     */
    SignatureVector environment;

    public static WfApplRobotTemplate newWfApplRobotTemplate(WTContainerRef containerRef) throws WTException {
        WfApplRobotTemplate template = new WfApplRobotTemplate();
        template.initialize(containerRef);
        return template;
    }

    public String getCommandLine() {
        return commandLine;
    }

    public void setCommandLine(String commandLine) throws WTPropertyVetoException {
        this.commandLine = commandLine;
    }

    public boolean isSynchronous() {
        return synchronous;
    }

    public void setSynchronous(boolean synchronous) throws WTPropertyVetoException {
        this.synchronous = synchronous;
    }

    public SignatureVector getEnvironment() {
        return environment;
    }

    public void setEnvironment(SignatureVector environment) throws WTPropertyVetoException {
        this.environment = environment;
    }

    public WfTemplateObject copy() throws WTException {
        return copy(getContainerReference());
    }

    /**
     * copyAttributes fills the inherited values first. The environment gets a new SignatureVector,
     * so adding to or removing from the copy's list leaves this template's list as it was.
     */
    public WfTemplateObject copy(WTContainerRef containerRef) throws WTException {
        WfApplRobotTemplate copy = newWfApplRobotTemplate(containerRef);
        copyAttributes(copy);
        copy.commandLine = commandLine;
        copy.synchronous = synchronous;
        copy.environment = (environment == null) ? null : new SignatureVector(environment);
        return copy;
    }

    public Class getExecObjClass() {
        return WfApplicationRobot.class;
    }

    /**
     * Builds the robot of the container from this template; it is not saved here.
     */
    public WfNode createWfNode(WfContainer container) throws WTException {
        WfApplicationRobot robot = WfApplicationRobot.newWfApplicationRobot(container);
        setAttributes(robot);
        return robot;
    }

    /**
     * Written ahead of all fields. A stream written with any other value fails in readExternal
     * with InvalidClassException before a field is read.
     */
    public static final long EXTERNALIZATION_VERSION_UID = 6043519824510617394L;

    public void writeExternal(ObjectOutput output) throws IOException {
        // The version goes first so readExternal can check it before reading the superclass
        // fields.
        output.writeLong(EXTERNALIZATION_VERSION_UID);
        super.writeExternal(output);
        output.writeObject(commandLine);
        output.writeBoolean(synchronous);
        output.writeObject(environment);
    }

    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        long version = input.readLong();
        if (version != EXTERNALIZATION_VERSION_UID) {
            throw new InvalidClassException(getClass().getName(), "Local class not compatible: stream classdesc externalizationVersionUID="
                + version + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
        }
        super.readExternal(input);
        // Reads in the order writeExternal wrote: superclass fields, then the command line, the
        // flag and the environment.
        commandLine = (String) input.readObject();
        synchronous = input.readBoolean();
        environment = (SignatureVector) input.readObject();
    }

    public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
        super.writeExternal(output);
        output.setString(COMMAND_LINE, commandLine);
        output.setBoolean(SYNCHRONOUS, synchronous);
        // The environment is stored as its comma-joined text; for example, names a and b give
        // "a,b". A null list is stored as null.
        output.setString(ENVIRONMENT, environment == null ? null : environment.toString());
    }

    public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
        super.readExternal(input);
        commandLine = input.getString(COMMAND_LINE);
        synchronous = input.getBoolean(SYNCHRONOUS);
        // A null or empty stored string gives an empty list, never null. Names are split on commas
        // and trimmed, so "a, b" reads back as a and b.
        environment = new SignatureVector(input.getString(ENVIRONMENT));
    }
}
