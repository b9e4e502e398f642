package wt.access;

/**
 * An object whose access is checked by the access control service.
 */
public interface AccessControlled {
}
