/*
 * Loads a named WVS configuration template from load-file parameters. loadTemplate reads the
 * template name, a delimited list of file names and two replace flags, and resolves and checks
 * every file against a directory fixed when the class loads. It then finds or creates the template
 * in the target container and adds the files through PVConfigHelper. Failures are logged and
 * reported as a false return instead of being thrown.
 */
package wt.viewmarkup;

import com.ptc.wvs.server.ui.PVConfigHelper;

import java.beans.PropertyVetoException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

import wt.inf.container.WTContainerRef;
import wt.load.LoadServerHelper;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.util.WTProperties;
import wt.util.WTPropertyVetoException;
import wt.wvs.WVSLogger;

public class LoadWVSConfigurationTemplate {

	private static final WVSLogger logger = WVSLogger.getLogger(LoadWVSConfigurationTemplate.class, "wt.wvs.creoview");

	private static final String WT_HOME;
	private static final String CONFIG_TEMPLATE_LOAD_FILES_DIRECTORY;
	private static final String FILE_DELIMITER;
	
	private static final String RESOURCE = "wt.viewmarkup.configurationTemplateLoadResource";

	
	static {
		// Any failure while reading the properties is printed and rethrown as
		// ExceptionInInitializerError, so the class cannot be initialized and loadTemplate cannot
		// run.
		try {
			WTProperties wtProperties = WTProperties.getLocalProperties();
			WT_HOME = wtProperties.getProperty("wt.home");
			// The directory must end with a separator because buildFilePaths appends names to it
			// directly: a configured value of /data/templates with the name a.xml gives
			// /data/templatesa.xml.
			final String defaultPath = WT_HOME + File.separator + "loadFiles" + File.separator + "wvs" + File.separator
					+ "configurationTemplates" + File.separator;
			CONFIG_TEMPLATE_LOAD_FILES_DIRECTORY = wtProperties
					.getProperty("wt.wvs.configurationTemplateLoadDirectory", defaultPath);
			// StringTokenizer treats each character of this value as a delimiter of its own, so a
			// value of ,; splits on either character.
			FILE_DELIMITER = wtProperties.getProperty("wt.wvs.configurationTemplateLoadFileDelimeter", ",");
		} catch (Throwable t) {
			t.printStackTrace(System.err);
			throw new ExceptionInInitializerError(t);
		}

	}

	/**
	 * Loads a WVS configuration template and adds the listed files to it.
	 * 
	 * @param params
	 *            A Hashtable containing mappings of parameterNames (as Strings) ->
	 *            parameterValue
	 * @param context
	 *            A Hashtable containing all the attributeNames (as Strings) ->
	 *            workContext attributeValue objects
	 * @param extras
	 *            unused
	 * @return Boolean "true" if everything went ok, "false" otherwise
	 **/
	public static boolean loadTemplate(Hashtable params, Hashtable context, Vector extras) {
		// Each flag is true only for a case-insensitive TRUE; a missing value or any other value
		// gives false.
		boolean isReplace = getReplaceValue(
				LoadServerHelper.getValue("WVSConfigurationTemplateReplace", params, context, 1));
		boolean isReplaceExistingFiles = getReplaceValue(
				LoadServerHelper.getValue("WVSConfigurationTemplateReplaceExistingFiles", params, context, 1));

		// Get the configuration template name parameter
		String configTemplateName = LoadServerHelper.getValue("WVSConfigurationTemplateName", params, context, 0);
		// Get the configuration template files parameter
		String configTemplateFileNames = LoadServerHelper.getValue("WVSConfigurationTemplateFiles", params, context, 0);
		try {
			// Files are checked before the container or template is looked up, so a missing file
			// ends the load before any template is found, created or changed.
			List<String> fullPathNames = buildFilePaths(configTemplateFileNames);
			WTContainerRef containerRef = LoadServerHelper.getTargetContainer(context);
			logger.debug("containerRef=" + containerRef);
			// With isReplace set, the content is cleared next, even for a template that was only
			// just created.
			WVSConfigurationTemplate configurationTemplate = getConfigurationTemplate(configTemplateName, containerRef,
					isReplace);
			// if replacing delete all the contents first
			if (isReplace) {
				PVConfigHelper.deleteContent(configurationTemplate);
			}
			for (String fullPathName : fullPathNames) {
				PVConfigHelper.addFile(configurationTemplate, fullPathName, isReplaceExistingFiles);
			}
			return true;

		} catch (WTException e) {
			logger.error(e.getLocalizedMessage());
		} catch (PropertyVetoException e) {
			logger.error(e.getLocalizedMessage());
		} catch (IOException e) {
			logger.error(e.getLocalizedMessage());
		}
		return false;
	}

	private static boolean getReplaceValue(String value) {
		boolean isReplace = false;
		if (value != null && value.equalsIgnoreCase("TRUE")) {
			isReplace = true;
		}
		return isReplace;
	}

	private static WVSConfigurationTemplate getConfigurationTemplate(String configTemplateName,
			WTContainerRef containerRef, boolean isReplace) throws WTException, WTPropertyVetoException {
		// search for an existing configuration template with the same name
		WVSConfigurationTemplate configTemplate = PVConfigHelper.getPVConfig(containerRef, configTemplateName);
		// Replacing a template that does not exist only logs this warning and then falls through
		// to creation.
		if (isReplace && configTemplate == null) {
			logger.warn("Cannot replace configuration template " + configTemplateName + " because it does not exist.  "
					+ "Creating a new configuration template in " + containerRef.getName());
		}
		if (configTemplate == null) {
			configTemplate = PVConfigHelper.createWVSConfigurationTemplate(containerRef, configTemplateName);
		}
		return configTemplate;
	}

	private static List<String> buildFilePaths(String configTemplateFileNames) throws WTException {
		List<String> fullPathNames = new ArrayList<String>();
		// Tokens are not trimmed and empty tokens are skipped: a.xml,,b.xml gives a.xml and b.xml,
		// while a.xml, b.xml gives a second name with a leading space.
		StringTokenizer tokens = new StringTokenizer(configTemplateFileNames, FILE_DELIMITER);
		String missingFiles = "";
		while (tokens.hasMoreTokens()) {
			String name = tokens.nextToken();
			String fullPathName = CONFIG_TEMPLATE_LOAD_FILES_DIRECTORY + name;
			byte b1[] = new byte[1];
			try (InputStream stream = new FileInputStream(fullPathName)) {
				// Reading one byte checks that the file opens and is not empty; read returns -1
				// for an empty file, so such a file is listed as missing, just like one that fails
				// to open.
				if (stream.read(b1, 0, 1) > 0) {
					// A repeated path is kept once and only draws a warning, so a.xml,b.xml,a.xml
					// yields two paths.
					if (fullPathNames.contains(fullPathName)) {
						Object[] msgArgs = new Object[] { fullPathName };
						WTMessage msg = new WTMessage(RESOURCE, "DUPLICATE_REFERENCES", msgArgs);
						logger.warn(msg.getLocalizedMessage());
					} else {
						fullPathNames.add(fullPathName);
					}
					continue;
				}
				missingFiles = buildMissingFilesList(missingFiles, name);
			} catch (SecurityException sec) {
				missingFiles = buildMissingFilesList(missingFiles, name);
			} catch (IOException e) {
				missingFiles = buildMissingFilesList(missingFiles, name);
			}
		}
		// Missing names are gathered over all tokens, so one exception reports every one of them
		// together with the directory searched.
		if (missingFiles.length() > 0) {
			Object[] msgArgs = new Object[] { CONFIG_TEMPLATE_LOAD_FILES_DIRECTORY, missingFiles };
			throw new WTException(RESOURCE, "MISSING_FILES", msgArgs);
		}
		return fullPathNames;
	}

	/**
	 * Adding x to an empty list gives x, and then adding y gives x, y.
	 */
	private static String buildMissingFilesList(String missingFiles, String name) {
		String result;
		if (missingFiles.length() == 0) {
			result = name;
		} else {
			result = missingFiles + ", " + name;
		}
		return result;
	}
}
