package wt.workflow.forum;

/**
 * A forum subject that belongs to an integrated external application.
 */
public interface FlexSubjectOfForum extends SubjectOfForum {
}
