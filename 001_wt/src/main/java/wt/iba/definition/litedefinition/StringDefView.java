package wt.iba.definition.litedefinition;

/**
 * The light view of a string attribute definition.
 */
public class StringDefView extends AttributeDefDefaultView {
    private static final long serialVersionUID = 1;

    /**
     * Adds no state; equality stays by name only, as in AttributeDefDefaultView.
     */
    public StringDefView(String name) {
        super(name);
    }
}
