package wt.option;

/**
 * An object to which an option set can be assigned.
 */
public interface OptionSetAssignable {
}
