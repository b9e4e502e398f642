package wt.iba.definition.service;

import wt.iba.definition.litedefinition.AttributeDefDefaultView;
import wt.iba.definition.litedefinition.AttributeDefinitionReference;

/**
 * Makes the objects that stand for attribute definitions in searches and value views.
 */
public class IBADefinitionObjectsFactory {

    /**
     * Wraps the view as given, with no lookup or check, so a null view gives a reference to null.
     */
    public static AttributeDefinitionReference newAttributeDefinitionReference(AttributeDefDefaultView definition) {
        return new AttributeDefinitionReference(definition);
    }
}
