/*
 * Implements the displayRepository command line action. It authenticates with the -u and -p
 * options, fetches the local Repository from the BAC service and returns it as the command result.
 * showOutput then prints a localized header row, followed by a row with the repository's GUID and
 * last known domain in fixed-width columns. Failures are logged at debug level and rethrown as a
 * CommandException.
 */
package wt.scm.client;

import com.ptc.core.command.common.CommandException;
import com.ptc.windchill.bac.BACHelper;

import org.apache.log4j.Logger;

import wt.facade.cli.CommandAttribute;
import wt.facade.cli.OptionsAttribute;
import wt.log4j.LogR;
import wt.ufid.Repository;
import wt.util.WTMessage;

/**
 * CLI command 'displayRepository' performs the following actions 
 *    list guid and host name information of the local repository
 *
 */
 
	 @CommandAttribute(	name="displayRepository", 
	description="Display the name and the guid of the target system", 
	//options attributes
	optionsAttribute={
	@OptionsAttribute(shortName="h", longName="help",     description="HELP_OPTION_DESCRIPTION",      hasArg=false, isArgValueRequired=false, isRequired = false, rbName = "wt.facade.cli.WncCMDRB"),
	@OptionsAttribute(shortName="u", longName="user",     description="USER_NAME",                   hasArg=true, isArgValueRequired=true, isRequired = false, rbName = "wt.scm.client.SCMClientResource"),
	@OptionsAttribute(shortName="p", longName="password", description="USER_PWD",                       hasArg=true, isArgValueRequired=true, isRequired = false, rbName = "wt.scm.client.SCMClientResource"),
	})
	 
	public class DisplayRepository extends AbstractBACCommand {

		static final private long serialVersionUID = 1L;
		
		private static final String CLASSNAME = DisplayRepository.class.getName();
		private static final Logger logger = LogR.getLogger(CLASSNAME);

		public DisplayRepository() {
			COMMAND_NAME = "displayRepository";
		}

	    @Override
	    public void prepareCommand(Object cmdDefinition) throws Exception {
	    	
	    }

	    @Override
	    public Logger getLogger() {
		    // Null replaces the inherited CRLogger logger.
		    return null;
	    }

	    @Override
	    public Object execute() throws CommandException {
			try {
				//authenticate
				SCMClientHelper.authenticate(definition);
				Object result  = null;
				// The Repository is returned as an Object and cast back in showOutput.
				result = BACHelper.service.getLocalRepository();
	  			return result;
			}
			catch (Exception e) {
				// The debug line records a fixed text without the exception; only the localized
				// message reaches the caller.
				logger.debug("An exception occured while authenticate command definition.");
				throw new CommandException(e.getLocalizedMessage());
			}
	    }

	    @Override
	    public void showOutput(Object result) {
	    	// A null result prints nothing at all, not even the header.
	    	if(null != result) {
				Repository repository = (Repository) result;
				// Both rows are left-aligned in columns 60 and 50 characters wide, so a
				// 36-character GUID is padded with 24 spaces. The header ends with %n plus
				// println's newline, while the data row has no trailing newline.
				System.out.println(String.format("%-60s%-50s%n", WTMessage.getLocalizedMessage(SCMClientResource.class.getName(), "GUID"), WTMessage.getLocalizedMessage(SCMClientResource.class.getName(), "HOST_NAME")));
				System.out.format("%-60s%-50s", repository.getGuid(), repository.getLastKnownDomain());
			}
	    }

	}
