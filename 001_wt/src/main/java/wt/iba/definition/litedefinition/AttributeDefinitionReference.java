package wt.iba.definition.litedefinition;

import java.io.Serializable;

/**
 * Refers to an attribute definition (by its view) from a search or a value.
 */
public class AttributeDefinitionReference implements Serializable {
    private static final long serialVersionUID = 1;

    /**
     * Held as given: the view is not copied and may be null.
     */
    private final AttributeDefDefaultView definition;

    public AttributeDefinitionReference(AttributeDefDefaultView definition) {
        this.definition = definition;
    }

    public AttributeDefDefaultView getDefinition() {
        return definition;
    }
}
