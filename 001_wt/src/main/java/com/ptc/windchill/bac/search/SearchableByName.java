package com.ptc.windchill.bac.search;

import wt.fc.Persistable;
import wt.util.WTPropertyVetoException;

/**
 * Delete record searchable by the name of the deleted object.
 */
public interface SearchableByName extends Persistable {

    /**
     * The attribute name of the deleted object's name, as getName and setName use it.
     */
    public static final String NAME = "name";

    public String getName();

    public void setName(String value) throws WTPropertyVetoException;
}
