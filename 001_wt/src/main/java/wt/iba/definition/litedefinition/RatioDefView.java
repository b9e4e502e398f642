package wt.iba.definition.litedefinition;

/**
 * The light view of a ratio attribute definition.
 */
public class RatioDefView extends AttributeDefDefaultView {
    private static final long serialVersionUID = 1;

    /**
     * Adds no state; equality stays by name only, as in AttributeDefDefaultView.
     */
    public RatioDefView(String name) {
        super(name);
    }
}
