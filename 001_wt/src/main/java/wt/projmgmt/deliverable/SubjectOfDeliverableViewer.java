/*
 * Empty interface with no members and no supertypes.
 */
package wt.projmgmt.deliverable;

public interface SubjectOfDeliverableViewer {
}
