package wt.part;

/**
 * The master of a part: the version-independent data (number, name) that all versions share.
 */
public interface PartMaster {
}
