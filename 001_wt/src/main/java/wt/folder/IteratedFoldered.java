package wt.folder;

import wt.vc.Iterated;

/**
 * A foldered object under version control: all iterations of a version are filed in the same folder.
 */
public interface IteratedFoldered extends Foldered, Iterated {
}
