/*
 * Implements the deleteExportID command line action. It authenticates with the -u and -p options,
 * reads the delivery number from -n and the force flag from -f, and asks the BAC service to delete
 * that export ID. On success it prints a localized confirmation. Any failure is logged and
 * rethrown as a CommandException.
 */
package wt.scm.client;

import com.ptc.core.command.common.CommandException;
import com.ptc.windchill.bac.BACHelper;

import org.apache.log4j.Logger;

import wt.facade.cli.CommandAttribute;
import wt.facade.cli.CommandOption;
import wt.facade.cli.OptionsAttribute;
import wt.log4j.LogR;
import wt.util.WTMessage;

 @CommandAttribute(	name="deleteExportID",
 					description="Delete a BACPackage",
 					//options attributes
 					optionsAttribute={
 	       			@OptionsAttribute(shortName="h", longName="help",   description="HELP_OPTION_DESCRIPTION", hasArg=false, isArgValueRequired=false, isRequired = false, rbName = "wt.facade.cli.WncCMDRB"),
 					@OptionsAttribute(shortName="u", longName="user",     description="USER_NAME",     hasArg=true, isArgValueRequired=true, isRequired = false, rbName = "wt.scm.client.SCMClientResource"),
 					@OptionsAttribute(shortName="p", longName="password", description="USER_PWD",      hasArg=true, isArgValueRequired=true, isRequired = false, rbName = "wt.scm.client.SCMClientResource"),
	 				@OptionsAttribute(shortName="n", longName="number",   description="BAC_DELIVERY_NUMBER",   hasArg=true, isArgValueRequired=true, isRequired = true, rbName = "wt.scm.client.SCMClientResource"),
 					@OptionsAttribute(shortName="f", longName="force",    description="FORCE_DELETION",  hasArg=false, isArgValueRequired=false, isRequired = false, rbName = "wt.scm.client.SCMClientResource")
 					})
 public class DeleteExportID extends AbstractBACCommand {

	 	private static final String CLASSNAME = DeleteExportID.class.getName();
	 	private static final Logger logger = LogR.getLogger(CLASSNAME);
	 	
		public DeleteExportID() {
			// This value matches the name in the CommandAttribute annotation.
			COMMAND_NAME = "deleteExportID";
		}

 		public void prepareCommand(Object cmdDefinition) throws Exception {
 		}
 		
 		// Returns null instead of the inherited CRLogger logger.
 		public Logger getLogger() {
 			return null;
	 	}

 		public Object execute() throws CommandException {
 			try {
 				// Authentication runs first, so an invalid user or password stops the command
 				// before anything is deleted.
 				SCMClientHelper.authenticate(definition);
 				String number = SCMClientHelper.getOptionValue("n", definition);
 				CommandOption cmdOpt = (CommandOption)definition.getOptions().get("f");
 				// -f takes no value, so only its presence matters: given means forced deletion,
 				// absent means false.
 				boolean forceDelete = cmdOpt.isPresent();
				BACHelper.service.deleteExportID(number, forceDelete);
				// Printed only if the service call returned without throwing.
				System.out.println(WTMessage.getLocalizedMessage(SCMClientResource.class.getName(), "DELIVERY_DELETED", new Object[] { number }));				
 			} catch (Exception e) {
				// Every failure, including a failed authentication, is logged at debug level with
				// its stack trace; the caller receives only the localized message.
				logger.debug("An exception occured while deleting delivery id.", e);
 				throw new CommandException(e.getLocalizedMessage());
 			}
 			// Returning null leaves showOutput with nothing to display.
 			return null;
 		}

 		public void showOutput(Object result) {
 		}
 }
