/*
 * Maps internal enumerated-type names to display strings and back again. Both getLocalizedList
 * overloads skip names in INTERNAL_NAME_EXCLUDED_SET, look up each remaining name through
 * EnumeratedTypeUtil, and fall back to the raw name when the lookup fails. They then return the
 * results sorted. getInternalValue does the reverse lookup, and Info keeps an internal name
 * together with its display string.
 */
package wt.query.qml;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

import wt.fc.EnumeratedType;
import wt.fc.EnumeratedTypeUtil;
import wt.util.CollationKeyFactory;
import wt.util.SortedEnumeration;
import wt.util.WTInvalidParameterException;

public class SqlUtil {

    /**
     * Membership is an exact, case-sensitive match: "RANK" is excluded but "rank" is not.
     */
    private static HashSet<String> INTERNAL_NAME_EXCLUDED_SET = new HashSet<String>();
    static {
        // internal names that are left out of the localized lists
        INTERNAL_NAME_EXCLUDED_SET.add("RANK");
        INTERNAL_NAME_EXCLUDED_SET.add("CONTAINS");
        INTERNAL_NAME_EXCLUDED_SET.add("MATCH_NUMBER");
        INTERNAL_NAME_EXCLUDED_SET.add("MATCH_STRING");
        INTERNAL_NAME_EXCLUDED_SET.add("MATCH_TIMESTAMP");
    }

    /**
     * A null internalValues yields an empty list. Example: ["RANK", "X"] drops "RANK" and returns
     * one Info for "X", displayed as "X" when classname has no such value; the list is sorted by
     * display name.
     */
    public static List<Info> getLocalizedList(String classname, List<String> internalValues, Locale locale) {
        List<Info> infoList = new ArrayList<Info>();
        int size = internalValues == null ? 0 : internalValues.size();
        for (int i = 0; i < size; i++) {
            String internal = internalValues.get(i);
            if (!INTERNAL_NAME_EXCLUDED_SET.contains(internal)) {
                infoList.add(new Info(internal, getDisplayValue(classname, internal, locale)));
            }
        }
        Collections.sort(infoList, Info.COMPARATOR);
        return infoList;
    }
    
    public static Vector getLocalizedList(String classname, Vector internalValues) {
        Vector localized = new Vector();
        int size = internalValues == null ? 0 : internalValues.size();
        for (int i = 0; i < size; i++) {
            String internal = (String)internalValues.get(i);
            if (!INTERNAL_NAME_EXCLUDED_SET.contains(internal)) {
                localized.addElement(getLocalValue(classname, internal));
            }
        }
        // SortedEnumeration orders the display strings using a CollationKeyFactory; the result is
        // copied into a new Vector because the method returns a Vector, not an Enumeration.
        Enumeration sorted = new SortedEnumeration(localized.elements(), new CollationKeyFactory());
        Vector sortedValues = new Vector();
        while (sorted.hasMoreElements()) {
            sortedValues.addElement(sorted.nextElement());
        }
        return sortedValues;
    }

    public static String getDisplayValue(String classname, String internal, Locale locale) {
        String display = null;
        try {
            display = EnumeratedTypeUtil.toEnumeratedType(classname, internal).getDisplay(locale);
        } catch (WTInvalidParameterException e) {
            display = internal;
        }
        return display;
    }

    public static String getLocalValue(String classname, String internal) {
        String display = null;
        try {
            display = EnumeratedTypeUtil.toEnumeratedType(classname, internal).getDisplay();
        } catch (WTInvalidParameterException e) {
            display = internal;
        }
        return display;
    }

    /**
     * Linear scan: the first element whose getDisplay() equals display wins, and its toString() is
     * returned. With no match the input comes back unchanged, so an unknown string passes through.
     * set must not be null.
     */
    public static String getInternalValue(EnumeratedType[] set, String display) {
        String internal = null;
        for (int i = 0; i < set.length; i++) {
            if (set[i].getDisplay().equals(display)) {
                internal = set[i].toString();
                break;
            }
        }
        if (internal == null) {
            internal = display;
        }
        return internal;
    }


    public static class Info {
        public String internalName;
        public String displayName;
        public Info(String iName, String dName) {
            internalName = iName;
            displayName = dName;
        }

        static final Comparator<Info> COMPARATOR = new DisplayNameComparator();
        private static class DisplayNameComparator implements Comparator<Info> {
            public int compare(Info i1, Info i2) {
                // Plain String.compareTo, so the order is case-sensitive by UTF-16 code unit:
                // "Zeta" sorts before "alpha".
                return i1.displayName.compareTo(i2.displayName);
            }
        }
    }

}
