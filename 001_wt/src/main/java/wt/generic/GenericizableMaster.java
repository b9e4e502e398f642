package wt.generic;

/**
 * Marks a master class whose objects carry a generic type.
 */
public interface GenericizableMaster {
}
