package wt.vc.config;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.List;

import wt.query.OrderBy;
import wt.query.QuerySpec;
import wt.util.WTException;
import wt.vc.AdHocStringVersioned;
import wt.vc.OneOffVersioned;
import wt.vc.Versioned;
import wt.vc.sessioniteration.SessionEditedIteration;
import wt.vc.views.ViewManageable;
import wt.vc.wip.Workable;

/**
 * Uses a config spec that has no relational form of its own as one: its criteria are appended to
 * the target query, and the iterations are ordered by view, variations, version and iteration,
 * the latest first when the latest is preferred.
 */
public class RelationalConfigSpecBridge extends RelationalConfigSpec {
    static final long serialVersionUID = 1;

    private ConfigSpec configSpec;
    /**
     * True unless the three-argument constructor sets it. It is passed as the descending flag to
     * every ordering.
     */
    private boolean latestPreferred = true;

    /**
     * Needed by Externalizable; readExternal fills the fields.
     */
    public RelationalConfigSpecBridge() {
    }

    public RelationalConfigSpecBridge(ConfigSpec configSpec) {
        this.configSpec = configSpec;
    }

    public RelationalConfigSpecBridge(ConfigSpec configSpec, boolean latestPreferred) {
        this.configSpec = configSpec;
        this.latestPreferred = latestPreferred;
    }

    public ConfigSpec getConfigSpec() {
        return configSpec;
    }

    public boolean isLatestPreferred() {
        return latestPreferred;
    }

    /**
     * Orders by each kind the queried class (the first class of the query) is, in the order view,
     * variations, version, one-off version, ad hoc label, iteration, work in progress state and
     * session owner.
     */
    public OrderBy[] getOrder(QuerySpec querySpec) throws WTException {
        // Only the first class of the query decides which orderings apply.
        Class iterated = querySpec.getClassAt(0);
        List<OrderBy> order = new ArrayList<OrderBy>();
        // The view orderings lead, so iterations group by view before version.
        if (ViewManageable.class.isAssignableFrom(iterated)) {
            order.add(new ViewManageableOrderByPrimitive().getOrderBy(latestPreferred));
            order.add(new ViewManageableOrderByVariation1Primitive().getOrderBy(latestPreferred));
            order.add(new ViewManageableOrderByVariation2Primitive().getOrderBy(latestPreferred));
        }
        if (Versioned.class.isAssignableFrom(iterated)) {
            order.add(new VersionedOrderByPrimitive().getOrderBy(latestPreferred));
        }
        if (OneOffVersioned.class.isAssignableFrom(iterated)) {
            order.add(new OneOffVersionedOrderByPrimitive().getOrderBy(latestPreferred));
        }
        if (AdHocStringVersioned.class.isAssignableFrom(iterated)) {
            order.add(new AdHocStringVersionedOrderByPrimitive().getOrderBy(latestPreferred));
        }
        // This is the only ordering added whatever the class.
        order.add(new IteratedOrderByPrimitive().getOrderBy(latestPreferred));
        // Work in progress state and session owner come after the iteration, so they only break
        // ties among equal iterations.
        if (Workable.class.isAssignableFrom(iterated)) {
            order.add(new WorkableOrderByPrimitive().getOrderBy(latestPreferred));
        }
        if (SessionEditedIteration.class.isAssignableFrom(iterated)) {
            order.add(new SessionEditedIterationOrderByPrimitive().getOrderBy(latestPreferred));
        }
        // Each later entry matters only where all earlier ones tie.
        return order.toArray(new OrderBy[order.size()]);
    }

    public QuerySpec append(QuerySpec querySpec, int classIndex, QuerySpec targetSpec) throws WTException {
        // querySpec and classIndex are not used; the wrapped spec's criteria go onto targetSpec.
        return configSpec.appendSearchCriteria(targetSpec);
    }

    /**
     * The write order must match the read order in readExternal.
     */
    public void writeExternal(ObjectOutput output) throws IOException {
        output.writeObject(configSpec);
        output.writeBoolean(latestPreferred);
    }

    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        configSpec = (ConfigSpec) input.readObject();
        latestPreferred = input.readBoolean();
    }
}
