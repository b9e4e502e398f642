package wt.eff;

import wt.fc.Persistable;

/**
 * The context an effectivity range is stated in, such as a product or an end item.
 */
public interface EffContext extends Persistable {
}
