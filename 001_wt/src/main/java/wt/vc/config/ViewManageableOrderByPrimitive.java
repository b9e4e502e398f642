/*
 * Orders iterations by the key id of the view their version belongs to, so iterations of one view
 * come together. RelationalConfigSpecBridge adds it first for ViewManageable classes, ahead of
 * both variation orderings, passing latestPreferred as descending.
 */
package wt.vc.config;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import wt.query.ClassAttribute;
import wt.query.OrderBy;
import wt.query.QuerySpec;
import wt.util.WTException;
import wt.vc.views.ViewManageable;

/**
 * Orders iterations by the view their version belongs to.
 */
public class ViewManageableOrderByPrimitive implements OrderByPrimitive {

    private final static long serialVersionUID = 1l;

    /**
     * Public and without arguments, as Externalizable requires to rebuild an instance when
     * reading.
     */
    public ViewManageableOrderByPrimitive() {
    }

    public QuerySpec appendOrderBy(QuerySpec query, int classIndex, boolean descending) throws WTException {
        query.appendOrderBy(getOrderBy(descending), new int[] { classIndex });
        return query;
    }

    public OrderBy getOrderBy(boolean descending) throws WTException {
        // Compares stored numeric view ids, not view names, so the order follows those ids.
        return new OrderBy(new ClassAttribute(ViewManageable.class, "view.key.id"), descending);
    }

    // Externalizable methods: no state
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
    }

    public void writeExternal(ObjectOutput out) throws IOException {
    }
}
