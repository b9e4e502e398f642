package wt.workflow.work;

import wt.fc.Persistable;

/**
 * An assigned activity as seen by the light weight activity classes.
 */
public interface LWWfAssignedActivityIfc extends Persistable {
}
