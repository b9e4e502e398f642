/*
 * Template for an external-method robot. It adds no fields of its own, so copying, persisting and
 * node building all reuse the inherited method settings. copy duplicates the template into a
 * container through the factory and copyAttributes. createWfNode makes a WfExternalMethod robot
 * and fills it with setAttributes. The object-stream form puts this class's version number in
 * front of the inherited data.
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
import wt.workflow.engine.WfContainer;
import wt.workflow.engine.WfNode;
import wt.workflow.robots.WfExternalMethod;

/**
 * The template of a robot that invokes a method of a class outside the system (named by the
 * service, method and signature of the invoked method template) on the process variables.
 */
public class WfExternalMethodTemplate extends WfInvokedMethodTemplate {
    static final long serialVersionUID = 1;

    /**
     * Creates the template and initializes it in the given container; both copy methods go through
     * here, so a copy gets the same setup as a new template.
     */
    public static WfExternalMethodTemplate newWfExternalMethodTemplate(WTContainerRef containerRef) throws WTException {
        WfExternalMethodTemplate template = new WfExternalMethodTemplate();
        template.initialize(containerRef);
        return template;
    }

    public WfTemplateObject copy() throws WTException {
        // Keeps the copy in this template's own container.
        return copy(getContainerReference());
    }

    public WfTemplateObject copy(WTContainerRef containerRef) throws WTException {
        WfExternalMethodTemplate copy = newWfExternalMethodTemplate(containerRef);
        // Carries the inherited settings across, including the host and the four method settings.
        copyAttributes(copy);
        return copy;
    }

    public Class getExecObjClass() {
        return WfExternalMethod.class;
    }

    /**
     * Builds the robot of the container from this template; it is not saved here.
     */
    public WfNode createWfNode(WfContainer container) throws WTException {
        WfExternalMethod robot = WfExternalMethod.newWfExternalMethod(container);
        setAttributes(robot);
        return robot;
    }

    public static final long EXTERNALIZATION_VERSION_UID = 8527103294618820365L;

    public void writeExternal(ObjectOutput output) throws IOException {
        // The version number comes before everything the superclasses write, so readExternal must
        // read it first.
        output.writeLong(EXTERNALIZATION_VERSION_UID);
        super.writeExternal(output);
    }

    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        long version = input.readLong();
        // A stream written under another version number is refused before any field is read.
        if (version != EXTERNALIZATION_VERSION_UID) {
            throw new InvalidClassException(getClass().getName(), "Local class not compatible: stream classdesc externalizationVersionUID="
                + version + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
        }
        super.readExternal(input);
    }

    /**
     * There are no columns of its own; the store and retrieve pair only pass through to the
     * inherited fields.
     */
    public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
        super.writeExternal(output);
    }

    public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
        super.readExternal(input);
    }
}
