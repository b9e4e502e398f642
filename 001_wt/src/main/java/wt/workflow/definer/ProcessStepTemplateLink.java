/*
 * A persistent link from a container template to an embedded step that also owns two variable
 * maps. Initialize starts both maps empty, and the getters replace a null map with an empty one.
 * The link travels in two forms: Java externalization, which begins with a version number that is
 * checked on reading, and named persistence columns. Both forms carry each map as its string
 * value. The role accessors cast the generic link ends to the process and step types.
 */
package wt.workflow.definer;

import com.ptc.windchill.annotations.metadata.GenAsBinaryLink;
import com.ptc.windchill.annotations.metadata.GeneratedRole;
import com.ptc.windchill.annotations.metadata.TableProperties;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.fc.ObjectToObjectLink;
import wt.introspection.ClassInfo;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.util.WTStringUtilities;

/**
 * Links a container template (role A, the process) to a step embedded in it (role B). The link
 * carries the maps that copy variables from the process into the step when the step starts
 * (input) and back into the process when it completes (output).
 */
@GenAsBinaryLink(superClass=ObjectToObjectLink.class, versions=4815436210958731211L, roleA=@GeneratedRole(name="process", type=WfContainerTemplate.class), roleB=@GeneratedRole(name="step", type=WfTemplateObject.class), tableProperties=@TableProperties(tableName="ProcessStepTemplateLink"))
public class ProcessStepTemplateLink extends ObjectToObjectLink implements Externalizable {
    static final long serialVersionUID = 1L;
    static final String RESOURCE = "wt.workflow.definer.definerResource";
    static final String CLASSNAME = ProcessStepTemplateLink.class.getName();
    /**
     * These are the column names under which the persistence form stores each map's string value.
     */
    public static final String INPUT_VARIABLE_MAP = "inputVariableMap";
    public static final String OUTPUT_VARIABLE_MAP = "outputVariableMap";
    public static final String PROCESS_ROLE = "process";
    public static final String STEP_ROLE = "step";
    /**
     * This equals the versions value in the link annotation. readExternal(ObjectInput) rejects any
     * stream whose leading long differs from it, so streams written under another value fail.
     */
    public static final long EXTERNALIZATION_VERSION_UID = 4815436210958731211L;

    /**
     * A setter can leave this null. The getters then substitute an empty map, but both
     * writeExternal methods write null for it.
     */
    WfVariableMap inputVariableMap;
    WfVariableMap outputVariableMap;

    /**
     * Initialize sets both roles and both empty maps, so the returned link needs no further setup.
     * It is not saved here.
     */
    public static ProcessStepTemplateLink newProcessStepTemplateLink(WfContainerTemplate process, WfTemplateObject step) throws WTException {
        ProcessStepTemplateLink link = new ProcessStepTemplateLink();
        link.initialize(process, step);
        return link;
    }

    /**
     * Both maps start empty, so a new link maps no variables.
     */
    protected void initialize(WfContainerTemplate process, WfTemplateObject step) throws WTException {
        super.initialize(process, step);
        // With fresh empty maps, a link made by the factory writes their string forms rather than
        // the null written for an absent map.
        inputVariableMap = new WfVariableMap();
        outputVariableMap = new WfVariableMap();
    }

    public WfContainerTemplate getProcess() {
        return (WfContainerTemplate) getRoleAObject();
    }

    public void setProcess(WfContainerTemplate process) throws WTPropertyVetoException {
        setRoleAObject(process);
    }

    public WfTemplateObject getStep() {
        return (WfTemplateObject) getRoleBObject();
    }

    public void setStep(WfTemplateObject step) throws WTPropertyVetoException {
        setRoleBObject(step);
    }

    /**
     * Never null: a link read with no stored map answers an empty one.
     */
    public WfVariableMap getInputVariableMap() {
        if (inputVariableMap == null) {
            inputVariableMap = new WfVariableMap();
        }
        return inputVariableMap;
    }

    /**
     * Null is accepted. The next getInputVariableMap call replaces it with a new empty map.
     */
    public void setInputVariableMap(WfVariableMap inputVariableMap) {
        this.inputVariableMap = inputVariableMap;
    }

    public WfVariableMap getOutputVariableMap() {
        if (outputVariableMap == null) {
            outputVariableMap = new WfVariableMap();
        }
        return outputVariableMap;
    }

    public void setOutputVariableMap(WfVariableMap outputVariableMap) {
        this.outputVariableMap = outputVariableMap;
    }

    public String getConceptualClassname() {
        return CLASSNAME;
    }

    public ClassInfo getClassInfo() throws WTIntrospectionException {
        return WTIntrospector.getClassInfo(getConceptualClassname());
    }

    public String getType() {
        try {
            return getClassInfo().getDisplayName();
        } catch (WTIntrospectionException e) {
            // When introspection fails, a name derived from the class name by
            // WTStringUtilities.tail is returned instead, so the caller still gets a type string
            // rather than an exception.
            return WTStringUtilities.tail(getConceptualClassname(), '.');
        }
    }

    /**
     * Stream order is the UID, the parent state, then both maps in their string form.
     */
    public void writeExternal(ObjectOutput output) throws IOException {
        output.writeLong(EXTERNALIZATION_VERSION_UID);
        // The version goes out first so readExternal can check it before reading anything else.
        // The parent state and both maps must follow in exactly the order readExternal reads them.
        super.writeExternal(output);
        // Each map goes out as its string value, or null for an absent map. readExternal passes
        // that value, null included, to the WfVariableMap constructor.
        output.writeObject(inputVariableMap == null ? null : inputVariableMap.getValue());
        output.writeObject(outputVariableMap == null ? null : outputVariableMap.getValue());
    }

    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        long version = input.readLong();
        // For example, a stream whose leading long is 0 fails here with InvalidClassException
        // before any parent state is read.
        if (version != EXTERNALIZATION_VERSION_UID) {
            throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream version " + version
                + " local class version " + EXTERNALIZATION_VERSION_UID);
        }
        super.readExternal(input);
        // A new map is built even from a null string, so a successful read never leaves either
        // field null.
        inputVariableMap = new WfVariableMap((String) input.readObject());
        outputVariableMap = new WfVariableMap((String) input.readObject());
    }

    /**
     * The maps are stored as strings in the columns named by the field constants.
     */
    public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
        // No version number goes to the store; only the stream form carries one.
        super.writeExternal(output);
        output.setString(INPUT_VARIABLE_MAP, inputVariableMap == null ? null : inputVariableMap.getValue());
        output.setString(OUTPUT_VARIABLE_MAP, outputVariableMap == null ? null : outputVariableMap.getValue());
    }

    public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
        super.readExternal(input);
        // Each map is rebuilt from its column's string, null included, and replaces whatever map
        // the object held before.
        inputVariableMap = new WfVariableMap(input.getString(INPUT_VARIABLE_MAP));
        outputVariableMap = new WfVariableMap(input.getString(OUTPUT_VARIABLE_MAP));
    }
}
