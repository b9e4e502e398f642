package wt.federation;

import java.io.IOException;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;

import wt.util.WTProperties;
import wt.util.WTRuntimeException;

/**
 * Manages the principals kept in directory services.
 */
public final class PrincipalManager {

    /**
     * Holds no state; only the nested configuration class is used.
     */
    private PrincipalManager() {
    }

    /**
     * The configuration of the directory service adapters, read from the local properties:
     * "wt.federation.org.defaultAdapter" names the default adapter,
     * "wt.federation.org.directoryServices" lists further adapters, and each adapter's settings
     * are the properties "&lt;adapter&gt;.searchBase", "&lt;adapter&gt;.dn" and, for the
     * attribute mappings, "&lt;adapter&gt;.mapping.&lt;key&gt;" (e.g. "user.uid").
     */
    public static final class DirContext {

        private DirContext() {
        }

        /**
         * Wraps the read failure unchecked so that the accessors below need not declare
         * IOException. The properties are fetched again on every call.
         */
        private static WTProperties properties() {
            try {
                return WTProperties.getLocalProperties();
            }
            catch (IOException e) {
                throw new WTRuntimeException(e);
            }
        }

        private static String adapterProperty(String adapter, String name) {
            // A null adapter would otherwise look up a key starting with "null.".
            if (adapter == null) {
                return null;
            }
            String value = properties().getProperty(adapter + '.' + name);
            // Values are trimmed, so a setting of only blanks comes back as an empty string, not
            // null.
            return (value == null) ? null : value.trim();
        }

        /** Returns the name of the default directory adapter. */
        public static String getDefaultJNDIAdapter() throws IOException {
            return WTProperties.getLocalProperties().getProperty("wt.federation.org.defaultAdapter");
        }

        /** Returns the names of all configured directory adapters, the default one first. */
        public static Enumeration getJNDIAdapterNames() {
            Set<String> names = new LinkedHashSet<String>();
            // The default goes in first. The insertion-ordered set then drops it, or any other
            // name, when the list repeats it, comparing names case-sensitively.
            String def = properties().getProperty("wt.federation.org.defaultAdapter");
            if (def != null) {
                names.add(def.trim());
            }
            String list = properties().getProperty("wt.federation.org.directoryServices");
            if (list != null) {
                // Blanks and commas both separate names: "a, b c" gives a, b and c.
                StringTokenizer st = new StringTokenizer(list, " ,");
                while (st.hasMoreTokens()) {
                    names.add(st.nextToken());
                }
            }
            return new Vector<String>(names).elements();
        }

        /**
         * Returns the domain of the adapter: the identifier of the repository its principals
         * belong to (the "&lt;adapter&gt;.domain" setting).
         */
        public static String getDomain(String adapter) {
            return adapterProperty(adapter, "domain");
        }

        /** Returns the adapter whose domain (see getDomain) is the given one, or null. */
        public static String getJNDIAdapterForDomain(String domain) {
            for (Enumeration e = getJNDIAdapterNames(); e.hasMoreElements();) {
                String adapter = (String) e.nextElement();
                // A null domain matches nothing. The first adapter in listing order with that
                // domain wins, so the default adapter comes before the rest.
                if (domain != null && domain.equals(getDomain(adapter))) {
                    return adapter;
                }
            }
            return null;
        }

        /**
         * Returns the configured name of the adapter (as getJNDIAdapterNames lists it) that the
         * name denotes, ignoring case, or null when no adapter of that name is configured.
         */
        public static String getPrimaryName(String name) {
            for (Enumeration e = getJNDIAdapterNames(); e.hasMoreElements();) {
                String adapter = (String) e.nextElement();
                // A null name matches nothing.
                if (adapter.equalsIgnoreCase(name)) {
                    return adapter;
                }
            }
            return null;
        }

        /** Returns the base entry under which the adapter keeps its principals. */
        public static String getJNDIAdapterSearchBase(String adapter) {
            return adapterProperty(adapter, "searchBase");
        }

        /** Returns the distinguished name of the adapter's own entry in the naming service. */
        public static String getDn(String adapter) {
            return adapterProperty(adapter, "dn");
        }

        /**
         * Returns the adapter whose search base holds the given distinguished name (the longest
         * base that ends the name), or null when none does.
         */
        public static String getJNDIAdapterForDN(String dn) {
            if (dn == null) {
                return null;
            }
            String name = dn.trim().toLowerCase();
            String found = null;
            int foundLength = -1;
            for (Enumeration e = getJNDIAdapterNames(); e.hasMoreElements();) {
                String adapter = (String) e.nextElement();
                String base = getJNDIAdapterSearchBase(adapter);
                if (base == null) {
                    continue;
                }
                base = base.toLowerCase();
                // Matching is case-insensitive on the whole name or on a full trailing component,
                // so base "o=x" holds "uid=a,o=x" but not "uid=a,oo=x". An empty base holds every
                // name.
                boolean holds = name.equals(base) || (base.length() == 0) || name.endsWith(',' + base);
                // The longest base wins: for "uid=a,ou=people,o=x", base "ou=people,o=x" beats
                // "o=x". On equal lengths the adapter listed first stays.
                if (holds && base.length() > foundLength) {
                    found = adapter;
                    foundLength = base.length();
                }
            }
            return found;
        }

        /**
         * Returns the name of the organization the adapter's users belong to, or null when the
         * adapter does not set one.
         */
        public static String getJNDIAdapterUsersOrganizationName(String adapter) {
            return adapterProperty(adapter, "usersOrganizationName");
        }

        /** Returns the attribute mapping of the adapter for the key, or null when none is set. */
        public static String getMapping(String adapter, String key) {
            return getMapping(adapter, key, null);
        }

        /** Returns the attribute mapping of the adapter for the key, or the default value. */
        public static String getMapping(String adapter, String key, String defaultValue) {
            String value = adapterProperty(adapter, "mapping." + key);
            // Only a missing setting falls back to the default. An empty one is returned as it is.
            return (value == null) ? defaultValue : value;
        }
    }
}
