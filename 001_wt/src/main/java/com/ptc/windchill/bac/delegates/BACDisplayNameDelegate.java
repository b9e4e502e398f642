package com.ptc.windchill.bac.delegates;

import wt.util.WTException;

/**
 * Lists, for one object type (its selector), the internal names of its administrative objects with
 * their display names in the session locale, one "name=display name" per line, for writing BAC
 * spec files.
 */
public interface BACDisplayNameDelegate {

    /**
     * The lines end up in spec files, so each must keep the name=display name form.
     */
    public String getDisplayNameInfo() throws WTException;
}
