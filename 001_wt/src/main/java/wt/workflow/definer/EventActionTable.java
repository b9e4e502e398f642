package wt.workflow.definer;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import wt.fc.EnumeratedType;
import wt.fc.EnumeratedTypeUtil;
import wt.util.WTInvalidParameterException;
import wt.util.WTRuntimeException;

/**
 * What a workflow link does with the events of its source node: each event (an enumerated value
 * such as a connector event or a transition, or a user event given by its name) is mapped to the
 * action (a transition or a connector action) to apply to the destination. Its string form,
 * "event,action:event,action:" with the values in their stored form, is what is stored.
 */
public class EventActionTable extends Hashtable {
    static final long serialVersionUID = 1;

    public EventActionTable() {
    }

    /**
     * Reads the string form made by toString; null or empty gives an empty table.
     */
    public EventActionTable(String eventActions) {
        if (eventActions == null || eventActions.length() == 0) {
            return;
        }
        // String.split drops trailing empty strings, so the ':' that ends the stored form yields
        // no empty pair.
        String[] pairs = eventActions.split(":");
        for (int i = 0; i < pairs.length; i++) {
            String[] pair = pairs[i].split(",");
            // Segments that do not split into exactly two parts are skipped silently. That
            // includes an event name containing a comma.
            if (pair.length == 2) {
                Object event = pair[0];
                try {
                    // A value that is not the stored form of an enumerated value stays a plain
                    // String and is taken as a user event.
                    event = EnumeratedTypeUtil.toEnumeratedType(pair[0]);
                } catch (WTInvalidParameterException e) {
                    // a user event
                }
                try {
                    // Unlike the event, the action must parse. One bad action fails the whole read
                    // with an unchecked exception.
                    put(event, EnumeratedTypeUtil.toEnumeratedType(pair[1]));
                } catch (WTInvalidParameterException e) {
                    throw new WTRuntimeException(e);
                }
            }
        }
    }

    /**
     * Returns the action mapped to the event, or null when the event is ignored.
     */
    public Object getAction(Object event) {
        return get(event);
    }

    public void setAction(Object event, EnumeratedType action) {
        put(event, action);
    }

    /**
     * Synchronized like Hashtable's own methods, so the table cannot change while it is written
     * out. Entries come in hash order, not insertion order.
     */
    public synchronized String toString() {
        StringBuilder form = new StringBuilder();
        for (Iterator i = entrySet().iterator(); i.hasNext();) {
            Map.Entry entry = (Map.Entry) i.next();
            Object event = entry.getKey();
            // This relies on every action being an EnumeratedType, as setAction and the string
            // constructor put them.
            form.append(event instanceof EnumeratedType ? ((EnumeratedType) event).getStringValue() : event).append(',')
                .append(((EnumeratedType) entry.getValue()).getStringValue()).append(':');
        }
        return form.toString();
    }
}
