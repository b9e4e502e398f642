package wt.projmgmt.resource;

import wt.projmgmt.execution.ProjectPlan;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

/**
 * A role a project needs filled for a time (a kind of worker rather than a named person); its
 * name is the role's.
 */
public class RoleResource extends TimeResource {

    static final long serialVersionUID = 1L;

    public RoleResource() {
    }

    /**
     * Sets the plan; a veto becomes a WTException. The role resource is not saved here.
     */
    public static RoleResource newRoleResource(ProjectPlan plan) throws WTException {
        RoleResource resource = new RoleResource();
        try {
            resource.setPlan(plan);
        }
        catch (WTPropertyVetoException e) {
            throw new WTException(e);
        }
        return resource;
    }
}
