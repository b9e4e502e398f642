/*
 * Holds an attribute definition's name as a serializable value whose equality and hash rest on
 * that name alone.
 */
package wt.iba.definition.litedefinition;

import java.io.Serializable;

/**
 * The light view of an attribute definition: its name.
 */
public class AttributeDefDefaultView implements Serializable {
    private static final long serialVersionUID = 1;

    private final String name;

    public AttributeDefDefaultView(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object other) {
        // Any subclass view with the same name is equal, so a StringDefView and a FloatDefView
        // both named "length" match; a null name throws NullPointerException here and in hashCode.
        return other instanceof AttributeDefDefaultView && name.equals(((AttributeDefDefaultView) other).name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }
}
