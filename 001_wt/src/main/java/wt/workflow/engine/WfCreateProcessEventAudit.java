/*
 * Adds to the workflow event audit the fields kept when a process is created: an application id,
 * the keys of a parent activity and a parent process, and the name and version of a process
 * template. Each field has a public name constant that doubles as its column name in the
 * persistent store, and has plain getters and setters. The record is written and read two ways, by
 * Java externalization guarded by a version number and by the persistent store. In both, the
 * superclass state comes before the fields declared here.
 */
package wt.workflow.engine;

import com.ptc.windchill.annotations.metadata.GenAsPersistable;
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

/**
 * An audit record of the creation of a workflow process. For a subprocess it names the parent activity, parent process and the
 * template iteration of the subprocess; for a process started by an application it keeps that application's id.
 */
@GenAsPersistable
public class WfCreateProcessEventAudit extends WfEventAudit {
    static final long serialVersionUID = 1;

    public static final String APPLICATION_ID = "applicationId";
    String applicationId;

    public String getApplicationId() {
        return applicationId;
    }

    public void setApplicationId(String applicationId) {
        this.applicationId = applicationId;
    }

    public static final String P_ACTIVITY_KEY = "pActivityKey";
    /**
     * A primitive long, so a record whose key was never set keeps 0 rather than null, both in
     * memory and in the stored column.
     */
    long pActivityKey;

    public long getPActivityKey() {
        return pActivityKey;
    }

    public void setPActivityKey(long pActivityKey) {
        this.pActivityKey = pActivityKey;
    }

    public static final String P_PROCESS_KEY = "pProcessKey";
    long pProcessKey;

    public long getPProcessKey() {
        return pProcessKey;
    }

    public void setPProcessKey(long pProcessKey) {
        this.pProcessKey = pProcessKey;
    }

    public static final String P_PROCESS_TEMPLATE_NAME = "pProcessTemplateName";
    String pProcessTemplateName;

    public String getPProcessTemplateName() {
        return pProcessTemplateName;
    }

    public void setPProcessTemplateName(String pProcessTemplateName) {
        this.pProcessTemplateName = pProcessTemplateName;
    }

    public static final String P_PROCESS_TEMPLATE_VERSION = "pProcessTemplateVersion";
    String pProcessTemplateVersion;

    public String getPProcessTemplateVersion() {
        return pProcessTemplateVersion;
    }

    public void setPProcessTemplateVersion(String pProcessTemplateVersion) {
        this.pProcessTemplateVersion = pProcessTemplateVersion;
    }

    /**
     * Creates the record and passes the container reference to initialize before returning it.
     */
    public static WfCreateProcessEventAudit newWfCreateProcessEventAudit(WTContainerRef containerRef) throws WTException {
        WfCreateProcessEventAudit audit = new WfCreateProcessEventAudit();
        audit.initialize(containerRef);
        return audit;
    }

    public static final long EXTERNALIZATION_VERSION_UID = 1654568255099444L;

    public void writeExternal(ObjectOutput output) throws IOException {
        // The version number goes first so that readExternal can reject a stream from an
        // incompatible class before reading anything else. The stream carries no field names, so
        // the field order after super must match readExternal exactly.
        output.writeLong(EXTERNALIZATION_VERSION_UID);
        super.writeExternal(output);
        output.writeObject(applicationId);
        output.writeLong(pActivityKey);
        output.writeLong(pProcessKey);
        output.writeObject(pProcessTemplateName);
        output.writeObject(pProcessTemplateVersion);
    }

    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        long version = input.readLong();
        // On a mismatch this throws InvalidClassException naming both numbers, and nothing further
        // is read from the stream.
        if (version != EXTERNALIZATION_VERSION_UID) {
            throw new InvalidClassException(getClass().getName(), "Local class not compatible: stream classdesc externalizationVersionUID="
                + version + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
        }
        super.readExternal(input);
        applicationId = (String) input.readObject();
        pActivityKey = input.readLong();
        pProcessKey = input.readLong();
        pProcessTemplateName = (String) input.readObject();
        pProcessTemplateVersion = (String) input.readObject();
    }

    public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
        super.writeExternal(output);
        // Columns are keyed by the public name constants, so renaming a constant changes the
        // column this field maps to.
        output.setString(APPLICATION_ID, applicationId);
        output.setLong(P_ACTIVITY_KEY, pActivityKey);
        output.setLong(P_PROCESS_KEY, pProcessKey);
        output.setString(P_PROCESS_TEMPLATE_NAME, pProcessTemplateName);
        output.setString(P_PROCESS_TEMPLATE_VERSION, pProcessTemplateVersion);
    }

    public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
        super.readExternal(input);
        applicationId = input.getString(APPLICATION_ID);
        pActivityKey = input.getLong(P_ACTIVITY_KEY);
        pProcessKey = input.getLong(P_PROCESS_KEY);
        pProcessTemplateName = input.getString(P_PROCESS_TEMPLATE_NAME);
        pProcessTemplateVersion = input.getString(P_PROCESS_TEMPLATE_VERSION);
    }
}
