package wt.workflow.engine;

import java.util.StringTokenizer;
import java.util.Vector;

import wt.fc.ObjectIdentifier;
import wt.fc.ObjectReference;
import wt.fc.QueryKey;

/**
 * The inputs of a connector that have already fired, so that an input is counted once. Each input
 * is kept as the object id of the template link it comes through; the list's string form, what is
 * stored, is each id preceded by a comma (",12,34").
 */
public class FiredLinkVector extends Vector {
    static final long serialVersionUID = 1;

    public FiredLinkVector() {
    }

    /**
     * Parses the stored form. Blank tokens, such as the one before the leading comma, are skipped.
     * A token that is not a number throws NumberFormatException.
     */
    public FiredLinkVector(String value) {
        if (value != null) {
            StringTokenizer keys = new StringTokenizer(value, ",");
            while (keys.hasMoreTokens()) {
                String key = keys.nextToken().trim();
                if (key.length() > 0) {
                    addElement(Long.valueOf(key));
                }
            }
        }
    }

    public void addLink(ObjectReference predecessor) {
        Long key = keyOf(predecessor);
        // A reference without an object id is ignored, and a link that has already fired is not
        // added twice.
        if (key != null && !contains(key)) {
            addElement(key);
        }
    }

    public void removeLink(ObjectReference predecessor) {
        // A reference without an object id gives a null key, which matches no entry.
        removeElement(keyOf(predecessor));
    }

    public boolean hasFired(ObjectReference predecessor) {
        Long key = keyOf(predecessor);
        return key != null && contains(key);
    }

    /**
     * Returns the string form.
     */
    public String getValue() {
        StringBuilder value = new StringBuilder();
        for (int i = 0; i < size(); i++) {
            value.append(',').append(elementAt(i));
        }
        return value.toString();
    }

    public synchronized String toString() {
        return getValue();
    }

    private static Long keyOf(ObjectReference reference) {
        QueryKey key = (reference == null) ? null : reference.getKey();
        return (key instanceof ObjectIdentifier) ? Long.valueOf(((ObjectIdentifier) key).getId()) : null;
    }
}
