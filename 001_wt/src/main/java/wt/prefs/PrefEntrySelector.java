package wt.prefs;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.TreeSet;

import wt.inf.container.WTContainer;
import wt.org.OrganizationServicesHelper;
import wt.org.WTUser;
import wt.preference.PreferenceDefinition;
import wt.preference.PreferenceHelper;
import wt.preference.PreferenceInstance;
import wt.util.WTException;

/**
 * Selects the preference entries of a node (a path such as "/wt/admin"), a context and a key
 * name. The values live in the preference service (wt.preference): the definition of key name in
 * node is named node + "/" + name, and the context tells the level of the value: "$USER:<name>"
 * a user's, "$CONTAINER:..." or "@CONTAINER:..." a container's (locked for "@"), any other the
 * site's.
 */
public class PrefEntrySelector extends _PrefEntrySelector {
    static final long serialVersionUID = 1;

    /**
     * All values are read and written under this client, so values set for other clients are not
     * seen.
     */
    static final String CLIENT = "WINDCHILL";

    public static PrefEntrySelector newPrefEntrySelector() throws WTException {
        return new PrefEntrySelector();
    }

    /**
     * The entry of the selected node, context and name; null when no value is set there.
     */
    public PrefEntry getEntry() throws WTException {
        // With no key name there is nothing to look up, so no service call is made.
        if (name == null)
            return null;
        PreferenceInstance instance = PreferenceHelper.service.getPreferenceInstance(definitionName(node, name), CLIENT,
                container(context), user(context));
        return (instance == null) ? null : newEntry(node, context, name, instance.getValue());
    }

    /**
     * The entries of all keys of the node (of the selected name only, when one is set) in the
     * selected context.
     */
    public PrefEntry[] getEntries() throws WTException {
        return getAllEntries(node, new String[] { context }, name);
    }

    /**
     * The entries of the node in each of the contexts; of the key name only, unless it is null.
     */
    public static PrefEntry[] getAllEntries(String node, String[] contexts, String name) throws WTException {
        List<PrefEntry> entries = new ArrayList<PrefEntry>();
        List<String> names = new ArrayList<String>();
        // A null name means every key directly under the node, taken from the definition names.
        if (name != null)
            names.add(name);
        else
            names.addAll(keys(node));
        // The loop runs over contexts, then keys, so entries are grouped by context in the given
        // order. Keys with no value in a context are left out.
        for (int i = 0; i < contexts.length; i++) {
            for (String key : names) {
                PreferenceInstance instance = PreferenceHelper.service.getPreferenceInstance(definitionName(node, key), CLIENT,
                        container(contexts[i]), user(contexts[i]));
                if (instance != null)
                    entries.add(newEntry(node, contexts[i], key, instance.getValue()));
            }
        }
        return entries.toArray(new PrefEntry[entries.size()]);
    }

    /**
     * The names of the nodes right under the selected node that have preferences.
     */
    public String[] children(String[] contexts) throws WTException {
        String prefix = PrefsUtil.normalize(node);
        // The root stays "/" so the prefix never becomes "//". Example: node "/wt" gives "/wt/". A
        // definition "/wt/admin/x" yields child "admin", while "/wt/x" has no further '/' and
        // yields none.
        prefix = prefix.equals("/") ? prefix : prefix + "/";
        // The TreeSet drops children named by several definitions and sorts the names.
        TreeSet<String> children = new TreeSet<String>();
        for (Object def : PreferenceHelper.service.getPreferenceDefinitions(new ArrayList())) {
            String defName = PrefsUtil.normalize(((PreferenceDefinition) def).getName());
            if (defName.startsWith(prefix) && defName.indexOf('/', prefix.length()) > 0)
                children.add(defName.substring(prefix.length(), defName.indexOf('/', prefix.length())));
        }
        return children.toArray(new String[children.size()]);
    }

    /**
     * Removes the value of the selected key at the level of the selected context.
     */
    public void delete() throws WTException {
        WTUser user = user(context);
        WTContainer container = container(context);
        String defName = definitionName(node, name);
        // A user context acts on the user value, otherwise a container context acts on the
        // container value, otherwise the site value is used.
        if (user != null)
            PreferenceHelper.service.deleteWTUserPreferenceInstance(defName, CLIENT, user);
        else if (container != null)
            PreferenceHelper.service.deleteWTContainerPreferenceInstance(defName, CLIENT, container);
        else
            PreferenceHelper.service.deleteSitePreferenceInstance(defName, CLIENT);
    }

    /**
     * Sets the value of the selected key at the level of the selected context and returns the
     * entry.
     */
    public PrefEntry update(String value) throws WTException {
        WTUser user = user(context);
        WTContainer container = container(context);
        String defName = definitionName(node, name);
        // Only a context starting with "@" locks the value. User values take no lock flag.
        Boolean locked = Boolean.valueOf(context != null && context.startsWith("@"));
        if (user != null)
            PreferenceHelper.service.setValue(defName, CLIENT, value, user, null);
        else if (container != null)
            PreferenceHelper.service.setValue(defName, CLIENT, value, locked, container, null);
        else
            PreferenceHelper.service.setValue(defName, CLIENT, value, locked, (String) null);
        return newEntry(node, context, name, value);
    }

    /**
     * Sets the value of the entry (selected by this selector) and returns it.
     */
    public PrefEntry update(PrefEntry entry, String value) throws WTException {
        // The value is written using this selector's node, context and name, not the entry's.
        update(value);
        entry.setValue(value);
        return entry;
    }

    public String toString() {
        return PrefsUtil.normalize(node) + "[" + context + "]." + name;
    }

    private static PrefEntry newEntry(String node, String context, String name, String value) {
        return new PrefEntry(PrefsUtil.parent(node), PrefsUtil.node(node), context, name, value);
    }

    static String definitionName(String node, String name) {
        // Example: node "/wt/admin" and name "k" give "/wt/admin/k". A trailing '/' is not
        // doubled, and a null node gives "/k".
        String n = (node == null) ? "" : node;
        return (n.endsWith("/") ? n : n + "/") + name;
    }

    /** The key names of the node: the last names of the definitions right under it. */
    private static Collection<String> keys(String node) throws WTException {
        // The prefix ends in '/'. Only names with no further '/' after it count as keys, since
        // deeper names belong to child nodes. Unlike children, these names are not normalized.
        String prefix = definitionName(node, "");
        TreeSet<String> keys = new TreeSet<String>();
        for (Object def : PreferenceHelper.service.getPreferenceDefinitions(new ArrayList())) {
            String defName = ((PreferenceDefinition) def).getName();
            if (defName.startsWith(prefix) && defName.indexOf('/', prefix.length()) < 0)
                keys.add(defName.substring(prefix.length()));
        }
        return keys;
    }

    private static WTUser user(String context) throws WTException {
        if (context == null || !context.startsWith(wt.prefs.PreferenceHelper.USER_CONTEXT + ":"))
            return null;
        // Everything after the first ':' is the user name. Example: "$USER:u1" gives "u1".
        return OrganizationServicesHelper.manager.getUser(context.substring(context.indexOf(':') + 1));
    }

    private static WTContainer container(String context) {
        return PrefsContainerHelper.getContainerFromDivision(context);
    }
}
