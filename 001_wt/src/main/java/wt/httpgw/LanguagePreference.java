package wt.httpgw;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

/**
 * Reads a browser's language preferences (the HTTP Accept-Language header).
 */
public class LanguagePreference {

    private static final class Preference {
        final String tag;
        final double quality;
        /**
         * The position in the header; it breaks ties between equal qualities.
         */
        final int order;

        Preference(String tag, double quality, int order) {
            this.tag = tag;
            this.quality = quality;
            this.order = order;
        }
    }

    /**
     * The language tags of an Accept-Language header ("fr-CH, fr;q=0.9, en;q=0.8"), most preferred
     * first; tags of quality 0 and "*" are left out. Empty for a null header.
     */
    public static Vector getAcceptLanguagePreferences(String acceptLanguage) {
        List<Preference> prefs = new ArrayList<Preference>();
        if (acceptLanguage != null) {
            String[] parts = acceptLanguage.split(",");
            for (int i = 0; i < parts.length; i++) {
                String[] fields = parts[i].trim().split(";");
                String tag = fields[0].trim();
                double q = 1.0;
                for (int j = 1; j < fields.length; j++) {
                    String f = fields[j].trim();
                    if (f.startsWith("q=")) {
                        try {
                            // No upper bound is applied, so "q=2" ranks above the default 1.0.
                            q = Double.parseDouble(f.substring(2).trim());
                        }
                        catch (NumberFormatException e) {
                            // A quality that cannot be read counts as 0, which drops the tag.
                            q = 0.0;
                        }
                    }
                }
                if (tag.length() > 0 && !tag.equals("*") && q > 0.0) {
                    prefs.add(new Preference(tag, q, i));
                }
            }
        }
        // Higher quality first, equal qualities in header order. For example "fr-CH, fr;q=0.9,
        // en;q=0.8" gives [fr-CH, fr, en].
        Collections.sort(prefs, (a, b) -> (a.quality != b.quality) ? Double.compare(b.quality, a.quality) : a.order - b.order);
        Vector<String> tags = new Vector<String>(prefs.size());
        for (Preference p : prefs) {
            tags.addElement(p.tag);
        }
        return tags;
    }

    /** The language tags of an Accept-Language header, most preferred first (empty for null). */
    public static List<String> getAcceptLanguageLanguageStrings(String acceptLanguage) {
        Vector tags = getAcceptLanguagePreferences(acceptLanguage);
        List<String> strings = new ArrayList<String>(tags.size());
        for (Object tag : tags) {
            strings.add((String) tag);
        }
        return strings;
    }

    /** The locales of an Accept-Language header, most preferred first. */
    public static List<Locale> getAcceptLanguageLocales(String acceptLanguage) {
        Vector tags = getAcceptLanguagePreferences(acceptLanguage);
        List<Locale> locales = new ArrayList<Locale>(tags.size());
        for (Object tag : tags) {
            locales.add(Locale.forLanguageTag((String) tag));
        }
        return locales;
    }

    /**
     * The locale to use for the given preferences (locales, or language tags as
     * getAcceptLanguagePreferences gives them): the first one the server has, else the server's
     * default locale.
     */
    public static Locale getLocale(List<?> preferences) {
        if (preferences != null) {
            List<Locale> available = java.util.Arrays.asList(Locale.getAvailableLocales());
            for (Object preference : preferences) {
                // Anything that is not a Locale is read as a language tag through its text.
                Locale l = (preference instanceof Locale) ? (Locale) preference : Locale.forLanguageTag(String.valueOf(preference));
                // Before the language alone is tried, the exact locale is checked. For example
                // "fr-CH" falls back to "fr" when only "fr" is available.
                if (available.contains(l)) {
                    return l;
                }
                // Tried for each preference before the next one, so a later exact match does not
                // beat an earlier language match.
                Locale language = new Locale(l.getLanguage());
                if (available.contains(language)) {
                    return language;
                }
            }
        }
        // Also the result for null, empty or wholly unmatched preferences.
        return Locale.getDefault();
    }

    /** The locale to use for the preferences of an Accept-Language header. */
    public static Locale getLocale(String acceptLanguage) {
        return getLocale(getAcceptLanguageLocales(acceptLanguage));
    }
}
