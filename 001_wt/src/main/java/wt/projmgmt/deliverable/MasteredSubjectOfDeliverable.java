/*
 * Marker interface for mastered deliverable subjects; its annotation names SubjectOfDeliverable as
 * an interface.
 */
package wt.projmgmt.deliverable;

import com.ptc.windchill.annotations.metadata.GenAsPersistable;

@GenAsPersistable(
	    interfaces = { SubjectOfDeliverable.class }
	)
public interface MasteredSubjectOfDeliverable extends _MasteredSubjectOfDeliverable {

}
