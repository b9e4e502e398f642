/*
 * Assignee that holds one project reference and identifies itself by the string form of that
 * reference's object id.
 */
package wt.workflow.work;

import wt.project.ProjectReference;
import wt.util.WTPropertyVetoException;

/**
 * An assignee that is a project, whose principals the activity is assigned to.
 */
public class WfProjectAssignee extends WfAssignee {
    static final long serialVersionUID = 1;

    private ProjectReference project;

    public WfProjectAssignee() {
    }

    public ProjectReference getProject() {
        return project;
    }

    public void setProject(ProjectReference project) throws WTPropertyVetoException {
        this.project = project;
    }

    public String getIdentifier() {
        // Returns null when no project is set or the reference has no object id, so callers must
        // handle null.
        return (project == null || project.getObjectId() == null) ? null : project.getObjectId().getStringValue();
    }
}
