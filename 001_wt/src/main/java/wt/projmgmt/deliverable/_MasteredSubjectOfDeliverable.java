/*
 * Empty parent interface that makes mastered subjects SubjectOfDeliverable types.
 */
package wt.projmgmt.deliverable;

public interface _MasteredSubjectOfDeliverable extends SubjectOfDeliverable {

}
