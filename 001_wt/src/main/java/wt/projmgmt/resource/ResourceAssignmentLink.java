/*
 * Records one resource assignment as a persisted link, with the holder in role A, the resource in
 * role B and an integer unit count. The factory fills both roles, and the setters can repoint them
 * later. Besides the roles, only the unit count is externalized, in both the stream and the
 * datastore form. computeResourceAllocationDouble turns that count into a fraction for allocation
 * arithmetic.
 */
package wt.projmgmt.resource;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;
import com.ptc.windchill.annotations.metadata.GenAsBinaryLink;
import com.ptc.windchill.annotations.metadata.GeneratedRole;
import com.ptc.windchill.annotations.metadata.TableProperties;

import wt.fc.ObjectToObjectLink;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTException;

/**
 * Assigns a project resource to an activity or work item (its holder), with the units assigned
 * (percent of a time resource's time, where 100 is full time; a count for a material).
 */
@GenAsBinaryLink(superClass = ObjectToObjectLink.class,
        roleA = @GeneratedRole(name = "holder", type = ResourceHolder.class),
        roleB = @GeneratedRole(name = "resource", type = ProjectResource.class),
        tableProperties = @TableProperties(tableName = "ResourceAssignmentLink"))
public class ResourceAssignmentLink extends ObjectToObjectLink {

    static final long serialVersionUID = 1L;

    public static final String HOLDER_ROLE = "holder";
    public static final String RESOURCE_ROLE = "resource";

    public static ResourceAssignmentLink newResourceAssignmentLink(ResourceHolder holder, ProjectResource resource) throws WTException {
        ResourceAssignmentLink link = new ResourceAssignmentLink();
        // The holder becomes role A and the resource role B, matching getHolder and getResource.
        link.initialize(holder, resource);
        return link;
    }

    public ResourceHolder getHolder() {
        return (ResourceHolder) getRoleAObject();
    }

    public ProjectResource getResource() {
        return (ProjectResource) getRoleBObject();
    }

    /**
     * Defaults to 100, so a link whose units are never set counts as a full allocation.
     */
    private int totalResources = 100;

    public void setHolder(ResourceHolder holder) {
        setRoleAObject(holder);
    }

    public void setResource(ProjectResource resource) {
        setRoleBObject(resource);
    }

    public int getTotalResources() {
        return totalResources;
    }

    public void setTotalResources(int totalResources) {
        this.totalResources = totalResources;
    }

    /** The units as a fraction of full time: 50 percent gives 0.5. */
    public double computeResourceAllocationDouble() {
        // Dividing by 100.0 keeps the fraction: 50 gives 0.5, whereas integer division would give
        // 0. Values above 100 pass through unchanged, so 150 gives 1.5.
        return totalResources / 100.0;
    }

    public void writeExternal(ObjectOutput output) throws IOException {
        super.writeExternal(output);
        output.writeInt(totalResources);
    }

    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        super.readExternal(input);
        totalResources = input.readInt();
    }

    public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
        super.writeExternal(output);
        // Stored under the column totalResources, which readExternal reads back by the same name.
        output.setInt("totalResources", totalResources);
    }

    public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
        super.readExternal(input);
        totalResources = input.getInt("totalResources");
    }
}
