/*
 * Declares three searchable last-modifier attributes: name, DN and e-mail. Each attribute has an
 * attribute-name constant and a string accessor pair, and any of the setters may refuse a value
 * with WTPropertyVetoException.
 */
package com.ptc.windchill.bac.search;

import wt.fc.Persistable;
import wt.util.WTPropertyVetoException;

/**
 * Delete record searchable by the last modifier of the deleted object.
 */
public interface SearchableByModifier extends Persistable {

    /**
     * Each constant names the attribute read and written by the accessor pair declared after it.
     */
    public static final String MODIFIER = "modifier";

    public String getModifier();

    public void setModifier(String value) throws WTPropertyVetoException;

    public static final String MODIFIER_DN = "modifierDn";

    public String getModifierDn();

    public void setModifierDn(String value) throws WTPropertyVetoException;

    public static final String MODIFIER_EMAIL = "modifierEmail";

    public String getModifierEmail();

    public void setModifierEmail(String value) throws WTPropertyVetoException;
}
