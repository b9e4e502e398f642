package com.ptc.windchill.bac.search;

import wt.fc.Persistable;
import wt.util.WTPropertyVetoException;

/**
 * Delete record searchable by the type (identifier) the deleted object applied to.
 */
public interface SearchableByObjectType extends Persistable {

    public static final String TYPE_ID = "typeId";

    /**
     * The type identifier is held as a string, not as a type object.
     */
    public String getTypeId();

    public void setTypeId(String value) throws WTPropertyVetoException;
}
