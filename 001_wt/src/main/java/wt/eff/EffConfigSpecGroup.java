/*
 * Collects effectivity config specs for one view and its variations. add ignores null, and
 * getSpecs returns a read-only view of the live list, so later adds show through it.
 * appendSearchCriteria uses only the view and variations, and the collected specs play no part in
 * it.
 */
package wt.eff;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import wt.query.QueryException;
import wt.query.QuerySpec;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.vc.config.ViewConfigSpec;
import wt.vc.views.Variation1;
import wt.vc.views.Variation2;
import wt.vc.views.View;

/**
 * A group of effectivity criteria in a view (and variations); the query it builds asks for the
 * versions of that view, the criteria being kept for the effectivity filter.
 */
public class EffConfigSpecGroup {

    private View view;
    private Variation1 variation1;
    private Variation2 variation2;
    private final List<PersistableEffConfigSpec> specs = new ArrayList<PersistableEffConfigSpec>();

    /**
     * Sets the view and variations, which have no setters and stay fixed; the spec list starts
     * empty.
     */
    public static EffConfigSpecGroup newEffConfigSpecGroup(View view, Variation1 variation1, Variation2 variation2) {
        EffConfigSpecGroup group = new EffConfigSpecGroup();
        group.view = view;
        group.variation1 = variation1;
        group.variation2 = variation2;
        return group;
    }

    public void add(PersistableEffConfigSpec spec) {
        if (spec != null) {
            specs.add(spec);
        }
    }

    public List<PersistableEffConfigSpec> getSpecs() {
        return Collections.unmodifiableList(specs);
    }

    public QuerySpec appendSearchCriteria(QuerySpec querySpec) throws WTException, QueryException, WTPropertyVetoException {
        // With no view the query comes back unchanged, even when variations are set.
        if (view == null) {
            return querySpec;
        }
        // A new ViewConfigSpec is built on every call from the stored view and variations.
        return ViewConfigSpec.newViewConfigSpec(view, variation1, variation2).appendSearchCriteria(querySpec);
    }
}
