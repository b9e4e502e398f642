package wt.facade.cli;

/**
 * Prints what a command tells its user (its usage).
 */
public interface CommandPrinter {

    /**
     * The stream is given per call; CLIPrinter keeps it for its later output.
     */
    public void printUsage(java.io.PrintStream stream, AbstractCommand cmd);
}
