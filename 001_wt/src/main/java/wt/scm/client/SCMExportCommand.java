/*
 * Defines the GeneratePackage command. Its execute reads the -u value from the parsed options,
 * authenticates with it, and returns null. Option descriptions are keys, resolved against
 * SCMClientResource or WncCMDRB as each rbName says.
 */
package wt.scm.client;

import com.ptc.core.command.common.CommandException;

import java.io.Serializable;

import org.apache.log4j.Logger;

import wt.facade.cli.AbstractCommand;
import wt.facade.cli.CRLogger;
import wt.facade.cli.CommandAttribute;
import wt.facade.cli.CommandOption;
import wt.facade.cli.OptionsAttribute;
import wt.method.RemoteAccess;

@CommandAttribute(name="GeneratePackage",description="GENERATE_PACKAGE_DESC",
optionsAttribute={
			@OptionsAttribute(longName="help",shortName="h",description="HELP_OPTION_DESCRIPTION",hasArg=true,isArgValueRequired=false,isRequired=false,rbName="wt.facade.cli.WncCMDRB"),
			@OptionsAttribute(longName="help",shortName="h",description="HELP_DESC", hasArg=false ,isRequired=false,isArgValueRequired=false,rbName="wt.scm.client.SCMClientResource"),	
			@OptionsAttribute(longName="user",shortName="u",description="USER_NAME", hasArg=true ,isRequired=true,isArgValueRequired=true,rbName="wt.scm.client.SCMClientResource"),
			@OptionsAttribute(longName="jobname",shortName="j",description="PACKAGE_NAME", hasArg=true, isRequired=true, isArgValueRequired=true,rbName="wt.scm.client.SCMClientResource")
	}
)
public class SCMExportCommand extends AbstractCommand implements Serializable, RemoteAccess{
	
	private static final long serialVersionUID = 1L;
	
	private static CRLogger logger = CRLogger.getInstance();
	// Short name of the user option, used as the key into the options map of definition.
	private static final String USER = "u";
	
	/**
	 *  User name
	 */
	private String user;
	
	public SCMExportCommand() {
		super();
		COMMAND_NAME = "GeneratePackage";
	}

	public void prepareCommand(Object input) throws Exception {
	}

	public Object execute() throws CommandException {
		Object result = null;
		user = getUser();
		// authenticate receives null when no -u value was given and none was stored by an earlier
		// call.
		authenticate(user);
		return result;
	}
	
	private String getUser(){		
		// The value is taken only when the option is present and has at least one argument, and
		// the first argument is used: "-u admin" yields "admin". Otherwise the field keeps its
		// previous value.
		if(((CommandOption) definition.getOptions().get(USER)).isPresent()&& ((CommandOption) definition.getOptions().get(USER)).getArgValues() != null
                && ((CommandOption) definition.getOptions().get(USER)).getArgValues().length > 0){
			user = ((CommandOption) definition.getOptions().get(USER)).getArgValues()[0];
		}
		return user;
	}

	@Override
	public Logger getLogger() {
		return logger.getLogger();
	}

	@Override
	public void showOutput(Object output) {
	}

}
