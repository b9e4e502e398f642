package wt.iba.value;

/**
 * An object that instance-based attribute values can refer to.
 */
public interface IBAReferenceable {
}
