package wt.facade.cli;

import java.util.ArrayList;
import java.util.List;

import wt.util.WTMessage;

/**
 * An option of a command as declared, and as given on the command line (present, values).
 */
public class CommandOption {

    private final OptionsAttribute attribute;
    /**
     * Parse state: nothing resets it, so parsing twice keeps presence and adds the values again.
     */
    private boolean present;
    private final List<String> argValues = new ArrayList<String>();

    public CommandOption(OptionsAttribute attribute) {
        this.attribute = attribute;
    }

    public String getShortName() { return attribute.shortName(); }

    public String getLongName() { return attribute.longName(); }

    /** The description, read from the option's bundle (the key itself when it is not there). */
    public String getDescription() {
        try {
            // Any RuntimeException from the lookup, such as a missing bundle or key, falls back to
            // the raw key.
            return WTMessage.getLocalizedMessage(attribute.rbName(), attribute.description(), null);
        }
        catch (RuntimeException e) {
            return attribute.description();
        }
    }

    public boolean hasArg() { return attribute.hasArg(); }

    public boolean isArgValueRequired() { return attribute.isArgValueRequired(); }

    public boolean isRequired() { return attribute.isRequired(); }

    public String[] getMutexOptions() { return attribute.mutexOptions(); }

    public boolean isPresent() { return present; }

    public void setPresent(boolean present) { this.present = present; }

    /** The values given, or null when none was. */
    public String[] getArgValues() {
        // Null, not an empty array, when no value was given; otherwise a new array on each call.
        return argValues.isEmpty() ? null : argValues.toArray(new String[argValues.size()]);
    }

    public void addArgValue(String value) {
        argValues.add(value);
    }
}
