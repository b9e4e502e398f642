package wt.facade.cli;

import org.apache.log4j.Logger;

import com.ptc.core.command.common.CommandException;

import wt.method.RemoteMethodServer;
import wt.session.SessionHelper;
import wt.util.WTException;

/**
 * A command of a command-line tool: declared by its {@link CommandAttribute}, run by
 * {@link WncCMD} (prepare, execute, show the output).
 */
public abstract class AbstractCommand {

    protected String COMMAND_NAME;

    protected CommandDefinition definition = new CommandDefinition(getClass());

    public CommandDefinition getDefinition() {
        return definition;
    }

    public String getCommandName() {
        return COMMAND_NAME;
    }

    public abstract void prepareCommand(Object input) throws Exception;

    public abstract Object execute() throws CommandException;

    public abstract void showOutput(Object result);

    public abstract Logger getLogger();

    public void showUsage(CommandPrinter printer) throws CommandException {
        printer.printUsage(System.out, this);
    }

    /**
     * Calls the method server as the user (the session user when null) and checks that it knows
     * the user.
     */
    protected void authenticate(String user) throws CommandException {
        // With a null user the server's current user is kept.
        if (user != null)
            RemoteMethodServer.getDefault().setUserName(user);
        try {
            // A null principal means the server does not know the user; a WTException from the
            // session is wrapped as CommandException.
            if (SessionHelper.manager.getPrincipal() == null)
                throw new CommandException("Unknown user: " + user);
            getLogger().info("Authenticated as " + SessionHelper.manager.getPrincipal().getName());
        }
        catch (WTException e) {
            throw new CommandException(e);
        }
    }
}
