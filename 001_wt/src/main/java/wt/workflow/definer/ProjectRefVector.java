/*
 * Holds the projects an activity template is assigned to, and turns a stored identifier into a
 * workflow assignee. The identifier becomes the key of a new project reference, which is set on a
 * new project assignee.
 */
package wt.workflow.definer;

import wt.pom.DatastoreException;
import wt.fc.ObjectIdentifier;
import wt.project.ProjectReference;
import wt.workflow.work.WfProjectAssignee;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.workflow.work.WfAssignee;

/**
 * The projects an activity template is assigned to.
 */
public class ProjectRefVector extends AssigneeVector {
    static final long serialVersionUID = 1;

    public ProjectRefVector() {
    }

    public ProjectRefVector(String form) throws DatastoreException {
        super(form);
    }

    /**
     * The reference gets only the key built from the identifier; this method does not check that a
     * project with that key exists.
     */
    WfAssignee newAssignee(String identifier) throws WTException, WTPropertyVetoException {
        WfProjectAssignee assignee = new WfProjectAssignee();
        ProjectReference project = ProjectReference.newProjectReference();
        project.setKey(ObjectIdentifier.newObjectIdentifier(identifier));
        assignee.setProject(project);
        return assignee;
    }
}
