/*
 * Implements the manageRepository command, which registers, unregisters or lists repository
 * targets through BACHelper.service. execute first authenticates with
 * SCMClientHelper.authenticate, then dispatches on whichever of the -a, -r or -l flags is present,
 * reading other option values through SCMClientHelper.getOptionValue. Each action prints its
 * result straight to standard output, so execute returns null and showOutput has nothing to print.
 * Any failure inside an action is unwrapped to the innermost cause and rethrown as a
 * CommandException carrying only that cause's localized message.
 */
package wt.scm.client;

import com.ptc.core.command.common.CommandException;
import com.ptc.windchill.bac.BACHelper;
import com.ptc.windchill.bac.BACTarget;
import com.ptc.windchill.bac.BACTargetType;

import java.util.Iterator;

import org.apache.log4j.Logger;

import wt.facade.cli.CRLogger;
import wt.facade.cli.CommandAttribute;
import wt.facade.cli.CommandOption;
import wt.facade.cli.CommandPrinter;
import wt.facade.cli.OptionsAttribute;
import wt.fc.collections.WTSet;
import wt.util.WTException;
import wt.util.WTInvalidParameterException;
import wt.util.WTMessage;

/**
 * 
 * This class provides functionality to perform repository management operations.
 * 
 */

@CommandAttribute(name = "manageRepository", description = "Does the repository management operations", optionsAttribute = {
        @OptionsAttribute(isRequired = false, hasArg = false, isArgValueRequired = false, longName = "add", shortName = "a", description = "ADD_REP", rbName = "wt.scm.client.SCMClientResource", mutexOptions = "l:r"),
        @OptionsAttribute(isRequired = false, hasArg = false, isArgValueRequired = false, longName = "remove", shortName = "r", description = "REMOVE_REP", rbName = "wt.scm.client.SCMClientResource", mutexOptions = "a:l:t:d:g"),
        @OptionsAttribute(isRequired = false, hasArg = false, isArgValueRequired = false, longName = "list", shortName = "l", description = "LIST_REP", rbName = "wt.scm.client.SCMClientResource", mutexOptions = "a:r:n:t:d:g"),
        @OptionsAttribute(isRequired = false, hasArg = true, isArgValueRequired = true, longName = "guid", shortName = "g", description = "GUID_DESC", rbName = "wt.scm.client.SCMClientResource"),
        @OptionsAttribute(isRequired = false, hasArg = true, isArgValueRequired = true, longName = "name", shortName = "n", description = "SYSTEM_NAME", rbName = "wt.scm.client.SCMClientResource"),
        @OptionsAttribute(isRequired = false, hasArg = true, isArgValueRequired = true, longName = "type", shortName = "t", description = "TYPE", rbName = "wt.scm.client.SCMClientResource"),
        @OptionsAttribute(isRequired = false, hasArg = true, isArgValueRequired = true, longName = "hostname", shortName = "d", description = "HOST_NAME_DESC", rbName = "wt.scm.client.SCMClientResource"),
        @OptionsAttribute(isRequired = false, hasArg = true, isArgValueRequired = true, longName = "user", shortName = "u", description = "USER_NAME", rbName = "wt.scm.client.SCMClientResource"),
        @OptionsAttribute(isRequired = false, hasArg = true, isArgValueRequired = true, longName = "password", shortName = "p", description = "USER_PWD", rbName = "wt.scm.client.SCMClientResource"),

        @OptionsAttribute(isRequired = false, hasArg = false, isArgValueRequired = false, longName = "help", shortName = "h", description = "HELP_OPTION_DESCRIPTION", rbName = "wt.facade.cli.WncCMDRB")

})
public class ManageRepository extends AbstractBACCommand {

    private static final long serialVersionUID = 1L;

    // Logger obtained the same way SCMCMD configures for console output; getLogger exposes its
    // log4j logger and execute logs the missing-option message through it.
    private static CRLogger logger = CRLogger.getInstance();

    private static final String CLASSNAME = ManageRepository.class.getName();

    // Tab prefix that indents the usage lines and the option rows.
    private static String TAB = "\t";

    public ManageRepository() {
        super();
        // Sets the inherited command name to the same value the @CommandAttribute annotation
        // declares.
        COMMAND_NAME = "manageRepository";
    }

    // Needs no preparation, because each action reads its options from the inherited definition
    // when execute runs.
    @Override
    public void prepareCommand(Object cmdDefinition) throws Exception {
        // do nothing
    }

    @Override
    public Logger getLogger() {
        return logger.getLogger();
    }

    // Authentication runs before any flag is examined, so even an invocation with none of -a, -r
    // or -l must pass the authorization check before the missing-option message is logged.
    @Override
    public Object execute() throws CommandException {
        try {
            SCMClientHelper.authenticate(this.definition);
        } catch (Exception e) {
            throw new CommandException(e.getLocalizedMessage());
        }

        // Flags are tested in the order add, remove, list, so only the first match would run; the
        // annotation's mutexOptions declare the three flags mutually exclusive.
        if (definition.getOptions().get("a").isPresent()) {
            addRepository();
        } else if (definition.getOptions().get("r").isPresent()) {
            removeRepository();
        } else if (definition.getOptions().get("l").isPresent()) {
            listRepository();
        } else {
            // With no action flag the command only logs at info level and returns normally instead
            // of throwing.
            logger.info(new WTMessage(SCMClientResource.class.getName(), "REQUIRED_OPT_MISSING", new String[] { " -l/ -r/ -a" }));
        }
        return null;
    }

    @Override
    public void showOutput(Object result) {
        // do nothing
    }

    @Override
    public void showUsage(CommandPrinter printer) throws CommandException {
        System.out.println("Usage: \n");

        // The user and password options are shown as optional because authenticate falls back to
        // stored encrypted credentials when they are absent.
        System.out.println(String.format(TAB + "%s", "manageRepository --add [--user <user>] [--password <password>] --guid <guid> --name  <name> --type <systemType> --hostname <hostname>"));
        System.out.println(String.format(TAB + "%s", "manageRepository --remove [--user <user>] [--password <password>] --name <name> "));
        System.out.println(String.format(TAB + "%s", "manageRepository --list [--user <user>] [--password <password>] "));
        System.out.println(String.format(TAB + "%s", "manageRepository [--help]"));
        printOptions();

    }

    private void printOptions() {

        System.out.println("");

        Iterator<CommandOption> itr = getDefinition().getOptions().values().iterator();
        // The heading is printed only when at least one option is defined.
        if (itr.hasNext()) {
            System.out.println("Options:");
        }

        while (itr.hasNext()) {
            CommandOption option = itr.next();
            String shortOptions = TAB + "-" + option.getShortName() + " | --" + option.getLongName();

            String desc = option.getDescription();

            // Each row left-justifies the tab-indented short and long names in 30 characters
            // before the description; for example the tab plus "-a | --add" is 11 characters,
            // padded with 19 spaces.
            System.out.println(String.format("%-30s %-15s", shortOptions, desc));
        }

    }

    // Checks options in a fixed order, name, then type, then guid, then hostname, stopping at the
    // first missing one with its own message key, so registerRepository is called only once all
    // four are present.
    private void addRepository() throws CommandException {

        // Adding Repository
        Object principal = null;
        try {

            if (definition.getOptions().get("n").isPresent()) {
                String name = SCMClientHelper.getOptionValue("n", definition);
                BACTargetType type = null;

                if (definition.getOptions().get("t").isPresent()) {
                    try {

                        // An unrecognised type string makes toBACTargetType throw
                        // WTInvalidParameterException, which is replaced by the INVALID_TYPE
                        // message.
                        type = BACTargetType.toBACTargetType(SCMClientHelper.getOptionValue("t", definition));

                    } catch (WTInvalidParameterException e) {
                        throw new WTException(SCMClientResource.class.getName(), "INVALID_TYPE", null);
                    }
                } else {
                    throw new WTException(SCMClientResource.class.getName(), "NO_TARGET_PROVIDED", null);
                }

                if (!definition.getOptions().get("g").isPresent()) {
                    throw new WTException(SCMClientResource.class.getName(), "GUID_MISSING", null);
                }
                String guid = SCMClientHelper.getOptionValue("g", definition);
                if (!definition.getOptions().get("d").isPresent()) {
                    throw new WTException(SCMClientResource.class.getName(), "HOST_NAME_MISSING", null);
                }
                String hostname = SCMClientHelper.getOptionValue("d", definition);
                BACTarget bacTarget = BACHelper.service.registerRepository(name, type, guid, hostname);
                // The message reports the name and type as returned by the registered target.
                System.out.println(new WTMessage(SCMClientResource.class.getName(), "REP_ADD_SUCCESS", new Object[] { bacTarget.getSystemName(), bacTarget.getSystemType() }));

            } else {
                // This CommandException is also caught by the catch below and replaced with one
                // built from its innermost cause's message.
                throw new CommandException(SCMClientResource.class.getName(), "SYSTEM_NAME_MISSING", null);
            }

        } catch (Exception e) {
            // Follows getCause to the last exception in the chain so the user sees the underlying
            // error text rather than the wrapper's.
            Exception rootCause = e;
            for (; rootCause.getCause() != null; rootCause = (Exception) rootCause.getCause()) {
            }
            throw new CommandException(rootCause.getLocalizedMessage());
        }

    }

    // The target to unregister is identified by the name option alone.
    private void removeRepository() throws CommandException {
        // Deleting Repository
        try {

            if (definition.getOptions().get("n").isPresent()) {

                String name = SCMClientHelper.getOptionValue("n", definition);

                BACHelper.service.unRegisterRepository(name);
                // The success message takes no arguments, so it does not echo the removed name.
                System.out.println(new WTMessage(SCMClientResource.class.getName(), "REP_DELETE_SUCCESS", null));
            } else {
                throw new CommandException(new WTMessage(SCMClientResource.class.getName(), "SYSTEM_NAME_MISSING", null).getLocalizedMessage());

            }
        } catch (Exception e) {
            // Same root-cause unwrapping as in addRepository.
            Exception rootCause = e;
            for (; rootCause.getCause() != null; rootCause = (Exception) rootCause.getCause()) {
            }
            throw new CommandException(rootCause.getLocalizedMessage());
        }

    }

    // Prints a header row and one fixed-width row per registered target, or a single message when
    // the service returns null or an empty set.
    private void listRepository() throws CommandException {

        // Listing Repository
        try {
            WTSet bacTargetSet = (WTSet) BACHelper.service.getALLBACTargets();

            if (bacTargetSet == null || bacTargetSet.isEmpty()) {
                System.out.println(new WTMessage(SCMClientResource.class.getName(), "NO_REPOSITORY_REGISTERED", null));

            } else {
                // Columns are 30, 55, 40 and 20 wide with the host-name heading cut to 30
                // characters; the leading %n and the trailing %n plus println put a blank line
                // above and below the header.
                System.out.println(String.format("%n%-30s%-55s%-40.30s%-20s%n", WTMessage.getLocalizedMessage(SCMClientResource.class.getName(), "SYSTEM_NAME"),
                        WTMessage.getLocalizedMessage(SCMClientResource.class.getName(), "GUID"), WTMessage.getLocalizedMessage(SCMClientResource.class.getName(), "HOST_NAME"),
                        WTMessage.getLocalizedMessage(SCMClientResource.class.getName(), "SYSTEM_TYPE")));
                for (Iterator iter = bacTargetSet.persistableIterator(); iter.hasNext();) {
                    BACTarget bacTarget = (BACTarget) iter.next();
                    // The name is cut to 25 characters inside its 30-wide column, so a
                    // 28-character name shows its first 25 then 5 spaces; the host column shows
                    // the last known domain cut to 30. A GUID longer than 55 characters is not cut
                    // and shifts the later columns.
                    System.out.println(String.format("%-30.25s%-55s%-40.30s%-20s", bacTarget.getSystemName(), bacTarget.getGuid(), bacTarget.getLastKnownDomain(), bacTarget.getSystemType()));

                }
            }

        } catch (Exception e) {
            // Same root-cause unwrapping as in addRepository.
            Exception rootCause = e;
            for (; rootCause.getCause() != null; rootCause = (Exception) rootCause.getCause()) {
            }
            throw new CommandException(rootCause.getLocalizedMessage());
        }

    }

}
