package wt.prefs.delegates;

import java.util.ArrayList;
import java.util.Locale;

import wt.inf.container.WTContainerRef;
import wt.org.WTUser;

/**
 * Resolves the divisions of one kind of preference context. This base serves the contexts that
 * have no divisions: no user administers any, and the localized name is the context itself.
 */
public abstract class PreferenceDelegate {

    protected PreferenceDelegate() {
    }

    /**
     * Returns the context unchanged, whatever the locale.
     */
    public String getLocalizedName(String context, Locale locale) {
        return context;
    }

    /**
     * Subclasses whose contexts have divisions override these; here every user is refused.
     */
    public boolean isAdministrator(String division, WTUser user) {
        return false;
    }

    public boolean isAdministrator(WTContainerRef containerRef, WTUser user) {
        return false;
    }

    /**
     * Each call returns a new empty list, so a caller may add to it without affecting other
     * callers.
     */
    public ArrayList getDivisionsAsAdministrator(WTUser user) {
        return new ArrayList();
    }

    public ArrayList getDivisionsAsAdministrator(WTContainerRef containerRef, WTUser user) {
        return new ArrayList();
    }

    public ArrayList getDivisions(WTUser user) {
        return new ArrayList();
    }

    public ArrayList getDivisions(WTContainerRef containerRef, WTUser user) {
        return new ArrayList();
    }
}
