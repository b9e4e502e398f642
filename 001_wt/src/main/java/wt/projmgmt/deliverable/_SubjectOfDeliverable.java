/*
 * Empty parent interface that makes every deliverable subject a Persistable.
 */
package wt.projmgmt.deliverable;

import wt.fc.Persistable;

public interface _SubjectOfDeliverable extends Persistable {

}
