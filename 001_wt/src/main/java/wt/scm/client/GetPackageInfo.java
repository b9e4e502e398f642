/*
 * Implements the packageInfo command. It authenticates the caller, then either lists every package
 * or prints one package's summary with its exported deliveries, sending the text to stdout or to a
 * file. execute reads the options from the inherited definition and calls validatePath before any
 * output is built. It then dispatches to printAllPackages or printDetails; both fetch data from
 * BACHelper.service and pass the finished text through writeToFile when -o is given. Any failure
 * inside execute reaches the caller as a CommandException carrying only the localized message.
 */
package wt.scm.client;

import com.ptc.core.command.common.CommandException;
import com.ptc.windchill.bac.BACHelper;
import com.ptc.windchill.bac.jaxb.DeliveryInfo;
import com.ptc.windchill.bac.jaxb.PackageInfo;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

import wt.facade.cli.CommandAttribute;
import wt.facade.cli.CommandOption;
import wt.facade.cli.CommandPrinter;
import wt.facade.cli.OptionsAttribute;
import wt.log4j.LogR;
import wt.util.WTException;
import wt.util.WTMessage;

/**
 * The mutexOptions declare -l exclusive of -d, -n and -a, and -d exclusive of -l. A list request
 * is therefore declared incompatible with the detail-only options.
 */
@CommandAttribute(
		name = "packageInfo", 
		description = "get information about the package and its deliveries", 
		optionsAttribute = {
				@OptionsAttribute(longName = "help", shortName = "h", description = "HELP_OPTION_DESCRIPTION", rbName = "wt.facade.cli.WncCMDRB", hasArg = true, isArgValueRequired = false, isRequired = false),
				@OptionsAttribute(longName = "user", shortName = "u", description = "USER_NAME", rbName = "wt.scm.client.SCMClientResource", hasArg = true, isArgValueRequired = true, isRequired = false),
				@OptionsAttribute(longName = "password", shortName = "p", description = "USER_PWD", rbName = "wt.scm.client.SCMClientResource", hasArg = true, isArgValueRequired = true, isRequired = false),
				@OptionsAttribute(longName = "packageName", shortName = "n", description = "PACKAGE_NAME", rbName = "wt.scm.client.SCMClientResource", hasArg = true, isArgValueRequired = true, isRequired = false),
				@OptionsAttribute(longName = "outputFile", shortName = "o", description = "OUTPUT_FILE", rbName = "wt.scm.client.SCMClientResource", hasArg = true, isArgValueRequired = true, isRequired = false),
				@OptionsAttribute(longName = "allIterations", shortName = "a", description = "ALL_ITERATIONS", rbName = "wt.scm.client.SCMClientResource", hasArg = false, isArgValueRequired = false, isRequired = false),
				@OptionsAttribute(longName = "list", shortName = "l", description = "LIST", rbName = "wt.scm.client.SCMClientResource", hasArg = false, isArgValueRequired = false, isRequired = false, mutexOptions = "d:n:a"),
				@OptionsAttribute(longName = "detail", shortName = "d", description = "DETAIL", rbName = "wt.scm.client.SCMClientResource", hasArg = false, isArgValueRequired = false, isRequired = false, mutexOptions = "l")
		})
public class GetPackageInfo extends AbstractBACCommand {
	private static final String CLASSNAME = GetPackageInfo.class.getName();

	private static final Logger logger = LogR.getLogger(CLASSNAME);

	public GetPackageInfo() {
		super();
		// COMMAND_NAME is the inherited field that showUsage prints at the start of each usage
		// line.
		COMMAND_NAME = "packageInfo";
	}

	@Override
	public void prepareCommand(Object object) throws Exception {

	}

	@Override
	public Logger getLogger() {
		return null;
	}

	@Override
	public Object execute() throws CommandException {
		try {
			SCMClientHelper.authenticate(definition);
			String packageName = SCMClientHelper.getOptionValue("n",definition);
			String outputFile = SCMClientHelper.getOptionValue("o",definition);
			// -a, -l and -d take no argument, so only their presence is read from the option map,
			// which is keyed by short name.
			boolean allIterations = ((CommandOption) definition.getOptions().get("a")).isPresent();
			boolean list = ((CommandOption) definition.getOptions().get("l")).isPresent();
			boolean detail = ((CommandOption) definition.getOptions().get("d")).isPresent();
			// This is captured before validatePath, which creates a missing output file. The flag
			// lets the no-mode branch below remove a file that only validatePath made, while a
			// file that already existed is left untouched.
			boolean outputFileExisted = outputFile != null && new File(outputFile).exists();
			validatePath(outputFile);
			// Because -l is tested first, it takes precedence over -d when both are present.
			if (list) {
				printAllPackages(outputFile);
			} else if (detail) {
				if (packageName == null) {
					throw new WTException(SCMClientResource.class.getName(), "PACKAGE_NAME_MANDATORY_FOR_DETAILS", null);
				}
				printDetails(packageName,allIterations,outputFile);
			}
			else {
				// Example: with -o out.txt and no out.txt on disk, validatePath creates it empty
				// and outputFileExisted is false, so the file is deleted before the error is
				// thrown.
				if (outputFile != null && !outputFileExisted) {
					File deleteFile = new File(outputFile);
					if (deleteFile.exists()) {
						deleteFile.delete();
					}
				}
				throw new WTException(SCMClientResource.class.getName(), "PROVIDE_LIST_OR_DETAIL_OPTION", null);
			}
			return null;
		}
		catch (Exception e) {
			logger.debug("An exception occured while printing package details.");
			throw new CommandException(e.getLocalizedMessage());
		}
	}

	// Resolves, creates and checks the output file before any service call, so a bad path fails
	// early. A null name means stdout and needs no check. A missing file is created empty as a
	// side effect and stays on disk.
	private void validatePath(String outputFile) throws WTException {
		if (outputFile == null) {
			return;
		}
		String path = outputFile;
		// A name with no separator, such as "out.txt", becomes user.dir plus the separator plus
		// "out.txt". A name that contains a separator is used as given, whether relative or
		// absolute.
		if (!path.contains(File.separator)) {
			String currentDir = System.getProperty("user.dir");
			path = currentDir + File.separator +  path;
		}
		File file = new File(path);
		if (!file.exists()) {
			try {
				file.createNewFile();
			} catch (IOException e) {
				logger.debug("An exception occured while creating new file.", e);
				throw new CommandException(e.getLocalizedMessage());
			}
		}
		// Rejects an existing directory or other non-regular path, which createNewFile leaves as
		// it is.
		if (!file.isFile()) {
			throw new WTException(SCMClientResource.class.getName(), "INVALID_OUTPUT_FILE", new Object[] {path});
		}
		// Write permission is checked on the containing directory, not on the file itself.
		File parent = file.getParentFile();
		if (!parent.canWrite()) {
			throw new WTException(SCMClientResource.class.getName(), "NO_WRITE_PERMISSION_ON_FILE",	new Object[] {parent.getAbsolutePath()});
		}

	}

	// Builds one summary from the first returned PackageInfo and a table row for every delivery of
	// every returned entry. isAllIterations is passed to the service to decide which iterations
	// come back. An empty result throws PACKAGE_NOT_FOUND.
	private void printDetails(String packageName, boolean isAllIterations,String outputFile) throws WTException {
		List<PackageInfo> packages = new ArrayList<>();
		packages = BACHelper.service.getPackageInfo(packageName, isAllIterations);
		if (packages.isEmpty()) {
			throw new WTException(SCMClientResource.class.getName(), "PACKAGE_NOT_FOUND", new Object[] {packageName});
		}
		// The header's description and criteria come only from the first element. A null
		// description prints as empty.
		PackageInfo basePackage = packages.get(0);
		StringBuilder sb = new StringBuilder();
		sb.append("Package Summary");
		sb.append("\n_____________________________________________________________");
		sb.append("\nName : " + packageName);
		sb.append("\nDescription : " + (basePackage.getDescription() == null ? "" : basePackage.getDescription()));
		sb.append("\nCriteria : \n" + basePackage.getBacSpec());
		sb.append("\n_____________________________________________________________");
		sb.append("\n");
		sb.append("\nExported files \n");
		// Each column pads its value to the given width, left-aligned. Longer values are not
		// truncated, so they push later columns to the right.
		sb.append(String.format("%-10s%-15s%-30s%-10s%-70s%-50s%-200s", "VERSION", "EXPORT ID", "TARGET SYSTEM NAME", "STATUS", "FILTER", "PACKAGE FILE NAME", "DOWNLOAD URL"));
		for (PackageInfo packageInfo : packages) {
			Map<?, ?> deliveryInfoMap = packageInfo.getDeliveryNumberInfoMap();
			for (Map.Entry<?, ?> entry : deliveryInfoMap.entrySet()) {
				sb.append("\n");
				DeliveryInfo info = (DeliveryInfo) entry.getValue();
				// The version column joins version and iteration with a dot, so version "A" with
				// iteration "2" shows "A.2". The file name is
				// packageName_target_deliveryNumber.zip, so package "P", target "T1" and delivery
				// "5" give "P_T1_5.zip". Map keys are ignored; only the values are cast to
				// DeliveryInfo.
				sb.append(String.format("%-10s%-15s%-30s%-10s%-70s%-50s%-200s", packageInfo.getVersion() + "." + packageInfo.getIteration(), info.getDeliveryNumber(), info.getTarget(), info.getStatus(), info.getFilter(),packageName + "_" + info.getTarget() + "_" + info.getDeliveryNumber() + ".zip",info.getDownloadURL()));
			}
		}
		String output = sb.toString();
		// With -o the table goes only to the file, and stdout shows the localized confirmation
		// with the absolute path.
		if (outputFile != null) {
			writeToFile(output,outputFile);
			String canonicalPath = new File(outputFile).getAbsolutePath();
			System.out.println(WTMessage.getLocalizedMessage(SCMClientResource.class.getName(), "OUTPUT_FILE_GENERATED", new Object[] {canonicalPath}));
		} else {
			System.out.println(output);
		}
	}

	// Prints a name, number and description table of every package. An empty result prints
	// NO_PACKAGE_FOUND to stdout and returns without writing, so the output file keeps whatever
	// validatePath left, possibly an empty file.
	private void printAllPackages(String outputFile) throws WTException {
		List<PackageInfo> packages = new ArrayList<>();
		packages = BACHelper.service.getAllPackages();
		if (packages.size() == 0) {
			System.out.println(WTMessage.getLocalizedMessage(SCMClientResource.class.getName(), "NO_PACKAGE_FOUND", null));
			return;
		}
		StringBuffer sb = new StringBuffer();
		String header  = String.format("%-50s%-20s%-100s", "NAME", "NUMBER", "DESCRIPTION");
		sb.append(header);
		for (PackageInfo info : packages) {
			sb.append("\n");
			sb.append(String.format("%-50s%-20s%-100s", info.getPackageName(),info.getPackageNumber(),info.getDescription()));
		}
		String output = sb.toString();
		if (outputFile != null) {
			writeToFile(output,outputFile);
			String canonicalPath = new File(outputFile).getAbsolutePath();
			System.out.println(WTMessage.getLocalizedMessage(SCMClientResource.class.getName(), "OUTPUT_FILE_GENERATED", new Object[] {canonicalPath}));
		} else {
			System.out.println(output);
		}
	}

	// Overwrites the file with the text encoded as UTF-8. Closing in finally flushes the buffered
	// writer, and failures while writing or closing are wrapped in WTException.
	private void writeToFile(String outputStmt, String fileName) throws WTException {
		Writer writer = null;
		try {	
			writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(fileName), "UTF-8"));
			writer.write(outputStmt);
		} catch (IOException e) {
			throw new WTException(e);
		} finally  {
			try {
				if (writer != null) {
					writer.close();
				}
			} catch (Exception e) {
				throw new WTException(e);
			}
		}
	}

	@Override
	public void showOutput(Object object) {


	}

	// Prints one usage form per mode, plus a help-only form, and then the option table.
	@Override
	public void showUsage(CommandPrinter commandPrinter) throws CommandException {
		System.out.println("Usage: \n");
		System.out.println(String.format("\t%s", COMMAND_NAME + " " + "[--list] "
				+ "[--user <user>] [--password <password>] [--outputFile <outputFile>] [--help]"));
		System.out.println(String.format("\t%s", COMMAND_NAME + " " + "[--detail] "
				+ "[--user <user>] [--password <password>] [--packageName <packageName>]"
				+ " [--allIterations <All Iterations>] [--outputFile <outputFile>] [--help]"));
		System.out.println(String.format("\t%s", COMMAND_NAME + " " + "[--help]"));
		printOptions();
	}

	// Lists each option in the definition as "-short | --long", padded to 30 columns and followed
	// by its description. The "Options:" heading appears only when at least one option exists.
	private void printOptions() {
		System.out.println("");
		Iterator<?> optionsIter = getDefinition().getOptions().values().iterator();
		if (optionsIter.hasNext()) {
			System.out.println("Options:");
		}

		while(optionsIter.hasNext()) {
			CommandOption currOption = (CommandOption) optionsIter.next();
			String optStr = "\t" + "-" + currOption.getShortName() + " | " + "--" + currOption.getLongName();
			String desc = currOption.getDescription();
			System.out.println(String.format("%-30s %-100s", optStr, desc));
		}
	}
}
