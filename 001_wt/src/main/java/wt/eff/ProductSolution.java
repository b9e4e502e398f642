package wt.eff;

import wt.fc.Persistable;

/**
 * A product, or solution, that parts are effective for.
 */
public interface ProductSolution extends Persistable {
}
