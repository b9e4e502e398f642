/*
 * Runs the createBaseline command. execute authenticates the caller from the parsed command
 * definition, asks BACHelper.service to create the system baseline, and prints a localized result
 * line to standard output. Failures are not rethrown: they are logged at debug level on the server
 * logger and reported to the console as the BASELINE_FAILURE message.
 */
package wt.scm.client;

import com.ptc.core.command.common.CommandException;
import com.ptc.windchill.bac.BACHelper;

import java.io.Serializable;

import org.apache.log4j.Logger;

import wt.facade.cli.CRLogger;
import wt.facade.cli.CommandAttribute;
import wt.facade.cli.OptionsAttribute;
import wt.log4j.LogR;
import wt.method.RemoteAccess;
import wt.util.WTMessage;

@CommandAttribute(name = "createBaseline", description = "Create Baseline", optionsAttribute = {
		@OptionsAttribute(longName = "user", shortName = "u", description = "USER_NAME", hasArg = true, isArgValueRequired = true, isRequired = false, rbName = "wt.scm.client.SCMClientResource"),
		@OptionsAttribute(longName = "password", shortName = "p", description = "USER_PWD", hasArg = true, isArgValueRequired = true, isRequired = false, rbName = "wt.scm.client.SCMClientResource"),
		@OptionsAttribute(longName = "help", shortName = "h", description = "HELP_OPTION_DESCRIPTION", hasArg = false, isArgValueRequired = false, isRequired = false, rbName = "wt.facade.cli.WncCMDRB") })
public class SCMCreateBaselineCommand extends AbstractBACCommand implements RemoteAccess, Serializable {

	private static final long serialVersionUID = 1L;

	// Declared transient, so this logger is left out when the command is serialized.
	private transient CRLogger logger = CRLogger.getInstance();

	private static final String CLASSNAME = SCMCreateBaselineCommand.class.getName();
	private static final Logger serverlogger = LogR.getLogger(CLASSNAME);

	public SCMCreateBaselineCommand() {
		// COMMAND_NAME matches the name given in @CommandAttribute.
		this.COMMAND_NAME = "createBaseline";
	}
	
	@Override
	public Object execute() throws CommandException {
        try {
        	// Authentication runs first, so a failed login skips baseline creation and goes to the
        	// catch block.
        	SCMClientHelper.authenticate(definition);
        	BACHelper.service.createSystemBaseline();
        	/**
             * Generate Message on Console.
             */
        	System.out.println(new WTMessage(SCMClientResource.class.getName(), SCMClientResource.BASELINE_SUCCESS, null).toString());
		}
		catch(Exception e){
			serverlogger.debug("An exception occured while creating system baseline.", e);
			/**
             * Generate Error Message on Console.
             */
			System.out.println(new WTMessage(SCMClientResource.class.getName(), SCMClientResource.BASELINE_FAILURE, null).toString());
        }
		// Returns true whether creation succeeded or failed. The outcome shows only in the printed
		// message.
		return true;
	}

	@Override
	public Logger getLogger() {
		return logger.getLogger();
	}

	@Override
	public void showOutput(Object output) {
	}

	@Override
	public void prepareCommand(Object input) throws Exception {
	}

}
