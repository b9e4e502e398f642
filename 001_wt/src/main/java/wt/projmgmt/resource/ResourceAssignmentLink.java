package wt.projmgmt.resource;

import wt.fc.ObjectToObjectLink;
import wt.util.WTException;

/**
 * Assigns a project resource to an activity or work item (its holder).
 */
public class ResourceAssignmentLink extends ObjectToObjectLink {

    static final long serialVersionUID = 1L;

    public static final String HOLDER_ROLE = "holder";
    public static final String RESOURCE_ROLE = "resource";

    public static ResourceAssignmentLink newResourceAssignmentLink(ResourceHolder holder, ProjectResource resource) throws WTException {
        ResourceAssignmentLink link = new ResourceAssignmentLink();
        link.initialize(holder, resource);
        return link;
    }

    public ResourceHolder getHolder() {
        return (ResourceHolder) getRoleAObject();
    }

    public ProjectResource getResource() {
        return (ProjectResource) getRoleBObject();
    }
}
