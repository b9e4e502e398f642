package wt.conflict;

import wt.fc.EnumeratedType;

/**
 * Base of the enumerated types that name a way to resolve a conflict.
 */
public abstract class ResolutionType extends EnumeratedType {

    /**
     * Changing this breaks reading instances serialized with the current value.
     */
    static final long serialVersionUID = 1;
}
