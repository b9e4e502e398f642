/*
 * Implements the deleteRD command line action, which removes a received delivery. It authenticates
 * with the -u and -p options, then takes the user from -u or, if that is missing or empty, from
 * the current session. It builds a BACClientReceivedDelivery over a MethodServerAccess for that
 * user and deletes the delivery named by -n. Only the authentication step is wrapped in a
 * CommandException.
 */
package wt.scm.client;

import com.ptc.core.command.common.CommandException;

import org.apache.log4j.Logger;

import wt.facade.cli.CRLogger;
import wt.facade.cli.CommandAttribute;
import wt.facade.cli.MethodServerAccess;
import wt.facade.cli.OptionsAttribute;
import wt.log4j.LogR;

/**
 * Command class that removes received deliveries.
 *
 */

@CommandAttribute(	name="deleteRD", 
					description="Delete received deliveries", 
					//options attributes
					optionsAttribute={
					@OptionsAttribute(shortName="h", longName="help",     description="HELP_OPTION_DESCRIPTION",      hasArg=false, isArgValueRequired=false, isRequired = false, rbName = "wt.facade.cli.WncCMDRB"),
					@OptionsAttribute(shortName="u", longName="user",     description="USER_NAME_OPTION_DESCRIPTION", hasArg=true, isArgValueRequired=true, isRequired = false, rbName = "wt.facade.cli.WncCMDRB"),
					@OptionsAttribute(shortName="p", longName="password", description="USER_PWD",                     hasArg=true, isArgValueRequired=true, isRequired = false, rbName = "wt.scm.client.SCMClientResource"),
					@OptionsAttribute(shortName="n", longName="number", description="RD_NUMBER_DESCRIPTION",   hasArg=true, isArgValueRequired=true, isRequired = true, rbName = "wt.scm.client.SCMClientResource")
					})

public class DeleteReceivedDeliveries extends AbstractBACCommand {

	// This static CRLogger is shared by all instances and is what getLogger returns, unlike the
	// other commands here, which return null.
	private static CRLogger logger = CRLogger.getInstance();

	private static final String CLASSNAME = DeleteReceivedDeliveries.class.getName();
	// serverLogger is declared but not referenced in the methods below.
	private static final Logger serverLogger = LogR.getLogger(CLASSNAME);

	public DeleteReceivedDeliveries() {
		COMMAND_NAME = "deleteRD"; 
	}

	public void prepareCommand(Object cmdDefinition) throws Exception {		
	}

	public Logger getLogger() {
		return logger.getLogger();
	}

	public Object execute() throws CommandException {

		try {
			SCMClientHelper.authenticate(definition);
		} catch(Exception e) {
			// Only the authentication failure's localized message is passed on to the caller.
			throw new CommandException(e.getLocalizedMessage());
		}

		String user = SCMClientHelper.getOptionValue("u", definition); 

		// A missing or empty -u falls back to the session user, so the delete runs under the
		// authenticated session's identity.
		if (user == null || user.isEmpty())
			user = SCMClientHelper.getSessionUser();
		String rdNumber = SCMClientHelper.getOptionValue("n", definition);
		// The method server access is built for the chosen user, so the deletion happens in that
		// user's context.
		BACClientReceivedDelivery clReceivedDelivery = new BACClientReceivedDelivery(new MethodServerAccess(user));
		clReceivedDelivery.deleteReceivedDelivery(rdNumber);
		// Returns null because the delete call already did the work, leaving showOutput nothing to
		// print.
		return null;

	}

	public void showOutput(Object result) {
		
	}
}
