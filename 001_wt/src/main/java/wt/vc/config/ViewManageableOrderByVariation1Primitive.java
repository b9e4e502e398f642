package wt.vc.config;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import wt.query.OrderBy;
import wt.query.QuerySpec;
import wt.query.SQLFunction;
import wt.util.WTException;
import wt.vc.views.Variation1;
import wt.vc.views.ViewHelper;

/**
 * Orders query results with a DECODE over Variation1 values built around the target value.
 * readExternal and writeExternal move no state, so a deserialized instance has a null target until
 * one is set.
 */
public class ViewManageableOrderByVariation1Primitive 
             implements OrderByPrimitive {

    /**
     * Package-visible and never written by writeExternal, so the target does not survive
     * externalization; getOrderBy reads it each time it is called.
     */
    Variation1 targetVariation1;

    /**
     * Creates an instance.
     * @param variation1 the target Variation1
     **/
    public ViewManageableOrderByVariation1Primitive(Variation1 variation1) {
        this.targetVariation1 = variation1;
    }

    /**
     * Leaves the target null; getOrderBy then passes null to ViewHelper unless setTargetVariation1
     * is called first.
     */
    public ViewManageableOrderByVariation1Primitive() {
    }

    /**
     * Get the target Variation1.
     * @return Variation1 used for the DECODE ordering.
     **/
    public Variation1 getTargetVariation1() {
        return targetVariation1;
    }

    /**
     * Set the target Variation1.
     * @param variation1 Variation1 used for the DECODE ordering.
     **/
    public void setTargetVariation1(Variation1 variation1) {
        // Changing the target does not alter an OrderBy already appended, since getOrderBy builds
        // a new one from the target at that call.
        this.targetVariation1 = variation1;
    }

    /**
     * Return a QuerySpec with the required OrderBy clause.
     * @param qs source QuerySpec
     * @param idx index of the class in the QuerySpec
     * @param ascending whether the QueryResult should be <I>ascending</I>.
     * @return The QuerySpec, modified to include the OrderBy clause.
     **/
    public QuerySpec appendOrderBy(QuerySpec qs, int idx, boolean ascending)
                        throws WTException {
        // Modifies and returns the given QuerySpec rather than a copy. idx selects the class the
        // ordering applies to.
        qs.appendOrderBy(this.getOrderBy(ascending), new int[]{idx});
        return qs;
    }

    /**
     * Return an OrderBy clause object with the required ordering.
     * @param ascending whether the QueryResult should be <I>ascending</I>.
     * @return The OrderBy with the approriate ordering.
     **/
    public OrderBy getOrderBy(boolean ascending)
                  throws WTException {
        // The DECODE arguments come from ViewHelper for the current target, which is passed as it
        // is, including null.
        SQLFunction func = 
            SQLFunction.newSQLFunction("DECODE",
                                       ViewHelper.getOrderByVariationArray(Variation1.class,
                                                                           targetVariation1));
        // Rows are sorted on the DECODE result, not on the Variation1 column itself, and the flag
        // only sets the direction over that result.
        return new OrderBy(func, ascending);
    }

    /**
     * Externalization; no state is read.
     **/
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
    }

    /**
     * Externalization; no state is written.
     **/
    public void writeExternal(ObjectOutput out) throws IOException {
    }

}
