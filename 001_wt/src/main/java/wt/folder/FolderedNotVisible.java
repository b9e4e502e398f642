package wt.folder;

/**
 * Marks foldered objects that are kept in a folder but not shown among its contents (folder
 * listings and the sandbox's lists of versions leave them out).
 */
public interface FolderedNotVisible extends Foldered {
}
