package wt.prefs;

/**
 * Stands in the preference cache for an entry that is not defined, so that a miss is not looked
 * up in the database again; callers treat it as no entry.
 */
public class UndefinedPrefEntry extends PrefEntry {
    static final long serialVersionUID = 1;

    /**
     * Holds the same fields as a real entry; only its type marks the miss.
     */
    public UndefinedPrefEntry(String parent, String node, String context, String name, String value) {
        super(parent, node, context, name, value);
    }
}
