package wt.representation;

/**
 * A master whose versions can hold representations.
 */
public interface RepresentableMaster extends RepresentablesAndMasters {
}
