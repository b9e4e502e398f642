package wt.iba.definition.litedefinition;

/**
 * The light view of a timestamp attribute definition.
 */
public class TimestampDefView extends AttributeDefDefaultView {
    private static final long serialVersionUID = 1;

    /**
     * Adds no state; equality stays by name only, as in AttributeDefDefaultView.
     */
    public TimestampDefView(String name) {
        super(name);
    }
}
