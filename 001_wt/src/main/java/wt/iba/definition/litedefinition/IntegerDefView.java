package wt.iba.definition.litedefinition;

/**
 * The light view of a integer attribute definition.
 */
public class IntegerDefView extends AttributeDefDefaultView {
    private static final long serialVersionUID = 1;

    /**
     * Adds no state; equality stays by name only, as in AttributeDefDefaultView.
     */
    public IntegerDefView(String name) {
        super(name);
    }
}
