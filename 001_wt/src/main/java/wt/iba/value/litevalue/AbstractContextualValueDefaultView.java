package wt.iba.value.litevalue;

import wt.fc.ObjectIdentifier;
import wt.iba.definition.litedefinition.AttributeDefDefaultView;

/**
 * The light view of an attribute value that can be read as a string.
 */
public abstract class AbstractContextualValueDefaultView extends AbstractValueView {
    private static final long serialVersionUID = 1;

    protected AbstractContextualValueDefaultView(AttributeDefDefaultView definition, ObjectIdentifier objectID) {
        super(definition, objectID);
    }

    public abstract String getValueAsString();

    /**
     * By default the display text is the plain string; subclasses override this to localize it.
     */
    public String getLocalizedDisplayString() {
        return getValueAsString();
    }
}
