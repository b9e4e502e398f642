package wt.vc.views;

import wt.util.WTPropertyVetoException;
import wt.vc.Versionable;

/**
 * A versionable object whose versions are kept per view (design, manufacturing, ...) and per
 * variations; a new view version branches from a version of a parent view.
 */
public interface ViewManageable extends Versionable {

    public ViewReference getView();

    /**
     * Returns the name of the view the version is assigned to, or null.
     */
    public default String getViewName() {
        ViewReference view = getView();
        // A reference that resolves to no object gives null, just as a missing reference does,
        // instead of a NullPointerException.
        return (view == null || view.getObject() == null) ? null : ((View) view.getObject()).getName();
    }

    public void setView(ViewReference view);

    public Variation1 getVariation1();

    public void setVariation1(Variation1 variation1) throws WTPropertyVetoException;

    public Variation2 getVariation2();

    public void setVariation2(Variation2 variation2) throws WTPropertyVetoException;
}
