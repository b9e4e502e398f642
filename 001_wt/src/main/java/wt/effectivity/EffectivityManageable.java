package wt.effectivity;

/**
 * An object whose effectivity can be managed.
 */
public interface EffectivityManageable {
}
