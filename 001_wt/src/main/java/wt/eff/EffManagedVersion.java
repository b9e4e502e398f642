package wt.eff;

import wt.vc.Versioned;

/**
 * A version whose effectivity is managed: Eff statements target it.
 */
public interface EffManagedVersion extends EffRecordable, Versioned {
}
