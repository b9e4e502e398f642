package wt.workflow.definer;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import wt.util.WTException;
import wt.util.WTInvalidParameterException;
import wt.util.WTRuntimeException;

/**
 * Maps the variables of a process to those of a step (a sub process), as pairs of a source and a
 * destination variable name. Its string form, what is stored, is "source=destination" pairs
 * separated by commas.
 */
public class WfVariableMap implements Serializable {
    static final long serialVersionUID = 1;

    /**
     * Kept in insertion order. Duplicates are allowed, since neither parse nor addPair checks for
     * them.
     */
    private final List<VariableNamePair> pairs = new ArrayList<VariableNamePair>();

    public WfVariableMap() {
    }

    /**
     * Reads the string form; null or empty gives an empty map.
     */
    public WfVariableMap(String value) {
        try {
            parse(value);
        } catch (WTException e) {
            // There is no checked exception here. Parse errors surface as WTRuntimeException.
            throw new WTRuntimeException(e);
        }
    }

    /**
     * Replaces the pairs with the ones read from the string form; null or empty clears the map.
     */
    public void setValue(String value) throws WTInvalidParameterException {
        // The pairs are cleared before parsing. If parsing fails, the map holds only the pairs
        // read before the failure.
        pairs.clear();
        try {
            parse(value);
        } catch (WTException e) {
            throw new WTInvalidParameterException(e, definerResource.class.getName(), definerResource.INVALID_VARIABLE_MAP, new Object[] { value });
        }
    }

    private void parse(String value) throws WTException {
        if (value == null) {
            return;
        }
        // An empty string gives one empty entry with no '=', so the map stays empty. For example,
        // "a=x, b = y" gives the pairs (a,x) and (b,y).
        String[] entries = value.split(",");
        for (int i = 0; i < entries.length; i++) {
            int equals = entries[i].indexOf('=');
            // Entries with no '=' or with an empty source (a leading '=') are skipped silently.
            // Only the first '=' splits, so "a=b=c" maps a to "b=c".
            if (equals > 0) {
                pairs.add(VariableNamePair.newVariableNamePair(entries[i].substring(0, equals).trim(),
                    entries[i].substring(equals + 1).trim()));
            }
        }
    }

    public void addPair(String source, String destination) throws WTException {
        pairs.add(VariableNamePair.newVariableNamePair(source, destination));
    }

    /**
     * Maps the source variable to the destination variable by their names; nothing is added
     * when either is missing.
     */
    public void addPair(WfVariableInfo source, WfVariableInfo destination) throws WTException {
        if (source != null && destination != null) {
            addPair(source.getName(), destination.getName());
        }
    }

    /**
     * Removes the pair of the source and destination variables; false when there is none.
     */
    public boolean removePair(String source, String destination) {
        for (Iterator<VariableNamePair> i = pairs.iterator(); i.hasNext();) {
            VariableNamePair pair = i.next();
            // Only the first matching pair is removed. A duplicate stays in the map.
            if (pair.getSource().equals(source) && pair.getDestination().equals(destination)) {
                i.remove();
                return true;
            }
        }
        return false;
    }

    public VariableNamePair[] getVariablePairs() {
        // This is a new array each call, but it holds the same pair objects as the map.
        return pairs.toArray(new VariableNamePair[pairs.size()]);
    }

    /**
     * Returns the source variable mapped to the destination variable, or null.
     */
    public String getSource(String destination) {
        // With several pairs for one destination, the first one added wins.
        for (VariableNamePair pair : pairs) {
            if (pair.getDestination().equals(destination)) {
                return pair.getSource();
            }
        }
        return null;
    }

    /**
     * Returns the destination variables the source variable is mapped to.
     */
    public String[] getDestinations(String source) {
        List<String> destinations = new ArrayList<String>();
        for (VariableNamePair pair : pairs) {
            if (pair.getSource().equals(source)) {
                destinations.add(pair.getDestination());
            }
        }
        return destinations.toArray(new String[destinations.size()]);
    }

    /**
     * Returns the string form.
     */
    public String getValue() {
        // Names are not escaped. A name containing ',' or '=' is read back differently, so copy
        // and a stored value only round-trip names without them.
        StringBuilder value = new StringBuilder();
        for (VariableNamePair pair : pairs) {
            if (value.length() > 0) {
                value.append(',');
            }
            value.append(pair.getSource()).append('=').append(pair.getDestination());
        }
        return value.toString();
    }

    public WfVariableMap copy() {
        // Built from the string form, so the copy shares no pairs with this map. Whitespace
        // trimmed by parse does not return.
        return new WfVariableMap(getValue());
    }

    public String toString() {
        return getValue();
    }
}
