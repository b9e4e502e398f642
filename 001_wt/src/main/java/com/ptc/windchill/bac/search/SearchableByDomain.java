package com.ptc.windchill.bac.search;

import wt.fc.Persistable;
import wt.util.WTPropertyVetoException;

/**
 * Delete record searchable by the path of the deleted object's administrative domain.
 */
public interface SearchableByDomain extends Persistable {

    /**
     * The attribute name of the domain path, spelled as the property of its getter and setter.
     */
    public static final String DOMAIN_PATH = "domainPath";

    public String getDomainPath();

    public void setDomainPath(String value) throws WTPropertyVetoException;
}
