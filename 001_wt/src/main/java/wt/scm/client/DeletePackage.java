/*
 * Implements the deletePackage command line action. It authenticates with the -u and -p options,
 * reads the package name from -n and the -a flag, and asks the BAC service to delete the package.
 * It then prints one of two localized messages, depending on the service's boolean result. Every
 * exception is logged at debug level and rethrown as a CommandException carrying only its message.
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

 @CommandAttribute(	name="deletePackage",
 					description="Delete a BACPackage",
 					//options attributes
 					optionsAttribute={
 	       			@OptionsAttribute(shortName="h", longName="help",   description="HELP_OPTION_DESCRIPTION", hasArg=false, isArgValueRequired=false, isRequired = false, rbName = "wt.facade.cli.WncCMDRB"),
 					@OptionsAttribute(shortName="u", longName="user",     description="USER_NAME",     hasArg=true, isArgValueRequired=true, isRequired = false, rbName = "wt.scm.client.SCMClientResource"),
 					@OptionsAttribute(shortName="p", longName="password", description="USER_PWD",      hasArg=true, isArgValueRequired=true, isRequired = false, rbName = "wt.scm.client.SCMClientResource"),
	 				@OptionsAttribute(shortName="n", longName="name",   description="PACKAGE_NAME",   hasArg=true, isArgValueRequired=true, isRequired = true, rbName = "wt.scm.client.SCMClientResource"),
 					@OptionsAttribute(shortName="a", longName="all",    description="ALL_ITERATIONS",  hasArg=false, isArgValueRequired=false, isRequired = false, rbName = "wt.scm.client.SCMClientResource")
 					})
 public class DeletePackage extends AbstractBACCommand {

	 	private static final String CLASSNAME = DeletePackage.class.getName();
	 	private static final Logger logger = LogR.getLogger(CLASSNAME);
	 	
		public DeletePackage() {
			// This value matches the name in the CommandAttribute annotation.
			COMMAND_NAME = "deletePackage";
		}

 		public void prepareCommand(Object cmdDefinition) throws Exception {
 		}
 		
 		public Logger getLogger() {
 			// Null here replaces the inherited CRLogger logger.
 			return null;
	 	}

 		public Object execute() throws CommandException {
 			try {
 				// Authentication comes before any read or delete, so bad credentials end the
 				// command with no change made.
 				SCMClientHelper.authenticate(definition);
 				String name = SCMClientHelper.getOptionValue("n", definition);
 				CommandOption cmdOpt = (CommandOption)definition.getOptions().get("a");
 				// -a has no value; its presence alone asks the service to delete every iteration.
 				boolean deleteAll = cmdOpt.isPresent();
				// The message follows the service's return value, not the -a flag: true means all
				// iterations were reported deleted, false means only the latest one was.
				if (BACHelper.service.deletePackage(name, deleteAll)) {
					System.out.println(WTMessage.getLocalizedMessage(SCMClientResource.class.getName(), "ALL_ITERATIONS_OF_PACKAGE_DELETED", new Object[] { name }));
				} else {
					System.out.println(WTMessage.getLocalizedMessage(SCMClientResource.class.getName(), "LATEST_ITERATION_OF_PACKAGE_DELETED", new Object[] { name }));
				}
 			} catch (Exception e) {
				// Authentication errors and service errors both end up here, logged with their
				// stack trace before being wrapped.
				logger.debug("An exception occured while deleting package.", e);
 				throw new CommandException(e.getLocalizedMessage());
 			}
 			// A null result means showOutput has nothing to print.
 			return null;
 		}

 		public void showOutput(Object result) {
 		}
 }
