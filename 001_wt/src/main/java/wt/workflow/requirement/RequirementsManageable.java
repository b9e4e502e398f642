package wt.workflow.requirement;

import wt.fc.Persistable;

/**
 * An object whose requirements can be managed and traced.
 */
public interface RequirementsManageable extends Persistable {
}
