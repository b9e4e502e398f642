package wt.workflow.definer;

import java.util.Collection;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * The names of the process variables whose values are passed, in order, as the arguments of the
 * method a workflow robot invokes. Its string form, what is stored, is the names separated by
 * commas.
 */
public class SignatureVector extends Vector {
    static final long serialVersionUID = 1;

    public SignatureVector() {
    }

    /**
     * Reads the string form; null or empty gives an empty list.
     */
    public SignatureVector(String form) {
        if (form != null) {
            StringTokenizer names = new StringTokenizer(form, ",");
            while (names.hasMoreTokens()) {
                // Names are trimmed and empty ones dropped, so "a, ,b" reads as [a, b].
                String name = names.nextToken().trim();
                if (name.length() > 0) {
                    addElement(name);
                }
            }
        }
    }

    public SignatureVector(Collection names) {
        if (names != null) {
            addAll(names);
        }
    }

    /**
     * Returns the names as a plain vector.
     */
    public Vector toVector() {
        // A new vector, so changes to it do not alter this list.
        return new Vector(this);
    }

    public synchronized String toString() {
        StringBuilder form = new StringBuilder();
        for (int i = 0; i < size(); i++) {
            if (i > 0) {
                form.append(',');
            }
            // Names are joined with no spaces and no escaping. A name containing a comma would
            // read back as two names.
            form.append(elementAt(i));
        }
        return form.toString();
    }
}
