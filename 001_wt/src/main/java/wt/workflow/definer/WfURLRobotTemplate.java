/*
 * Defines a robot activity template that holds a task URL and the name of a response variable, and
 * builds a WfURLRobot node from itself when a process is built. The two strings go with the
 * template through copying, object-stream externalization and datastore persistence. In each path
 * the superclass handles the inherited state first and these two fields follow, so the write order
 * and the read order must stay the same.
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
import wt.workflow.robots.WfURLRobot;

/**
 * The template of a URL robot: an activity that calls the task URL and puts the response into
 * the named process variable.
 */
public class WfURLRobotTemplate extends WfRobotActivityTemplate {
    static final long serialVersionUID = 1;

    /**
     * Key under which taskURL is stored and read back in the datastore form.
     */
    public static final String TASK_URL = "taskURL";
    String taskURL;

    public static final String TASK_RESPONSE_VARIABLE = "taskResponseVariable";
    String taskResponseVariable;

    /**
     * initialize binds the new template to the container before it is returned; copy builds its
     * result through this factory.
     */
    public static WfURLRobotTemplate newWfURLRobotTemplate(WTContainerRef containerRef) throws WTException {
        WfURLRobotTemplate template = new WfURLRobotTemplate();
        template.initialize(containerRef);
        return template;
    }

    public String getTaskURL() {
        return taskURL;
    }

    public void setTaskURL(String taskURL) throws WTPropertyVetoException {
        this.taskURL = taskURL;
    }

    public String getTaskResponseVariable() {
        return taskResponseVariable;
    }

    public void setTaskResponseVariable(String taskResponseVariable) throws WTPropertyVetoException {
        this.taskResponseVariable = taskResponseVariable;
    }

    public WfTemplateObject copy() throws WTException {
        return copy(getContainerReference());
    }

    /**
     * copyAttributes copies the inherited attributes first, then the two URL fields are set
     * directly, so the copy shares the same String objects.
     */
    public WfTemplateObject copy(WTContainerRef containerRef) throws WTException {
        WfURLRobotTemplate copy = newWfURLRobotTemplate(containerRef);
        copyAttributes(copy);
        copy.taskURL = taskURL;
        copy.taskResponseVariable = taskResponseVariable;
        return copy;
    }

    public Class getExecObjClass() {
        return WfURLRobot.class;
    }

    /**
     * Builds the robot of the container from this template; it is not saved here.
     */
    public WfNode createWfNode(WfContainer container) throws WTException {
        WfURLRobot robot = WfURLRobot.newWfURLRobot(container);
        setAttributes(robot);
        return robot;
    }

    public static final long EXTERNALIZATION_VERSION_UID = 2184961723450812946L;

    /**
     * Stream layout: the version marker, the superclass state, then taskURL and
     * taskResponseVariable, either of which may be null; readExternal reads them back in this
     * order.
     */
    public void writeExternal(ObjectOutput output) throws IOException {
        output.writeLong(EXTERNALIZATION_VERSION_UID);
        super.writeExternal(output);
        output.writeObject(taskURL);
        output.writeObject(taskResponseVariable);
    }

    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        long version = input.readLong();
        // A different marker means the stream was written with another layout, so reading stops
        // here before any field is changed.
        if (version != EXTERNALIZATION_VERSION_UID) {
            throw new InvalidClassException(getClass().getName(), "Local class not compatible: stream classdesc externalizationVersionUID="
                + version + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
        }
        super.readExternal(input);
        taskURL = (String) input.readObject();
        taskResponseVariable = (String) input.readObject();
    }

    /**
     * The datastore form uses the keys TASK_URL and TASK_RESPONSE_VARIABLE rather than position,
     * after the superclass has written its values.
     */
    public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
        super.writeExternal(output);
        output.setString(TASK_URL, taskURL);
        output.setString(TASK_RESPONSE_VARIABLE, taskResponseVariable);
    }

    public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
        super.readExternal(input);
        taskURL = input.getString(TASK_URL);
        taskResponseVariable = input.getString(TASK_RESPONSE_VARIABLE);
    }
}
