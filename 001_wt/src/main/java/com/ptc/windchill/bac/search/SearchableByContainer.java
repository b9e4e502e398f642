package com.ptc.windchill.bac.search;

import wt.fc.Persistable;
import wt.util.WTPropertyVetoException;

/**
 * Delete record searchable by the path of the container the deleted object was in.
 */
public interface SearchableByContainer extends Persistable {

    /**
     * The attribute name of the container path, spelled as the property of its getter and setter.
     */
    public static final String CONTAINER_PATH = "containerPath";

    public String getContainerPath();

    public void setContainerPath(String value) throws WTPropertyVetoException;
}
