package com.ptc.core.meta.common;

import java.util.Comparator;

/**
 * Orders identifiers by their string (external) forms.
 */
public class IdentifierComparator implements Comparator<Identifier> {

    public int compare(Identifier a, Identifier b) {
        // Orders by toString, so the order follows each class's string form; a null identifier
        // throws NullPointerException.
        return a.toString().compareTo(b.toString());
    }
}
