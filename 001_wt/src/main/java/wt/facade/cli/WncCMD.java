/*
 * Runs a command-line tool. The first argument selects the command, which is looked up as a
 * service registered under that name, with this tool as the requestor. The remaining arguments are
 * parsed into the command's definition. A help flag, a bad option or a missing required option
 * prints the usage; otherwise the command is prepared, executed and its result shown. Failures are
 * logged rather than thrown.
 */
package wt.facade.cli;

import java.util.Enumeration;

import org.apache.log4j.Logger;

import com.ptc.core.command.common.CommandException;

import wt.services.applicationcontext.ApplicationContextFactory;
import wt.services.applicationcontext.implementation.DefaultServiceProvider;

/**
 * A command-line tool made of commands: <code>tool &lt;command&gt; [options]</code>. The commands
 * of a tool are registered in service.properties as implementations of
 * <code>wt.facade.cli.AbstractCommand</code>, the command name being the selector and the tool's
 * class (its lookup key) the requestor.
 */
public abstract class WncCMD {

    /** The requestor under which the tool's commands are registered. */
    protected abstract String getLookupKey();

    private static Logger logger() {
        return CRLogger.getInstance().getLogger();
    }

    public void execute(String[] args) {
        // With no arguments, or -h/--help in the command position, the tool lists the registered
        // command names instead of running anything.
        if (args.length == 0 || args[0].equals("-h") || args[0].equals("--help")) {
            listCommands();
            return;
        }
        AbstractCommand cmd;
        try {
            // A failed lookup raises a RuntimeException, which is reported as an unknown command.
            cmd = (AbstractCommand) DefaultServiceProvider.getService(AbstractCommand.class, args[0], this);
        }
        catch (RuntimeException e) {
            logger().error("Unknown command: " + args[0]);
            listCommands();
            return;
        }
        // The options are the arguments after the command name: {"cmd","-u","joe"} gives
        // {"-u","joe"}. The length is never negative because args is non-empty here.
        String[] options = new String[args.length - 1];
        System.arraycopy(args, 1, options, 0, options.length);
        CommandDefinition definition = cmd.getDefinition();
        String bad = definition.parse(options);
        // Help is checked before bad or missing options, so "-h" shows the usage even when
        // required options are absent; this depends on an option declared with short name "h".
        CommandOption help = definition.getOptions().get("h");
        try {
            if (help != null && help.isPresent()) {
                cmd.showUsage(new CLIPrinter(cmd, getLookupKey(), System.out));
                return;
            }
            CommandOption missing = definition.getMissingOption();
            // When there is an unreadable argument, it is reported instead of the missing option.
            if (bad != null || missing != null) {
                logger().error(bad != null ? "Invalid option: " + bad : "Missing option: --" + missing.getLongName());
                cmd.showUsage(new CLIPrinter(cmd, getLookupKey(), System.out));
                return;
            }
            // prepareCommand receives the same array that parse has already read into the
            // definition.
            cmd.prepareCommand(options);
            cmd.showOutput(cmd.execute());
        }
        catch (CommandException e) {
            logger().error(e.getLocalizedMessage());
        }
        catch (Exception e) {
            // Unexpected exceptions are logged with their stack trace; CommandException is logged
            // by message only.
            logger().error(e.getLocalizedMessage(), e);
        }
    }

    private void listCommands() {
        System.out.println("Commands:");
        Enumeration e = ApplicationContextFactory.getDefaultApplicationContextServices()
            .getServiceSelectors(null, AbstractCommand.class.getName(), this);
        // A null enumeration prints only the "Commands:" header.
        while (e != null && e.hasMoreElements())
            System.out.println("\t" + e.nextElement());
    }
}
