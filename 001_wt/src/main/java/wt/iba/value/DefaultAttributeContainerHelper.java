package wt.iba.value;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import wt.iba.value.litevalue.AbstractValueView;

/**
 * Helpers on the values of a default attribute container.
 */
public final class DefaultAttributeContainerHelper {

    private DefaultAttributeContainerHelper() {
    }

    /**
     * The values of the container (the container's own objects, not clones) that are in the given
     * state (AbstractValueView.UNCHANGED, CHANGED or DELETED).
     */
    public static AbstractValueView[] getUnclonedAttributeValuesByState(DefaultAttributeContainer container, int state) {
        // getAttributeValues leaves out DELETED values and getDirtyAttributeValues leaves out
        // UNCHANGED ones. Their union therefore covers every state, and the set keeps a value
        // listed by both only once.
        Set<AbstractValueView> all = new LinkedHashSet<AbstractValueView>(Arrays.asList(container.getAttributeValues()));
        all.addAll(Arrays.asList(container.getDirtyAttributeValues()));
        List<AbstractValueView> inState = new ArrayList<AbstractValueView>();
        for (AbstractValueView value : all) {
            // A state that no value has gives an empty array.
            if (value.getState() == state) {
                inState.add(value);
            }
        }
        return inState.toArray(new AbstractValueView[inState.size()]);
    }
}
