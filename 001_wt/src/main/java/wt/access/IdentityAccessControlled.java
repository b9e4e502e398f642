package wt.access;

/**
 * An access-controlled object whose identity (number, name) is itself protected.
 */
public interface IdentityAccessControlled extends AccessControlled {
}
