package wt.project;

import wt.util.WTPropertyVetoException;

/**
 * An object whose participants come from a project.
 */
public interface ProjectManaged {

    ProjectReference getProjectId();

    /**
     * The setter may refuse the project by throwing WTPropertyVetoException.
     */
    void setProjectId(ProjectReference projectId) throws WTPropertyVetoException;

    /** The name of the project of the object. */
    String getProjectName();
}
