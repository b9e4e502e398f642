/*
 * Implements the listRDs command, which lists received deliveries for a user as a fixed-width
 * table, shown through the console logger or written to a file. execute authenticates, resolves
 * the user, checks that the -o path can be created and returns the delivery list. showOutput takes
 * that same list as its Object argument, formats it and writes it out. execute and showOutput each
 * read -o separately from the shared definition.
 */
package wt.scm.client;

import com.ptc.core.command.common.CommandException;
import com.ptc.windchill.rd.cli.ClientReceivedDeliveryInfo;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import org.apache.log4j.Logger;

import wt.facade.cli.CRLogger;
import wt.facade.cli.CommandAttribute;
import wt.facade.cli.MethodServerAccess;
import wt.facade.cli.OptionsAttribute;
import wt.log4j.LogR;
import wt.util.WTMessage;

@CommandAttribute(
		name = "listRDs",
		description = "List Received deliveries",
		optionsAttribute = {
				@OptionsAttribute(shortName = "h", longName = "help", description = "HELP_OPTION_DESCRIPTION"	, hasArg = false, isArgValueRequired = false, isRequired = false, rbName = "wt.facade.cli.WncCMDRB"),
				@OptionsAttribute(shortName = "u", longName = "user", description = "USER_NAME_OPTION_DESCRIPTION" , hasArg = true , isArgValueRequired = true , isRequired = false, rbName = "wt.facade.cli.WncCMDRB") ,
				@OptionsAttribute(shortName = "p", longName = "password", description = "USER_PWD", rbName = "wt.scm.client.SCMClientResource", hasArg = true , isArgValueRequired = true, isRequired = false),
				@OptionsAttribute(shortName = "o", longName = "outputfile", description = "OUTPUT_FILE", rbName = "wt.scm.client.SCMClientResource", hasArg = true , isArgValueRequired = true, isRequired = false),

		}
		)
public class ListReceivedDeliveries extends AbstractBACCommand {
	// Console-facing logger that carries user messages and the table itself; serverlogger below
	// receives only debug output.
	private static CRLogger logger = CRLogger.getInstance();

	private static final String CLASSNAME = ListReceivedDeliveries.class.getName();
	private static final Logger serverlogger = LogR.getLogger(CLASSNAME);
	private static String NEWLINE = "\n";
	public ListReceivedDeliveries() {
		super();
		COMMAND_NAME = "listRDs";
	}

	@Override
	public Object execute() throws CommandException{
		try {
			SCMClientHelper.authenticate(definition);
		} catch (Exception e) {
			serverlogger.debug("An exception occured while authenticating command definition.", e);
			throw new CommandException(e.getLocalizedMessage());
		}
		List<ClientReceivedDeliveryInfo> receivedDeliveryInfo = null;

		// Falls back to the session user when no user option is given
		String userName = SCMClientHelper.getOptionValue("u",definition);
		if(userName ==null || userName.isEmpty()) {
			userName  =SCMClientHelper.getSessionUser();
		}
		// The delivery client is bound to the resolved user name through MethodServerAccess, and
		// its getReceivedDeliveries supplies the list returned below.
		BACClientReceivedDelivery bacClientReceivedDelivery = new BACClientReceivedDelivery(new MethodServerAccess(userName));

		// Runs after authentication and before the fetch, so an uncreatable -o path fails without
		// retrieving any deliveries.
		validateFilePath();

		receivedDeliveryInfo = bacClientReceivedDelivery.getReceivedDeliveries();

		// A null or empty result only logs NO_RD_PRESENT and is still returned; showOutput returns
		// early for such a list, so nothing is written.
		if(receivedDeliveryInfo==null || receivedDeliveryInfo.size() < 1) {
			logger.info("NO_RD_PRESENT");
		}
		return receivedDeliveryInfo;
	}

	// Probes the -o path by creating the file when it is missing and deleting it again straight
	// away, leaving the file system as it was found. An existing file is neither opened nor
	// checked for write access. An IOException from creation becomes a CommandException.
	private void validateFilePath() throws CommandException {
		/*
		 * Check file path validity and permission on the directory path
		 */
		String fileName = SCMClientHelper.getOptionValue("o",definition);	
		boolean createdNew = false;
		if (fileName != null) {
			File file = new File(fileName);
			try {
				if (!file.exists()) {
					file.createNewFile();
					createdNew = true;
				}
			} catch (IOException e) {
				throw new CommandException(e.getLocalizedMessage());
			}
			if (createdNew) {
				file.delete();
			}
		}
	}

	@Override
	public void prepareCommand(Object object) throws Exception{


	}

	@Override
	public void showOutput(Object object) {

		// The cast requires object to be the list returned by execute.
		List<ClientReceivedDeliveryInfo> response = (List<ClientReceivedDeliveryInfo> )object;

		if (response==null || response.size()<1) {
			return;
		} else {

			StringBuffer buf = new StringBuffer();
			String blank="";
			buf.append((String)NEWLINE);
			// "%-40.30s" pads HOST_NAME to 40 characters but cuts it to at most 30, making it the
			// only column with a maximum length.
			String HeaderStr = String.format("%-12s %-16s %-60s %-16s %-48s%-40.30s %-40s %-40s",
					"RD NUMBER",
					"DELIVERY NUMBER",
					"PACKAGE NAME",
					"PACKAGE VERSION",
					"SOURCE",
					"HOST_NAME",
					"IMPORT STATUS",
					"APPLICATION CONTEXT");
			buf.append(HeaderStr);
			buf.append((String)NEWLINE);
			for(int j=0;j<response.size();j++) {
				ClientReceivedDeliveryInfo receivedDeliveryInfo =(ClientReceivedDeliveryInfo) response.get(j);
				blank="";
				// Assumes every application context has at least four characters. The first four
				// are dropped and the rest fills the last column.
				String mySubstring =receivedDeliveryInfo.getApplicationContext().substring(4);
				// Unlike the header, the last specifier is %S, so the context is printed in upper
				// case.
				String responseTemplate = String.format("%-12s %-16s %-60s %-16s %-48s%-40.30s %-40s %-40S",
						receivedDeliveryInfo.getNumber(),
						receivedDeliveryInfo.getDeliveryNumber(),
						receivedDeliveryInfo.getPackageName(),
						receivedDeliveryInfo.getPackageRevision(),
						receivedDeliveryInfo.getSourceRepository(),
						receivedDeliveryInfo.getLastKnownDomain(),
						receivedDeliveryInfo.getStatus(),
						mySubstring
						);
				buf.append(responseTemplate);
				buf.append((String)NEWLINE);
			}
			// -o is read again from the definition; execute has already probed it.
			String fileName = SCMClientHelper.getOptionValue("o", definition);
			/*
			 * Writing the output to file, in case file name is provided
			 */
			if (fileName != null) {
				writeContentsToFile(buf.toString(), fileName);
				System.out.println(WTMessage.getLocalizedMessage (SCMClientResource.class.getName(),
						"OUTOUT_GENERATED_AT",
						new Object[] {fileName}));
			} else {
				logger.info(buf.toString());
			}
		}

	}

	// Replaces any existing content with the text encoded in the platform default charset. Errors
	// are logged through the console logger rather than thrown, so showOutput prints its
	// confirmation either way.
	private void writeContentsToFile(String buffer, String fileName) {
		File file = new File(fileName);
		byte[] contentInBytes = buffer.toString().getBytes();
		FileOutputStream fileOutputStream = null;
		try {
			if (!file.exists()) {
				file.createNewFile();
			}
			fileOutputStream = new FileOutputStream(file);
			fileOutputStream.write(contentInBytes);
			fileOutputStream.flush();
			fileOutputStream.close();
		} catch (FileNotFoundException e) {
			logger.error(e.getMessage());
		} catch (IOException e) {
			logger.error(e.getMessage());
		} finally {
			try {
				if (fileOutputStream != null) {
					fileOutputStream.close();
				}
			} catch (IOException e) {

			}
		}
	}


	@Override
	public Logger getLogger() {
		return logger.getLogger();
	}
}
