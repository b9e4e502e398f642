package wt.generic;

/**
 * Marks a version class whose objects may serve as option and variant templates.
 */
public interface OVTemplate {
}
