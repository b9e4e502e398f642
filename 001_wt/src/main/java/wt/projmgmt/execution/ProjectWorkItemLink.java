package wt.projmgmt.execution;

/**
 * Links a project plan to one of its work items.
 */
public class ProjectWorkItemLink extends _ProjectWorkItemLink {

    static final long serialVersionUID = 1L;
}
