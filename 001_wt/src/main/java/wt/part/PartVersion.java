package wt.part;

import wt.vc.OneOffVersioned;

/**
 * A version of a part: the version-specific data of a part master, which may have one-off versions.
 */
public interface PartVersion extends OneOffVersioned {
}
