package wt.content;

/**
 * A content item made of other content items (a set of files kept as one item); content lists
 * show an aggregate apart from the single files, by its display identity.
 */
public interface Aggregate {

    /**
     * Names the whole aggregate, standing in for its member files in content lists.
     */
    wt.identity.DisplayIdentity getDisplayIdentity();
}
