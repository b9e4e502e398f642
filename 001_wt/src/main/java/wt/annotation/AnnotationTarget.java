package wt.annotation;

/**
 * An object that annotations can be attached to.
 */
public interface AnnotationTarget {
}
