package wt.vc.config;

import java.io.Externalizable;

import wt.query.OrderBy;
import wt.query.QuerySpec;
import wt.util.WTException;

/**
 * The relational form of a config spec: instead of filtering results, it is applied inside a
 * query, as criteria appended to a sub query and an ordering that puts the preferred iteration of
 * each master first.
 */
public abstract class RelationalConfigSpec implements Externalizable {
    /**
     * Being Externalizable, subclasses write and read their own state and need a public
     * no-argument constructor.
     */
    static final long serialVersionUID = 1;

    /**
     * Returns the ordering that puts the preferred iteration first.
     */
    public abstract OrderBy[] getOrder(QuerySpec querySpec) throws WTException;

    /**
     * Adds the criteria to the target query, for the class at the given index of the query.
     */
    public abstract QuerySpec append(QuerySpec querySpec, int classIndex, QuerySpec targetSpec) throws WTException;
}
