package wt.folder.history;

/**
 * An object whose moves from one folder or container to another are kept in folder history.
 */
public interface Movable {
}
