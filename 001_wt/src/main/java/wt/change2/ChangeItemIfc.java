package wt.change2;

import wt.fc.Persistable;

/**
 * A change object: an issue, request, order, activity, investigation or proposal that records and drives changes to product data.
 */
public interface ChangeItemIfc extends Persistable {
}
