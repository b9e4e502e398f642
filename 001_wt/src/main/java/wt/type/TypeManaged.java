package wt.type;

/**
 * An object whose type is managed by the type manager, so it can be given subtypes.
 */
public interface TypeManaged {
}
