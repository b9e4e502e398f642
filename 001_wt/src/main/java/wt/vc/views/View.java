package wt.vc.views;

import com.ptc.windchill.annotations.metadata.GenAsPersistable;

/**
 * A named view of the product structure (for example Design or Manufacturing). Views form a tree,
 * kept by the view service; ViewManageable objects are versioned per view.
 */
@GenAsPersistable
public class View extends _View {
    /**
     * Changing this value makes streams written with the current value unreadable.
     */
    static final long serialVersionUID = 1;
}
