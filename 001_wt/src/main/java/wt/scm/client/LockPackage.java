/*
 * Implements the lock command. After authenticating, it looks up the package named by the required
 * -n option and asks BACHelper.service to lock it. A missing package raises a PACKAGE_NOT_FOUND
 * WTException. That and any other failure reach the caller as a CommandException wrapping the
 * original exception. No result is returned, and showOutput prints nothing.
 */
package wt.scm.client;

import com.ptc.core.command.common.CommandException;
import com.ptc.windchill.bac.BACHelper;
import com.ptc.windchill.bac.BACPackage;

import org.apache.log4j.Logger;

import wt.facade.cli.AbstractCommand;
import wt.facade.cli.CommandAttribute;
import wt.facade.cli.OptionsAttribute;
import wt.log4j.LogR;
import wt.util.WTException;

@CommandAttribute(
		name = "lock",
		description = "Lock a BACPackage",
		optionsAttribute = {
				@OptionsAttribute(longName = "help", shortName = "h", description = "HELP_OPTION_DESCRIPTION", rbName = "wt.facade.cli.WncCMDRB", hasArg = true, isArgValueRequired = false, isRequired = false),
				@OptionsAttribute(longName = "user", shortName = "u", description = "USER_NAME", rbName = "wt.scm.client.SCMClientResource", hasArg = true, isArgValueRequired = true, isRequired = false),
				@OptionsAttribute(longName = "password", shortName = "p", description = "USER_PWD", rbName = "wt.scm.client.SCMClientResource", hasArg = true, isArgValueRequired = true, isRequired = false),
				@OptionsAttribute(longName = "package", shortName ="n", description ="PACKAGE_NAME", rbName ="wt.scm.client.SCMClientResource", hasArg = true, isArgValueRequired = true, isRequired = true),
		})
public class LockPackage extends AbstractCommand {

	private static final long serialVersionUID = 1L;

	private static final String CLASSNAME = LockPackage.class.getName();

	private static final Logger serverlogger = LogR.getLogger(CLASSNAME);

	public LockPackage() {
		super();
		COMMAND_NAME = "lock";
	}

	public void prepareCommand(Object object) throws Exception {


	}

	public Object execute() throws CommandException {
		try {
			SCMClientHelper.authenticate(definition);
			String pName = SCMClientHelper.getOptionValue("n",definition);
			// The lookup uses the name with a null second argument; a null result means no package
			// matched.
			BACPackage bacp = BACHelper.service.findPackage(pName, null);
			if (bacp == null) {
				throw new WTException(SCMClientResource.class.getName(), "PACKAGE_NOT_FOUND", new Object[] {});
			}
			BACHelper.service.lockPackage(bacp);
		} catch (Exception e) {
			// The exception itself is wrapped, so its cause is kept, not just its message as in
			// GetPackageInfo.
			throw new CommandException(e);
		}
		return null;
	}

	public Logger getLogger() {
		return null;
	}

	public void showOutput(Object object) {

	}

}
