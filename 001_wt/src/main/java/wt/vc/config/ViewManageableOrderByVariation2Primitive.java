package wt.vc.config;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import wt.query.OrderBy;
import wt.query.QuerySpec;
import wt.query.SQLFunction;
import wt.util.WTException;
import wt.vc.views.Variation2;
import wt.vc.views.ViewHelper;

/**
 * Orders query results with a DECODE over Variation2 values built around the target value.
 * readExternal and writeExternal move no state, so a deserialized instance has a null target until
 * one is set.
 */
public class ViewManageableOrderByVariation2Primitive 
             implements OrderByPrimitive {

    Variation2 targetVariation2;

    /**
     * Creates an instance.
     * @param variation2 the target Variation2
     **/
    public ViewManageableOrderByVariation2Primitive(Variation2 variation2) {
        this.targetVariation2 = variation2;
    }

    public ViewManageableOrderByVariation2Primitive() {
    }

    /**
     * Get the target Variation2.
     * @return Variation2 used for the DECODE ordering.
     **/
    public Variation2 getTargetVariation2() {
        return targetVariation2;
    }

    /**
     * Set the target Variation2.
     * @param variation2 Variation2 used for the DECODE ordering.
     **/
    public void setTargetVariation2(Variation2 variation2) {
        this.targetVariation2 = variation2;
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
                                       ViewHelper.getOrderByVariationArray(Variation2.class,
                                                                           targetVariation2));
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
