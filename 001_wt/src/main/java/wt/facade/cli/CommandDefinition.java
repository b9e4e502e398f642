package wt.facade.cli;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A command's name, description and options (by short name, in declared order), read from its
 * {@link CommandAttribute}, and filled from the command line by {@link #parse}.
 */
public class CommandDefinition {

    private final String name;
    private final String description;
    private final LinkedHashMap<String, CommandOption> options = new LinkedHashMap<String, CommandOption>();

    public CommandDefinition(Class commandClass) {
        CommandAttribute attr = (CommandAttribute) commandClass.getAnnotation(CommandAttribute.class);
        if (attr == null)
            throw new IllegalArgumentException(commandClass.getName() + " declares no command");
        name = attr.name();
        description = attr.description();
        // With a repeated short name the first declaration wins and the later ones are dropped.
        for (OptionsAttribute o : attr.optionsAttribute())
            if (!options.containsKey(o.shortName()))
                options.put(o.shortName(), new CommandOption(o));
    }

    public String getName() { return name; }

    public String getDescription() { return description; }

    public Map<String, CommandOption> getOptions() { return options; }

    /**
     * Reads <code>-x value</code> and <code>--long value</code> options; returns the option that
     * is unknown or lacks its value, else null.
     */
    public String parse(String[] args) {
        for (int i = 0; i < args.length; i++) {
            String arg = args[i];
            CommandOption option = null;
            if (arg.startsWith("--")) {
                // Long names are found by a scan; if two options share one, the last wins.
                for (CommandOption o : options.values())
                    if (o.getLongName().equals(arg.substring(2)))
                        option = o;
            }
            else if (arg.startsWith("-"))
                option = options.get(arg.substring(1));
            // A word without a leading dash is rejected too, so positional arguments are not
            // accepted.
            if (option == null)
                return arg;
            // Marked present before its value is checked, so an option that lacks its value still
            // counts as present.
            option.setPresent(true);
            // A next word starting with "-" is read as the next option, so a value such as "-5"
            // cannot be given; repeats add up, "-f a -f b" gives [a, b].
            if (option.hasArg() && i + 1 < args.length && !args[i + 1].startsWith("-"))
                option.addArgValue(args[++i]);
            else if (option.hasArg() && option.isArgValueRequired())
                return arg;
        }
        return null;
    }

    /** The first required option not given, or null. */
    public CommandOption getMissingOption() {
        for (CommandOption o : options.values())
            if (o.isRequired() && !o.isPresent())
                return o;
        return null;
    }
}
