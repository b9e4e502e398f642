package wt.iba.definition.litedefinition;

/**
 * The light view of a unit attribute definition.
 */
public class UnitDefView extends AttributeDefDefaultView {
    private static final long serialVersionUID = 1;

    /**
     * Adds no state; equality stays by name only, as in AttributeDefDefaultView.
     */
    public UnitDefView(String name) {
        super(name);
    }
}
