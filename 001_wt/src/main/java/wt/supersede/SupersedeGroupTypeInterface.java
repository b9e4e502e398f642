package wt.supersede;

import wt.fc.Persistable;

/**
 * The soft type interface of supersede groups.
 */
public interface SupersedeGroupTypeInterface extends Persistable {
}
