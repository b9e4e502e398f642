package wt.eff;

import wt.fc.Persistable;

/**
 * An object whose effectivity can be recorded by Eff statements.
 */
public interface EffRecordable extends Persistable {
}
