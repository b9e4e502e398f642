/*
 * Marker interface for versioned deliverable subjects; its annotation names SubjectOfDeliverable
 * as an interface.
 */
package wt.projmgmt.deliverable;

import com.ptc.windchill.annotations.metadata.GenAsPersistable;

@GenAsPersistable(
    interfaces = { SubjectOfDeliverable.class }
)
public interface VersionedSubjectOfDeliverable extends _VersionedSubjectOfDeliverable {

}
