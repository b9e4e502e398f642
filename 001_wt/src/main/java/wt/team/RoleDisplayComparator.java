/*
 * Orders roles alphabetically by their display names, using a collator for the session locale.
 */
package wt.team;

import java.text.Collator;
import java.util.Comparator;

import wt.project.Role;
import wt.session.SessionHelper;
import wt.util.WTException;

/**
 * Orders roles by their display names in the session locale.
 */
public class RoleDisplayComparator implements Comparator<Role> {

    private final java.util.Locale locale;
    private final Collator collator;

    /**
     * The locale is captured once, so a comparator kept across a locale change keeps sorting with
     * the old one.
     */
    public RoleDisplayComparator() throws WTException {
        locale = SessionHelper.getLocale();
        collator = Collator.getInstance(locale);
    }

    public int compare(Role a, Role b) {
        // A null role throws NullPointerException, because getDisplay is called on it directly.
        return collator.compare(a.getDisplay(locale), b.getDisplay(locale));
    }
}
