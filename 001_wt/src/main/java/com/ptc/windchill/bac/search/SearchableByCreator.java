/*
 * Declares three searchable creator attributes: name, DN and e-mail. Each attribute has an
 * attribute-name constant and a string accessor pair, and any of the setters may refuse a value
 * with WTPropertyVetoException.
 */
package com.ptc.windchill.bac.search;

import wt.fc.Persistable;
import wt.util.WTPropertyVetoException;

/**
 * Delete record searchable by the creator of the deleted object.
 */
public interface SearchableByCreator extends Persistable {

    /**
     * Each constant names the attribute read and written by the accessor pair declared after it.
     */
    public static final String CREATOR = "creator";

    public String getCreator();

    public void setCreator(String value) throws WTPropertyVetoException;

    public static final String CREATOR_DN = "creatorDn";

    public String getCreatorDn();

    public void setCreatorDn(String value) throws WTPropertyVetoException;

    public static final String CREATOR_EMAIL = "creatorEmail";

    public String getCreatorEmail();

    public void setCreatorEmail(String value) throws WTPropertyVetoException;
}
