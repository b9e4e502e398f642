package wt.fc;

/**
 * An Identified object whose identity is unique among the objects of its kind.
 */
public interface UniquelyIdentified extends Identified {
}
