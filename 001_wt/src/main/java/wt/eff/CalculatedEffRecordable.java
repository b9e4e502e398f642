package wt.eff;

import wt.fc.Persistable;

/**
 * An object whose effectivity is calculated and recorded.
 */
public interface CalculatedEffRecordable extends Persistable {
}
