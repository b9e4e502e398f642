package wt.associativity;

/**
 * An object that can take part in associativity (design-to-downstream) relationships.
 */
public interface Associative {
}
