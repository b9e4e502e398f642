package wt.access;

/**
 * An access-controlled object that can carry ad hoc access control entries of its own.
 */
public interface AdHocControlled extends AccessControlled {
}
