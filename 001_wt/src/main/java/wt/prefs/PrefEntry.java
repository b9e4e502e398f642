/*
 * Serializable holder for one preference value, addressed by parent path, node name, context and
 * key name; only the value can be changed after construction.
 */
package wt.prefs;

import java.io.Serializable;

/**
 * One stored preference value: the value of key name in node (under parent) for one context.
 */
public class PrefEntry implements Serializable {
    static final long serialVersionUID = 1;

    private String parent;
    private String node;
    private String context;
    private String name;
    private String value;

    public PrefEntry(String parent, String node, String context, String name, String value) {
        this.parent = parent;
        this.node = node;
        this.context = context;
        this.name = name;
        this.value = value;
    }

    public String getParent() {
        return parent;
    }

    public String getNode() {
        return node;
    }

    public String getContext() {
        return context;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    /**
     * Renders as parent/node[context].name=value, so parent "/wt", node "admin", context "site",
     * name "k" and value "v" give "/wt/admin[site].k=v"; null parts print as "null".
     */
    public String toString() {
        return parent + "/" + node + "[" + context + "]." + name + "=" + value;
    }
}
