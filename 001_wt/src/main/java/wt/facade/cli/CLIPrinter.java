/*
 * Prints a command's usage. It prints a "Usage:" line, then the command name followed by each
 * option: required options appear bare, optional ones in brackets, and an option that takes a
 * value gets a placeholder. After a blank line, it prints one line per option with its short name,
 * long name and description. printUsage replaces the stored stream with the one it is given, so
 * that call and all later prints go to the new stream.
 */
package wt.facade.cli;

import java.io.PrintStream;
import java.util.ArrayList;

/**
 * Prints a command's usage and its options' descriptions on a stream.
 */
public class CLIPrinter implements CommandPrinter {

    private final AbstractCommand cmd;
    private final String lookupKey;
    private PrintStream stream;

    public CLIPrinter(AbstractCommand cmd, String lookupKey, PrintStream stream) {
        this.cmd = cmd;
        this.lookupKey = lookupKey;
        this.stream = stream;
    }

    public AbstractCommand getCmd() { return cmd; }

    public String getLookupKey() { return lookupKey; }

    public PrintStream getStream() { return stream; }

    public void printUsage(PrintStream stream, AbstractCommand cmd) {
        this.stream = stream;
        printCommandUsage();
        getStream().println();
        for (CommandOption o : cmd.getDefinition().getOptions().values())
            getStream().println("\t-" + o.getShortName() + ", --" + o.getLongName() + "\t" + o.getDescription());
    }

    protected void printCommandUsage() {
        getStream().println("Usage:");
        getStream().print("\t" + cmd.getDefinition().getName());
        for (CommandOption o : cmd.getDefinition().getOptions().values()) {
            // For a value-taking option with long name "user", the text is "--user <user>"; if the
            // option is not required, it prints as " [--user <user>]".
            String text = "--" + o.getLongName() + (o.hasArg() ? " <" + o.getLongName() + ">" : "");
            getStream().print(o.isRequired() ? " " + text : " [" + text + "]");
        }
    }

    /** Marks the options (short names) as printed. */
    protected void addToMeOptions(ArrayList<String> added, String[] mutexOptions) {
        // Each short name is added only once, so repeated or already-added names leave the list
        // unchanged.
        for (String s : mutexOptions)
            if (!added.contains(s))
                added.add(s);
    }

    /** Prints the option with those that exclude it, as one choice. */
    protected void showMEOptionHelp(CommandOption option) {
        // Builds " {--a | --b}" from the option's mutex short names; names with no declared
        // option, and the option itself, are skipped.
        StringBuilder sb = new StringBuilder(" {--").append(option.getLongName());
        for (String s : option.getMutexOptions()) {
            CommandOption other = cmd.getDefinition().getOptions().get(s);
            if (other != null && other != option)
                sb.append(" | --").append(other.getLongName());
        }
        getStream().print(sb.append('}').toString());
    }
}
