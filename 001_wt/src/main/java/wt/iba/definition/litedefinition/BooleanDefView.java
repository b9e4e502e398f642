package wt.iba.definition.litedefinition;

/**
 * The light view of a boolean attribute definition.
 */
public class BooleanDefView extends AttributeDefDefaultView {
    private static final long serialVersionUID = 1;

    /**
     * Adds no state; equality stays by name only, as in AttributeDefDefaultView.
     */
    public BooleanDefView(String name) {
        super(name);
    }
}
