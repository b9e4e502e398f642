package wt.conflict;

import wt.fc.EnumeratedType;

/**
 * Base of the enumerated types that name a kind of conflict an operation can meet.
 */
public abstract class ConflictType extends EnumeratedType {

    /**
     * Changing this breaks reading instances serialized with the current value.
     */
    static final long serialVersionUID = 1;
}
