package com.ptc.core.meta.common.impl;

import java.io.Serializable;

import com.ptc.core.meta.common.TypeIdentifier;
import com.ptc.core.meta.common.TypeInstanceIdentifier;

/**
 * A type identifier: the name of a modeled class, or of a subtype written "class|subtype" (each
 * level after a bar). Two identifiers are equal when their names are.
 */
public class WCTypeIdentifier implements TypeIdentifier, Serializable {
    private static final long serialVersionUID = 1;
    public static final String PREFIX = "WCTYPE|";

    private final String typename;

    /** The name may be given in its external form ("WCTYPE|" and the name). */
    public WCTypeIdentifier(String typename) {
        // Only one leading prefix is stripped; a null name throws NullPointerException.
        this.typename = typename.startsWith(PREFIX) ? typename.substring(PREFIX.length()) : typename;
    }

    public String getTypename() {
        return typename;
    }

    /** The last level of the name: the subtype's name, or the class name of a modeled type. */
    public String getLeafName() {
        // "A|B|C" gives "C"; a name without a bar is returned whole.
        return typename.substring(typename.lastIndexOf('|') + 1);
    }

    /** The name of the modeled class the type is, or is a subtype of. */
    public String getClassnameFromTypename() {
        int i = typename.indexOf('|');
        return i < 0 ? typename : typename.substring(0, i);
    }

    /**
     * A subtype descends from the levels its name starts with; a class from the classes it
     * extends or implements.
     */
    public boolean isDescendedFrom(TypeIdentifier ancestor) {
        String name = ancestor.getTypename();
        // A name-prefix test: "A|B|C" descends from "A|B" and "A"; the added bar keeps "A|BC" from
        // matching "A|B".
        if (typename.equals(name) || typename.startsWith(name + "|"))
            return true;
        // An ancestor that is a subtype is matched only by name, never through classes.
        if (name.indexOf('|') >= 0)
            return false;
        try {
            ClassLoader loader = WCTypeIdentifier.class.getClassLoader();
            // Classes are loaded without initializing; a subtype uses its class, so "C|x" descends
            // from any supertype of C.
            return Class.forName(name, false, loader).isAssignableFrom(Class.forName(getClassnameFromTypename(), false, loader));
        }
        catch (ClassNotFoundException e) {
            // An unknown class means not descended rather than an error.
            return false;
        }
    }

    public TypeInstanceIdentifier newTypeInstanceIdentifier() {
        return new WCTypeInstanceIdentifier(this, null);
    }

    public boolean equals(Object o) {
        // Equal to any TypeIdentifier with the same name, including subclasses such as the
        // query-based association.
        return o instanceof TypeIdentifier && typename.equals(((TypeIdentifier) o).getTypename());
    }

    public int hashCode() {
        return typename.hashCode();
    }

    public String toString() {
        return toExternalForm();
    }
}
