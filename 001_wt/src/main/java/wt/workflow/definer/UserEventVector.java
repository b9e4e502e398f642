package wt.workflow.definer;

import java.util.Collection;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * The names of the user defined events of a workflow node (or of an event audit). Its string
 * form, what is stored, is the names separated by commas.
 */
public class UserEventVector extends Vector {
    static final long serialVersionUID = 1;

    public UserEventVector() {
    }

    /**
     * Reads the string form; a single name gives a list of that one event, null or empty an
     * empty list.
     */
    public UserEventVector(String events) {
        if (events != null) {
            StringTokenizer names = new StringTokenizer(events, ",");
            while (names.hasMoreTokens()) {
                // Names are trimmed and empty ones dropped, so "ok, ,cancel" reads as [ok,
                // cancel].
                String name = names.nextToken().trim();
                if (name.length() > 0) {
                    addElement(name);
                }
            }
        }
    }

    public UserEventVector(Collection events) {
        if (events != null) {
            // Takes the given elements as they are; nothing is trimmed or checked.
            addAll(events);
        }
    }

    /**
     * Returns the events as a plain vector.
     */
    public Vector toVector() {
        return new Vector(this);
    }

    public synchronized String toString() {
        StringBuilder form = new StringBuilder();
        for (int i = 0; i < size(); i++) {
            if (i > 0) {
                form.append(',');
            }
            // Written with no spaces and no escaping. An event name containing a comma would read
            // back as two events.
            form.append(elementAt(i));
        }
        return form.toString();
    }
}
