/*
 * Keeps an object's security labels as one string of "name=value" lines joined by newlines. It
 * builds that string from a map, splits it back into a map with toMap, and stores it in a single
 * labels column.
 */
package wt.access;

import java.sql.SQLException;

import wt.fc.ObjectMappable;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;

/**
 * The security labels of an object, kept as their string form ("label=value,..."), stored in
 * line with the object.
 */
public class SecurityLabels implements ObjectMappable, java.io.Serializable {

    static final long serialVersionUID = 1L;

    private String labels;

    public SecurityLabels() {
    }

    protected SecurityLabels(String labels) {
        this.labels = labels;
    }

    public static SecurityLabels newSecurityLabels(String labels) throws wt.util.WTException {
        return new SecurityLabels(labels);
    }

    /** The labels as a map of label name to value; they are stored as "name=value" lines. */
    public java.util.Map<String, String> toMap() {
        // A LinkedHashMap keeps the labels in their stored order; a repeated name keeps its last
        // value.
        java.util.Map<String, String> map = new java.util.LinkedHashMap<String, String>();
        if (labels != null) {
            for (String line : labels.split("\n")) {
                int eq = line.indexOf('=');
                // Only the first '=' splits, so "export=a=b" gives name export and value a=b. A
                // line with no '=' or with nothing before it is skipped.
                if (eq > 0) {
                    map.put(line.substring(0, eq), line.substring(eq + 1));
                }
            }
        }
        return map;
    }

    public static SecurityLabels newSecurityLabels(java.util.Map<?, ?> map) {
        // An empty map gives an empty string, not null. Each entry's key and value are written
        // through their toString.
        StringBuilder text = new StringBuilder();
        for (java.util.Map.Entry<?, ?> e : map.entrySet()) {
            if (text.length() > 0) {
                text.append('\n');
            }
            text.append(e.getKey()).append('=').append(e.getValue());
        }
        return new SecurityLabels(text.toString());
    }

    public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
        output.setString("labels", labels);
    }

    public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
        labels = input.getString("labels");
    }

    public String toString() {
        return labels;
    }
}
