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
import wt.workflow.robots.WfExpressionRobot;

/**
 * The template of an expression robot: an activity that runs the template's robot expression
 * against the process variables and completes. The host names the server the expression is
 * meant to run on.
 */
public class WfExprRobotTemplate extends WfRobotActivityTemplate {
    static final long serialVersionUID = 1;

    /**
     * The template belongs to the given container.
     */
    public static WfExprRobotTemplate newWfExprRobotTemplate(WTContainerRef containerRef) throws WTException {
        WfExprRobotTemplate template = new WfExprRobotTemplate();
        template.initialize(containerRef);
        return template;
    }

    /**
     * The copy stays in the same container as this template.
     */
    public WfTemplateObject copy() throws WTException {
        return copy(getContainerReference());
    }

    /**
     * Copies the template attributes and the host; the robot expression is copied with the
     * template's other expressions by the definer service.
     */
    public WfTemplateObject copy(WTContainerRef containerRef) throws WTException {
        WfExprRobotTemplate copy = newWfExprRobotTemplate(containerRef);
        copyAttributes(copy);
        return copy;
    }

    public Class getExecObjClass() {
        return WfExpressionRobot.class;
    }

    /**
     * Builds the robot of the container from this template; it is not saved here.
     */
    public WfNode createWfNode(WfContainer container) throws WTException {
        WfExpressionRobot robot = WfExpressionRobot.newWfExpressionRobot(container);
        setAttributes(robot);
        return robot;
    }

    /**
     * Written first in the stream and checked on read, so changing it makes existing streams
     * unreadable by this class.
     */
    public static final long EXTERNALIZATION_VERSION_UID = 3304725671125418873L;

    public void writeExternal(ObjectOutput output) throws IOException {
        // The version precedes the superclass data so that the reader can check it before reading
        // anything else.
        output.writeLong(EXTERNALIZATION_VERSION_UID);
        super.writeExternal(output);
    }

    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        long version = input.readLong();
        // A stream with another version fails here, before any field is read.
        if (version != EXTERNALIZATION_VERSION_UID) {
            throw new InvalidClassException(getClass().getName(), "Local class not compatible: stream classdesc externalizationVersionUID="
                + version + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
        }
        super.readExternal(input);
    }

    /**
     * Adds no stored fields of its own; the stored form is the superclass's.
     */
    public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
        super.writeExternal(output);
    }

    public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
        super.readExternal(input);
    }
}
