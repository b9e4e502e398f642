package wt.iba.definition.litedefinition;

/**
 * The light view of a float attribute definition.
 */
public class FloatDefView extends AttributeDefDefaultView {
    private static final long serialVersionUID = 1;

    /**
     * Adds no state; equality stays by name only, as in AttributeDefDefaultView.
     */
    public FloatDefView(String name) {
        super(name);
    }
}
