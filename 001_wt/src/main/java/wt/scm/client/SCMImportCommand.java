/*
 * Runs the "import" command-line action. It authenticates the command definition, turns the parsed
 * options into a flag map, a user, an output directory, optional mapping and conflict-resolution
 * file paths and an ignore-target value, and hands them all to a BACClientReceivedDelivery.
 * execute() then calls executeActions with the required -f location and the fixed container path
 * "/". showOutput then logs one success message per element of the list that execute returned.
 */
package wt.scm.client;

import com.ptc.core.command.common.CommandException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.log4j.Logger;

import wt.facade.cli.CRLogger;
import wt.facade.cli.CommandAttribute;
import wt.facade.cli.CommandOption;
import wt.facade.cli.MethodServerAccess;
import wt.facade.cli.OptionsAttribute;
import wt.log4j.LogR;
import wt.util.WTMessage;

/**
 * Of all these options, only -f (fileLocation) is marked required. The -i option also takes an
 * argument value rather than acting as a plain switch.
 */
@CommandAttribute(description = "Import Command", name = "import",
	optionsAttribute = {
	    @OptionsAttribute(shortName = "h", longName = "help", description = "HELP_OPTION_DESCRIPTION", hasArg = false, isArgValueRequired = false, isRequired = false, rbName = "wt.facade.cli.WncCMDRB"),
	    @OptionsAttribute(shortName = "u", longName = "user", description = "USER_NAME_OPTION_DESCRIPTION", hasArg = true, isArgValueRequired = true, isRequired = false, rbName = "wt.facade.cli.WncCMDRB"),
	    @OptionsAttribute(shortName = "p", longName = "password", description = "USER_PWD", hasArg = true, isArgValueRequired = true, isRequired = false, rbName="wt.scm.client.SCMClientResource"),
	    @OptionsAttribute(shortName = "f", longName = "fileLocation", description = "RD_LOCATION_OPTION_DESCRIPTION", hasArg = true, isArgValueRequired = true, isRequired = true, rbName="com.ptc.windchill.rd.cli.ReceivedDeliveryCLIRB"),
	    @OptionsAttribute(shortName = "s", longName = "saveResolutions", description = "SAVE_APPLIED_RESOLUTIONS_DESCRIPTION", hasArg = false, isArgValueRequired = false, isRequired = false, rbName="com.ptc.windchill.rd.cli.ReceivedDeliveryCLIRB"),
	    @OptionsAttribute(shortName = "d", longName = "defaultResolutions", description = "USE_DEFAULT_RESOLUTIONS_DESCRIPTION", hasArg = false, isArgValueRequired = false, isRequired = false, rbName="com.ptc.windchill.rd.cli.ReceivedDeliveryCLIRB"),
	    @OptionsAttribute(shortName = "r", longName = "reuseResolutions", description = "USE_SAVED_RESOLUTIONS_DESCRIPTION", hasArg = false, isArgValueRequired = false, isRequired = false, rbName="com.ptc.windchill.rd.cli.ReceivedDeliveryCLIRB"),
	    @OptionsAttribute(shortName = "o", longName = "outputDirectory", description = "OUTPUT_DIR_FOR_IMPORT_LOG", hasArg = true, isArgValueRequired = true, isRequired = false, rbName="wt.scm.client.SCMClientResource"),
	    @OptionsAttribute(shortName = "m", longName = "mapFile", description = "MAPPING_XSL_FILE_PATH", hasArg = true, isArgValueRequired = true, isRequired = false, rbName="wt.scm.client.SCMClientResource"),
	    @OptionsAttribute(shortName = "i", longName = "ignoreTargetCheckforGUID", description = "IGNORE_TARGET_CHECK", hasArg = true, isArgValueRequired = true, isRequired = false, rbName="wt.scm.client.SCMClientResource"),
	    @OptionsAttribute(shortName = "c", longName = "conflictResolutionFile", description = "CONFLICT_RESOLUTION_FILE", hasArg = true, isArgValueRequired = true, isRequired = false, rbName="wt.scm.client.SCMClientResource") })
public class SCMImportCommand extends AbstractBACCommand {

    // Container path that getContainerPath returns on every call, so each import targets "/".
    private static String CONTAINERPATH="/";


    // User-facing output channel used by showOutput and getLogger, kept apart from serverlogger,
    // which only records debug details of caught exceptions.
    private CRLogger logger = CRLogger.getInstance();
    
      private  static final String CLASSNAME = SCMImportCommand.class.getName();
      
      private  static final Logger serverlogger = LogR.getLogger(CLASSNAME);
      
    

    public SCMImportCommand() {
	// Sets the inherited command name to match the "import" name in the class annotation.
	COMMAND_NAME = "import";

    }

    @Override
    public Object execute() throws CommandException {

		// Authentication runs before any option is read, so a failed login stops the command
		// before any path validation or import work.
		try {
	
			SCMClientHelper.authenticate(definition);
		} catch (Exception e) {
			
			serverlogger.debug("An exception occured while authenticating command definition.",e);
			// Only the localized message reaches the caller; the full exception and its cause are
			// kept only in the debug log.
			throw new CommandException(e.getLocalizedMessage());

		}
    	
		HashMap<String, Boolean> flags = populateImportMap();
		String user =  SCMClientHelper.getOptionValue("u", definition);
		// When -u is absent or given as an empty string, the import runs as the current session
		// user.
		if(user ==null || user.isEmpty()){
			user = SCMClientHelper.getSessionUser();
		}
		// Stays an empty string when -i is not given, so the delivery object always receives a
		// non-null value.
		String ignoreTargetCheckforGUID= "";
		if(((CommandOption) definition.getOptions().get("i")).isPresent()){
			ignoreTargetCheckforGUID = SCMClientHelper.getOptionValue("i", definition);
		}

    		// Each getter below can throw CommandException. A bad output directory, mapping file
    		// or resolution file therefore aborts the command before executeActions runs.
    		BACClientReceivedDelivery rd = new BACClientReceivedDelivery(new MethodServerAccess(user));
    		rd.setOutputDirectory(getOutputDirectory());
    		rd.setMappingFilePath(getMappingFilePath());
    		rd.setConflictResolutionFilePath(getConflictResolutionFilePath());
    		rd.setIgnoreTargetCheckforGUID(ignoreTargetCheckforGUID);
    		return rd.executeActions(getLocation(), getContainerPath(), flags);
    	}
    private String getOutputDirectory() throws CommandException {
    	String outputDir = null;
    	outputDir = SCMClientHelper.getOptionValue("o", definition);
    	// A null or empty -o value falls back to the JVM working directory; otherwise the path
    	// must name a directory.
    	if(outputDir != null && !outputDir.isEmpty()){
    		File dir = new File(outputDir);
        	if(!dir.isDirectory()){
        		throw new CommandException (WTMessage.getLocalizedMessage(SCMClientResource.class.getName(), "INVALID_OUTPUT_DIR_PATH", new Object[] {outputDir}));
        	}
        	else if(!dir.exists()){
        		throw new CommandException (WTMessage.getLocalizedMessage(SCMClientResource.class.getName(), "INVALID_OUTPUT_DIR_PATH", new Object[] {outputDir}));
        	}
    	} else {
    		outputDir = System.getProperty("user.dir");
    	}
    	return outputDir;
    }

	// Returns null when -m is absent. A given path must exist and must also pass validateXSL.
	private String getMappingFilePath() throws CommandException {
		String xslFilePath =null;
		xslFilePath = SCMClientHelper.getOptionValue("m", definition);
		if(xslFilePath != null){
			File xslFile = new File(xslFilePath);
			if(!xslFile.exists()){
				throw new CommandException (WTMessage.getLocalizedMessage(SCMClientResource.class.getName(), "INVALID_FILE_PATH", new Object[] {xslFilePath}));

			}
			validateXSL(xslFile);
		}
		return xslFilePath;
	}

	// Returns null when -c is absent. Only existence is checked here; the file's contents are not
	// examined.
	private String getConflictResolutionFilePath() throws CommandException {
		String conflictResolutionFilePath = null;
		conflictResolutionFilePath = SCMClientHelper.getOptionValue("c", definition);
		if(conflictResolutionFilePath != null){
			File resolutionFile = new File(conflictResolutionFilePath);
			if (!resolutionFile.exists()) {
				throw new CommandException (WTMessage.getLocalizedMessage(SCMClientResource.class.getName(), "INVALID_FILE_PATH", new Object[] {conflictResolutionFilePath}));
			}
		}
		return conflictResolutionFilePath;
	}
	private void validateXSL(File xslFile) throws CommandException {
		BufferedReader reader =null;
		String name = xslFile.getName();
		try {
			if(!name.endsWith(".xsl")){
				throw new CommandException (WTMessage.getLocalizedMessage(SCMClientResource.class.getName(), "INVALID_XSL_FILE", new Object[] {name}));
			}
			reader = new BufferedReader(new InputStreamReader(new FileInputStream(xslFile)));
			// Discards the first line.
			reader.readLine();
			// the stylesheet root element is expected on the second line
			String line2 = reader.readLine();
			reader.close();
			// A one-line file gives a null second line and is rejected just like a wrong second
			// line.
			if(line2 == null || !line2.contains("xsl:stylesheet")){
				throw new CommandException (WTMessage.getLocalizedMessage(SCMClientResource.class.getName(), "INVALID_XSL_FILE", new Object[] {name}));
			}
		} catch (FileNotFoundException e) {
			serverlogger.debug("An exception occured while validating xsl file.",e);
			throw new CommandException (WTMessage.getLocalizedMessage(SCMClientResource.class.getName(), "INVALID_FILE_PATH", new Object[] {name}));
		} catch (IOException e) {
			// An IOException during reading is only logged, so the method returns normally and the
			// caller goes on with the path.
			serverlogger.debug("There is an I/O exception occured while validating XSL file.",e);
		}
	}

    // Expects the list returned by execute. Each element becomes the argument of one
    // RD_IMPORT_SUCCESSFUL message, and a null or empty list prints nothing.
    @Override
    public void showOutput(Object object) {
		ArrayList returnObj = (ArrayList) object;
		if (returnObj != null && returnObj.size() > 0) {
			for (int i = 0; i < returnObj.size(); i++) {
			    this.logger.info(WTMessage.getLocalizedMessage(SCMClientResource.class.getName(), "RD_IMPORT_SUCCESSFUL", new Object[] { returnObj.get(i) }));
			}
		}
    }

    // Left empty; all preparation happens inside execute.
    @Override
    public void prepareCommand(Object object) throws Exception {
    }

    @Override
    public Logger getLogger() {
	return this.logger.getLogger();
    }

	// Builds the five flags passed to executeActions, each true only if its option is present. For
	// example, "-d -c res.xml" yields useDefaultResolution=true and useProvidedResolution=true,
	// with the rest false. needContextMapping is never set, so it is always false.
	private HashMap<String, Boolean> populateImportMap() {
	    boolean isDefaultReq = false;
	    boolean isSavedReq = false;
	    boolean isSaveReq = false;
	    boolean needContextMapping =false;
	    boolean useProvidedResolution = false;
		HashMap<String, Boolean> importFlags = new HashMap<String, Boolean>();

		if (((CommandOption) definition.getOptions().get("d")).isPresent()) {
		    isDefaultReq = true;
		}
		if (((CommandOption) definition.getOptions().get("r")).isPresent()) {
		    isSavedReq = true;
		}
		if (((CommandOption) definition.getOptions().get("s")).isPresent()) {
		    isSaveReq = true;
		}
		if (((CommandOption) definition.getOptions().get("s")).isPresent()) {
		    isSaveReq = true;
		}
		// -c sets a flag here and also supplies the path through getConflictResolutionFilePath.
		if (((CommandOption) definition.getOptions().get("c")).isPresent()) {
		    useProvidedResolution = true;
		}

		importFlags.put("useDefaultResolution", isDefaultReq);
		importFlags.put("useSavedResolution", isSavedReq);
		importFlags.put("useProvidedResolution",useProvidedResolution);
		importFlags.put("saveResolution", isSaveReq);
		importFlags.put("needContextMapping", needContextMapping);	
		
		return importFlags;
    }

	private String getLocation() {
		String[] argVals = ((CommandOption) definition.getOptions().get("f")).getArgValues();
		// Takes only the first value given for -f; since the annotation marks -f as required, at
		// least one value is expected.
		return argVals[0];
	}
	private String getContainerPath() throws CommandException {
		return CONTAINERPATH;
	}

}
