/*
 * Command-line tool that imports preference definitions and instances from an XML file, optionally
 * restricted to one level and optionally re-applied to other targets. main parses and checks the
 * arguments, confirms the caller can become site administrator, then calls Server.impPrefs by name
 * through LightweightServiceHelper, passing the validated level maps and flags. impPrefs runs
 * doActualImport once per apply-to target, and each run feeds the file to PreferenceImportHandler.
 * The outcome is either a log file or a conflict report in the working directory. State is held in
 * static fields shared across these steps, so the calls must run in order: readArguments (which
 * also calls _server_setDebug), then isValidData, then checkServerAdministrator, then impPrefs.
 */
package wt.preference;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactoryConfigurationError;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

import wt.access.NotAuthorizedException;
import wt.fc.ObjectIdentifier;
import wt.fc.PersistenceHelper;
import wt.inf.container.OrgContainer;
import wt.inf.container.WTContainerHelper;
import wt.inf.container.WTContainerRef;
import wt.ixb.conflictFramework.conflictResolution.IXBConflictElement;
import wt.ixb.publicforhandlers.LogHelper;
import wt.ixb.util.IXBConflictException;
import wt.log4j.LogR;
import wt.method.MethodContext;
import wt.method.RemoteAccess;
import wt.method.RemoteMethodServer;
import wt.preference.ixb.handlers.forclasses.PreferenceImportHandler;
import wt.services.LightweightServiceHelper;
import wt.session.SessionHelper;
import wt.util.WTContext;
import wt.util.WTException;

public class ImportPreferences {
    /**
     * Uses the binary name with '$' because LightweightServiceHelper is given the nested Server
     * class by name, and a nested class is loaded under that form.
     */
    private static final String SERVER_CLASSNAME = ImportPreferences.class.getName() + "$Server";

    public static ImportPreferences impPref = null;


    /**
     * Filled by checkServerAdministrator with the name returned when the session is switched to
     * administrator.
     */
    static String userName = null;
    private static Logger logger = LogR.getLogger("wt.preference");
    private static final String conflictFileNameStartsWith = "PreferenceImportConflicts";
    private static final String importFileNameStartsWith = "PreferenceImport";
    /**
     * Defaults to 1 (INFO) and is sent to _server_setDebug even when no -debug argument is given.
     */
    public static int DEBUG = 1;
    /**
     * Logger level saved by _server_setDebug before it changes it; impPrefs restores it in its
     * finally block, so a null here makes log4j fall back to the parent logger's level.
     */
    static Level actualLevel = null;
    /**
     * Absolute path of the import file set by -importFile; main stops with an error while it is
     * still null.
     */
    static String filePath = null;
    /**
     * Parsed -import<Level> argument keyed by level code (2 site, 4 org, 8 container, 16 user as
     * set in processArg); the isExist guard keeps it to at most one entry, and site stores a null
     * array.
     */
    private static HashMap<Integer, String[]> importLevelmap = new HashMap<>();
    /**
     * Same key scheme for -applyTo<Level>, guarded by isApplyTo so it holds at most one entry;
     * unlike the import map, its value may list several targets.
     */
    private static HashMap<Integer, String[]> applyToLevelmap = new HashMap<>();

    /**
     * Set once an -import<Level> argument is seen; a second one makes processArg exit, and main
     * requires it before any applyTo map is accepted.
     */
    private static boolean isExist = false;
    /**
     * Set by the first -applyTo<Level> argument on the client and by impPrefs when an applyTo map
     * arrives; doActualImport reads it to add the applyTo header, and impPrefs clears it in
     * finally.
     */
    private static boolean isApplyTo = false;
    /**
     * Recreated empty at the start of each doActualImport call; that method writes a log file only
     * if the buffer is non-empty after doImport, and never appends to it itself.
     */
    public static StringBuffer logBuffer = null;
    /**
     * Read only by doActualImport, which then adds a warning line to the success message; nothing
     * in this class sets it.
     */
    public static boolean isCommentsTrimmed = false;
    public static boolean overwriteValueConflicts = false;
    public static boolean skipUnresolvedConflicts = false;
    /**
     * Level code of the apply-to target currently being processed by impPrefs; reset to 0 in its
     * finally block.
     */
    public static int applyToLevel;
    /**
     * Label of the current apply-to target, "Site" or one path or user name, which doActualImport
     * puts in its log header; set to "Hidden" after impPrefs finishes.
     */
    public static String applyToLevelValue;


    //#region 1-main
    public static void main(String[] args) {
        // Every failure path ends the JVM with status 1, and success ends with status 0, so
        // scripts can test the exit code.
        try {
            impPref = new ImportPreferences();
            impPref.readArguments(args);
            if (filePath == null) {
                throw new WTException("Please specify -importFile argument \nPlease run with -usage option for a list of valid command line arguments.", null);
            }
            // Both maps start empty, so with no -import or -applyTo argument they reach impPrefs
            // empty and the whole file is imported.
            HashMap<Integer, String[]> impLevelMap = new HashMap<>();
            HashMap<Integer, String[]> applyToLevelMap = new HashMap<>();
            // With an apply-to target, only the applyTo map is resolved through isValidData; the
            // import map is passed as parsed.
            if (isApplyTo) {
                if (!isExist) {
                    throw new WTException("The applyTo<level> parameter can only be used if the call has an -importFrom<level>" + " parameter to import from");
                }
                impPref.isValidData(applyToLevelmap, applyToLevelMap);
                impLevelMap = importLevelmap;
            } else if (isExist) {
                impPref.isValidData(importLevelmap, impLevelMap);
            }
            // Runs after argument validation, so -user and -password set in processArg are already
            // on the RemoteMethodServer when the session changes.
            checkServerAdministrator();
            // The canonical current directory is sent to the server side as the place where the
            // timestamped log and conflict files are written.
            String outputDirectory = new File(".").getCanonicalPath();
            // The six Class entries must match the signature of Server.impPrefs exactly, in order,
            // or the method lookup by name fails; the booleans are boxed because the parameter
            // types are Boolean.
            Object result = LightweightServiceHelper.invoke("impPrefs", SERVER_CLASSNAME,
                    new Class[]{String.class, String.class, HashMap.class, Boolean.class, Boolean.class, HashMap.class},
                    new Object[]{filePath, outputDirectory, impLevelMap, Boolean.valueOf(overwriteValueConflicts), Boolean.valueOf(skipUnresolvedConflicts),
                            applyToLevelMap});
            // A null result is treated as failure with exit status 1; any other result, including
            // a conflict report, is printed and exits with 0.
            if (result == null) {
                System.out.println("No Object imported");
                System.exit(1);
            } else {
                System.out.println(result);
                System.exit(0);
            }
        } catch (WTException wte) {
            logger.error(wte.getLocalizedMessage());
            System.exit(1);
        } catch (IOException e) {
            e.printStackTrace();
            System.exit(1);
        }
    }
    //#endregion


    //#region 2-Read command line arguments
    private void readArguments(String[] args) throws WTException {
        // Each argument is split at its first '=' into name and value, and an argument without '='
        // maps to a null value. For example, "-importOrgLevel=/x=y" gives name "-importOrgLevel"
        // and value "/x=y".
        HashMap<String, String> argMap = new HashMap<>(args.length);
        for (int i = 0; i < args.length; i++) {
            int indexOfEquals = args[i].indexOf('=');
            // An argument that starts with '=' has an empty name and is rejected.
            if (indexOfEquals == 0) {
                throw new WTException(
                        "Argument \"" + args[i] + "\" is invalid.  Please run with -usage option for a list of valid command line arguments.");
            }
            if (indexOfEquals >= 0) {
                // Repeating a name keeps only the last value, because later puts replace earlier
                // ones in the map.
                argMap.put(args[i].substring(0, indexOfEquals), args[i].substring(indexOfEquals + 1));
            } else {
                argMap.put(args[i], null);
            }
        }
        if (argMap.size() == 0) {
            System.out.println("No input provided. \nPlease run with -usage option for a list of valid command line arguments.");
            System.exit(1);
        }
        // Arguments are processed in HashMap iteration order, not command-line order. So -usage,
        // -debug or a conflicting second level argument may be handled before or after the others.
        Iterator<String> it = argMap.keySet().iterator();
        while (it.hasNext()) {
            String arg = it.next();
            processArg(arg, argMap.get(arg));
        }
        // Runs after all arguments are handled so the final DEBUG value is sent; this is also what
        // sets actualLevel for the later restore in impPrefs.
        LightweightServiceHelper.invoke("_server_setDebug", SERVER_CLASSNAME, new Class[]{Integer.class}, new Object[]{new Integer(DEBUG)});
    }
    //#endregion


    //#region 3-Process a single argument

    private void processArg(String arg, String value) throws WTException {
        if (arg.equalsIgnoreCase("-usage")) {
            showUsage();
            System.exit(1);
        } else if (arg.equalsIgnoreCase("-user")) {
            RemoteMethodServer.getDefault().setUserName(value);
        } else if (arg.equalsIgnoreCase("-password")) {
            RemoteMethodServer.getDefault().setPassword(value);
        } else if (arg.equalsIgnoreCase("-debug")) {
            // A -debug without '=' passes null to parseInt, and a non-numeric value also makes
            // parseInt throw NumberFormatException; only 1 to 3 are accepted below.
            DEBUG = Integer.parseInt(value);
            switch (DEBUG) {
                case 1:
                    logger.setLevel(Level.INFO);
                    break;
                case 2:
                    logger.setLevel(Level.DEBUG);
                    break;
                case 3:
                    logger.setLevel(Level.TRACE);
                    break;
                default:
                    logger.error("Value of Argument " + arg + " is invalid. \nPlease run with -usage option for a list of valid command line arguments.");
                    System.exit(1);
                    break;
            }
        } else if (arg.equalsIgnoreCase("-importFile")) {
            filePath = value;
            // The raw value is replaced by the absolute path, or validateDataFilename throws when
            // the file is missing or unreadable.
            filePath = validateDataFilename(filePath);
        } else if (arg.equalsIgnoreCase("-importSiteLevel")) {
            // Each -import<Level> branch first rejects a second import level, because isExist is
            // already true after the first one.
            if (isExist) {
                logger.error("The Import Preferences tool supports partial imports for only one level at a time, please specify a single level to import");
                System.exit(1);
            }
            // The site level takes no qualifier, so any value is an error and a null array is
            // stored.
            if (value != null) {
                logger.error("Value of Argument " + arg + " is invalid. \nPlease run with -usage option for a list of valid command line arguments.");
                System.exit(1);
            }
            importLevelmap.put(Integer.valueOf(2), null);
            isExist = true;
        } else if (arg.equalsIgnoreCase("-importOrgLevel")) {
            if (isExist) {
                logger.error("The Import Preferences tool supports partial imports for only one level at a time, please specify a single level to import");
                System.exit(1);
            }
            if (value == null) {
                logger.error("Value of Argument " + arg + " is invalid. \nPlease run with -usage option for a list of valid command line arguments.");
                System.exit(1);
            } else {
                // Splits on the literal two-character sequence ",/", because each path itself
                // begins with '/'. For example, "/A,/B" gives ["/A", "B"], which is two entries
                // and is rejected here; isValidData later adds the missing leading slash.
                String splitValue[] = value.split(",/");
                if (splitValue.length > 1) {
                    logger.error("The Import Preferences tool supports partial imports for only one level at a time, please specify a single level to import");
                    System.exit(1);
                }
                // A single org path is stored under key 4.
                importLevelmap.put(Integer.valueOf(4), splitValue);
                isExist = true;
            }
        } else if (arg.equalsIgnoreCase("-importContainerLevel")) {
            if (isExist) {
                logger.error("The Import Preferences tool supports partial imports for only one level at a time, please specify a single level to import");
                System.exit(1);
            }
            if (value == null) {
                logger.error("Value of Argument " + arg + " is invalid. \nPlease run with -usage option for a list of valid command line arguments.");
                System.exit(1);
            } else {
                String splitValue[] = value.split(",/");
                if (splitValue.length > 1) {
                    logger.error("The Import Preferences tool supports partial imports for only one level at a time, please specify a single level to import");
                    System.exit(1);
                }
                importLevelmap.put(Integer.valueOf(8), splitValue);
                isExist = true;
            }
        } else if (arg.equalsIgnoreCase("-importUserLevel")) {
            if (isExist) {
                logger.error("The Import Preferences tool supports partial imports for only one level at a time, please specify a single level to import");
                System.exit(1);
            }
            if (value == null) {
                logger.error("Value of Argument " + arg + " is invalid. \nPlease run with -usage option for a list of valid command line arguments.");
                System.exit(1);
            } else {
                // User names have no leading slash, so they are split on a plain comma; "u1,u2"
                // gives two entries and exits.
                String splitValue[] = value.split(",");
                if (splitValue.length > 1) {
                    logger.error("The Import Preferences tool supports partial imports for only one level at a time, please specify a single level to import");
                    System.exit(1);
                }
                importLevelmap.put(Integer.valueOf(16), splitValue);
                isExist = true;
            }
        } else if (arg.equalsIgnoreCase("-overwriteValueConflicts")) {
            // Sent to impPrefs; doActualImport passes it to doImport.
            overwriteValueConflicts = true;
        } else if (arg.equalsIgnoreCase("-skipUnresolvedConflicts")) {
            skipUnresolvedConflicts = true;
        } else if (arg.equalsIgnoreCase("-applyToSiteLevel")) {
            // Only one -applyTo<Level> argument is allowed, but unlike the import levels its value
            // may list several targets.
            if (isApplyTo) {
                logger.error("Multiple applyTo<Level> parameters cannot be specified in a single import command.");
                System.exit(1);
            }
            if (value != null) {
                logger.error("Value of Argument " + arg + " is invalid. \nPlease run with -usage option for a list of valid command line arguments.");
                System.exit(1);
            }
            applyToLevelmap.put(Integer.valueOf(2), null);
            isApplyTo = true;
        } else if (arg.equalsIgnoreCase("-applyToOrgLevel")) {
            if (isApplyTo) {
                logger.error("Multiple applyTo<Level> parameters cannot be specified in a single import command.");
                System.exit(1);
            }
            if (value == null) {
                logger.error("Value of Argument " + arg + " is invalid. \nPlease run with -usage option for a list of valid command line arguments.");
                System.exit(1);
            } else {
                // Several org paths are kept here; impPrefs later runs one import per entry, so
                // "/A,/B" means two runs.
                String splitValue[] = value.split(",/");
                applyToLevelmap.put(Integer.valueOf(4), splitValue);
                isApplyTo = true;
            }
        } else if (arg.equalsIgnoreCase("-applyToContainerLevel")) {
            if (isApplyTo) {
                logger.error("Multiple applyTo<Level> parameters cannot be specified in a single import command.");
                System.exit(1);
            }
            if (value == null) {
                logger.error("Value of Argument " + arg + " is invalid. \nPlease run with -usage option for a list of valid command line arguments.");
                System.exit(1);
            } else {
                String splitValue[] = value.split(",/");
                applyToLevelmap.put(Integer.valueOf(8), splitValue);
                isApplyTo = true;
            }
        } else if (arg.equalsIgnoreCase("-applyToUserLevel")) {
            if (isApplyTo) {
                logger.error("Multiple applyTo<Level> parameters cannot be specified in a single import command.");
                System.exit(1);
            }
            if (value == null) {
                // This branch prints to standard output rather than the logger before exiting.
                System.out.println("Value of Argument " + arg + " is invalid. \nPlease run with -usage option for a list of valid command line arguments.");
                System.exit(1);
            } else {
                // Comma-separated user names become one apply-to run each.
                String splitValue[] = value.split(",");
                applyToLevelmap.put(Integer.valueOf(16), splitValue);
                isApplyTo = true;
            }
        } else {
            logger.error("Argument " + arg + " is invalid. \nPlease run with -usage option for a list of valid command line arguments.");
            System.exit(1);
        }
    }

    //#endregion


    //#region 4-Validate filepath
    private String validateDataFilename(String fname) throws WTException {

        // Reached only if -importFile is given without '=', because main checks a missing
        // -importFile separately after parsing.
        if (fname == null) {
            showUsage();
            throw new WTException("No import fila present", null);
        }
        File file = new File(fname);
        // canRead is false for a missing file as well as an unreadable one, and both fall through
        // to the same exception.
        if (file.canRead())
            return file.getAbsolutePath();
        throw new WTException(fname + " is not readable");
    }
    //#endregion


    //#region 5-Show usage
    private void showUsage() {
        System.out.println("All command line arguments are optional except -importfile");
        System.out.println("If import is not restricted for a particular level, then all system preference "
                + " definitions and instances for all levels will be imported");
        System.out.println("List of valid arguments:");
        System.out.println("-importfile=<filepath>           The XML file to import the preferences from.");
        System.out.println("                                 This is typically a file that has been created");
        System.out.println("                                 as a result of an export using the");
        System.out.println("                                 ExportPreferences tool");
        System.out.println("-user=<adminid>                  User id of the administrator user");
        System.out.println("-password=<adminpassword>        Password of the administrator user");
        System.out.println("-usage                           Show list of valid arguments and exit");
        System.out.println("-debug=<debugLevel>              Control the level of info/debug messages");
        System.out.println("                                 1 is the least, 3 is the most");

        System.out.println("-importSiteLevel                 Import all site level preference instances");
        System.out.println("-importOrgLevel=<FullPath>       Import preference instances for the specified");
        System.out.println("                                 organization only.The full path would be of");
        System.out.println("                                 the form '/wt.inf.container.OrgContainer=");
        System.out.println("                                 Demo Organization'");
        System.out.println("-importContainerLevel=<FullPath> Import preference instances for the specified");
        System.out.println("                                 organization only.The full path would be of ");
        System.out.println("                                 the form '/wt.inf.container.OrgContainer=Demo ");
        System.out.println("                                 Organization/wt.pdmlink.PDMLinkProduct");
        System.out.println("                                 =GOLF_CART");
        System.out.println("-importUserLevel=<username>      preference instances for the specified user");
        System.out.println("                                 only. Supply the username of the user whose ");
        System.out.println("                                 preferences are to be imported ");
        System.out.println("                                 E.g.: Administrator");
        System.out.println("-overwriteValueConflicts         All value mismatch conflicts are resolved by ");
        System.out.println("                                 overwriting existing values with the value ");
        System.out.println("                                 being imported. If this parameter is not ");
        System.out.println("                                 specified, all value mismatch conflicts are");
        System.out.println("                                 reported but not resolved");
        System.out.println("-skipUnresolvedConflicts         Any conflicts not resolved are skipped, the");
        System.out.println("                                 rest of the file is imported.");
        System.out.println("-applyToSiteLevel                Apply the imported preference instances to");
        System.out.println("                                 the site level, i.e. site level instances are");
        System.out.println("                                 a single -import<Level[<=qualifier>] parameter");
        System.out.println("-applyToOrgLevel=<FullPath>      Apply the imported preference instances to");
        System.out.println("                                 the specified org level. Can only be used in");
        System.out.println("                                 conjunction with a single");
        System.out.println("                                 -import<Level[<=qualifier>] parameter");
        System.out.println("-applyToContainerLevel=<fullPath>Apply the imported preference instances to");
        System.out.println("                                 the specified product/project/library level.");
        System.out.println("                                 Can only be used in conjunction with a single");
        System.out.println("                                 -import<Level[<=qualifier>] parameter");
        System.out.println("-applyToUserLevel=<username>    Apply the imported preference instances to");
        System.out.println("                                 the specified user level. Can only be used in");
        System.out.println("                                 conjunction with a single");
        System.out.println("                                 -import<Level[<=qualifier>] parameter");
    }

    //#endregion


    //#region 6-Check Server Administrator or not
    private static void checkServerAdministrator() throws WTException {
        try {
            // Switching the session to administrator is the check itself. A NotAuthorizedException
            // ends the tool, while other WTExceptions propagate to main.
            userName = SessionHelper.manager.setAdministrator().getName();
        } catch (NotAuthorizedException e) {
            logger.error(
                    "This tool can only be run by Site Administrator, Please re-login with an site administrator username and password");
            System.exit(1);
        }
    }

    //#endregion


    //#region 7-Get user object identifier
    private static ObjectIdentifier getUserObjectIdentifier(String usr) throws WTException {
        // The user-level branch of isValidData treats a null identifier as an unknown user name.
        return PersistenceHelper.getObjectIdentifier(PreferenceUtilityForExpImp.getUser(usr));
    }
    //#endregion


    //#region 8-Validate levels existence of site, org, product, lib & user
    private void isValidData(HashMap<Integer, String[]> hm_Level, HashMap<Integer, String[]> impLevelMap) throws WTException {

        // Reads only the first key; the single-entry rule from processArg makes that the only key.
        // An empty map is never passed, because main calls this only after isExist or isApplyTo is
        // set.
        Integer level = (Integer) hm_Level.keySet().iterator().next();
        if (level.intValue() == 2) {
            impLevelMap.put(level, null);

        } else if (level.intValue() == 4) {
            // The array is modified in place, so the leading slash added below also shows up in
            // the source map.
            String[] splitValue = hm_Level.get(Integer.valueOf(4));
            WTContainerRef ref = null;
            for (int index = 0; index < splitValue.length; index++) {
                // Paths are made absolute, so the "B" left by splitting "/A,/B" becomes "/B".
                if (!splitValue[index].startsWith("/")) {
                    splitValue[index] = "/" + splitValue[index];
                }
                try {
                    // Any failure, including a lookup error or a container that is not an
                    // OrgContainer, is turned into the same "does not exist" message and an exit.
                    ref = WTContainerHelper.service.getByPath(splitValue[index]);
                    if (!(ref.getContainer() instanceof OrgContainer))
                        throw new Exception();
                } catch (Exception e) {
                    logger.error("The " + splitValue[index] + " Organization does not exist in the system, please specify a valid level");
                    System.exit(1);
                }
                // After System.exit a null ref is never dereferenced here; a resolved container
                // without an identifier is also treated as missing.
                ObjectIdentifier objId = PersistenceHelper.getObjectIdentifier(ref.getReferencedContainer());
                if (objId == null) {
                    logger.error("The " + splitValue[index] + " Organization does not exist in the system, please specify a valid level");
                    System.exit(1);
                }
            }
            // Duplicate paths would cause repeated import runs in impPrefs, so they are collapsed;
            // order may change.
            splitValue = removeDuplicateFromArray(splitValue);
            impLevelMap.put(level, splitValue);
        } else if (level.intValue() == 8) {
            String[] splitValue = hm_Level.get(Integer.valueOf(8));
            WTContainerRef ref = null;
            for (int index = 0; index < splitValue.length; index++) {
                if (!splitValue[index].startsWith("/")) {
                    splitValue[index] = "/" + splitValue[index];
                }
                try {
                    ref = WTContainerHelper.service.getByPath(splitValue[index]);
                    // This is the reverse of the org branch: any container that resolves but is an
                    // organization is rejected at the container level.
                    if (ref.getContainer() instanceof OrgContainer)
                        throw new Exception();
                } catch (Exception e) {
                    logger.error("The " + splitValue[index] + " container does not exist in the system, please specify a valid level");
                    System.exit(1);
                }
                ObjectIdentifier objId = PersistenceHelper.getObjectIdentifier(ref.getReferencedContainer());
                if (objId == null) {
                    logger.error("The " + splitValue[index] + " container does not exist in the system, please specify a valid level");
                    System.exit(1);
                }
            }
            splitValue = removeDuplicateFromArray(splitValue);
            impLevelMap.put(level, splitValue);
        } else if (level.intValue() == 16) {
            String[] splitValue = hm_Level.get(Integer.valueOf(16));
            ObjectIdentifier objId = null;
            for (int index = 0; index < splitValue.length; index++) {
                // Each user name is resolved to a persisted user; an unknown one ends the tool.
                objId = getUserObjectIdentifier(splitValue[index]);
                if (objId == null) {
                    logger.error("The user '" + splitValue[index] + "' does not exist in the system, please specify a valid level");
                    System.exit(1);
                }
            }
            splitValue = removeDuplicateFromArray(splitValue);
            impLevelMap.put(level, splitValue);
        }
    }
    //#endregion


    //#region 9-doActualImport:Import with impLevelMap/applyToLevelMap
    private static String doActualImport(String importFile, HashMap<Integer, String[]> impLevelMap, HashMap<Integer, String[]> applyToLevelMap,
                                         String logFile, String confFileName) throws IOException, TransformerException,
            TransformerFactoryConfigurationError, WTException {
        // Called once per apply-to target by impPrefs, always with the same import file and import
        // map; the static apply-to fields say which target this run is for.
        PreferenceImportHandler piHandler = new PreferenceImportHandler();
        logBuffer = new StringBuffer();
        StringBuffer successImportBuffer = new StringBuffer();
        try {
            // The import is limited by impLevelMap and uses the static overwrite flag copied in by
            // impPrefs.
            piHandler.doImport(importFile, impLevelMap, overwriteValueConflicts);

            if (logBuffer.length() > 0) {
                // The header naming the current target is added only when an import level was
                // given and an explicit applyTo is active.
                if (!impLevelMap.isEmpty() && isApplyTo) {
                    successImportBuffer.append("Doing applyTo for " + applyToLevelValue + "\n");
                    successImportBuffer.append("###########################################################\n");
                }
                successImportBuffer.append(logBuffer);
                // Log and conflict file names are fixed per impPrefs call, so several apply-to
                // runs in one call pass the same logFile.
                String fileName = PreferenceUtilityForExpImp.writeToFile(successImportBuffer, logFile, true);
                String ret = "All objects were imported successfully - logged in file " + fileName;
                if (isCommentsTrimmed) {
                    ret = ret + "\nWarnings generated, please check log file.";
                }
                return ret;
            }
            // An empty logBuffer after a successful doImport counts as nothing imported, and no
            // file is written.
            return "No object imported";

        } catch (IXBConflictException e) {
            logger.error("error in import preferences. \n ");
            // Conflicts are turned into a text report and a normal return value instead of an
            // exception, so main still exits with 0.
            IXBConflictElement conflictElement[] = (IXBConflictElement[]) e.getConflictElements();
            HashMap<String, ArrayList<String>> hm = new HashMap<>();
            String message = null;
            StringBuffer conflictBuffer = new StringBuffer();
            for (int i = 0; i < conflictElement.length; i++) {
                message = conflictElement[i].getMessage().toString();
                // A message containing the marker "PrefEmpImp" is split into pieces and grouped by
                // its first two params. For example, "H PrefEmpImp attribute a PrefEmpImp v" gives
                // ["H ", " attribute a ", " v"].
                String messageArray[] = message.split("PrefEmpImp");
                String params[] = (String[]) conflictElement[i].getParams();
                if (messageArray.length > 1) {
                    int j = 0;
                    ArrayList<String> attrName = new ArrayList<>();
                    System.out.println(params[0] + "_" + params[1]);
                    // When the key already has an entry, piece 0 (the heading) is skipped so each
                    // group keeps a single heading at index 0.
                    if (hm.get(params[0] + "_" + params[1]) != null) {
                        attrName = hm.get(params[0] + "_" + params[1]);
                        j = 1;
                    }
                    for (; j < messageArray.length; j++) {
                        attrName.add(messageArray[j]);
                    }
                    hm.put(params[0] + "_" + params[1], attrName);
                } else {
                    // Messages without the marker are written as-is, one per line, ahead of the
                    // grouped ones.
                    message = messageArray[0];
                    conflictBuffer.append(message + "\n");
                }
                logger.debug(Integer.valueOf(hm.size()));
            }
            // Groups come out in HashMap order, each as one line made of its formatted pieces
            // joined without separators.
            for (String key : hm.keySet()) {
                ArrayList<String> reqAl = hm.get(key);
                ArrayList<String> s = formatMessageList(reqAl);
                for (int j = 0; j < s.size(); j++) {
                    conflictBuffer.append(s.get(j));
                }
                conflictBuffer.append("\n");
            }
            // Every conflict message read above is written to the conflict file, and the return
            // value names that file.
            String fileName = PreferenceUtilityForExpImp.writeToFile(conflictBuffer, confFileName, true);
            return "Conflicts found while importing preferences - logged in file " + fileName;
        } catch (WTException wte) {
            throw wte;
        }
    }
    //#endregion


    //#region 10-formatMessageList
    private static ArrayList<String> formatMessageList(ArrayList<String> srcList) {
        ArrayList<String> destList = new ArrayList<>();
        ArrayList<String> attrList = new ArrayList<>();
        ArrayList<String> values = new ArrayList<>();
        for (int i = 1; i < srcList.size(); i++) {
            if (srcList.get(i).trim().startsWith("attribute")) {
                attrList.add(srcList.get(i));
            } else {
                values.add("\t" + (String) srcList.get(i));
            }
        }
        destList.add(srcList.get(0));
        if (attrList.size() > 0) {
            for (int i = 0; i < attrList.size(); i++) {
                destList.add(attrList.get(i));
            }
        }
        if (values.size() > 0) {
            for (int i = 0; i < values.size(); i++) {
                destList.add(values.get(i));
            }
        }
        return destList;
    }
    //#endregion


    //#region 11-removeDuplicateFromArray
    private static String[] removeDuplicateFromArray(String arr[]) {
        // Arrays of zero or one element are returned unchanged. Larger ones go through a HashSet,
        // so duplicates are dropped and the original order is not kept.
        if (arr.length > 1) {
            Set<String> set = new HashSet<>(Arrays.asList(arr));
            String[] splitValue = (String[]) set.toArray(new String[set.size()]);
            return splitValue;
        }
        return arr;
    }
    //#endregion


    //#region 12-Server Class
    public static class Server implements RemoteAccess {
        //#region 1-impPrefs(...)
        public static Object impPrefs(String importFile, String outputDir, HashMap<Integer, String[]> impLevelMap, Boolean overwriteValueConflicts,
                                      Boolean skipUnresolvedConflicts, HashMap<Integer, String[]> applyToLevelmap)
                throws WTException, IOException, TransformerException, TransformerFactoryConfigurationError {

            // The flags arrive as arguments and are copied into the statics that doActualImport
            // reads.
            ImportPreferences.skipUnresolvedConflicts = skipUnresolvedConflicts.booleanValue();
            ImportPreferences.overwriteValueConflicts = overwriteValueConflicts.booleanValue();

            // Both file names use the same Date, so a log file and its conflict file share one
            // yyyyMMdd_HHmm suffix in the context time zone. Two runs in the same minute produce
            // the same names.
            DateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_HHmm");
            Date date = new Date();
            dateFormat.setTimeZone(WTContext.getContext().getTimeZone());
            String logFile = outputDir + File.separator + importFileNameStartsWith + "_" + dateFormat.format(date) + ".txt";
            String confFileName = outputDir + File.separator + conflictFileNameStartsWith + "_" + dateFormat.format(date) + ".txt";
            try {
                // The parameter applyToLevelmap shadows the static field of the same name, so the
                // reassignment below changes only the local reference.
                if (impLevelMap != null && !impLevelMap.isEmpty()) {
                    if (applyToLevelmap != null && !applyToLevelmap.isEmpty()) {
                        isApplyTo = true;
                    } else {
                        // Without an explicit target, the import level itself is the target, so an
                        // org import of "/A" runs once with label "/A".
                        applyToLevelmap = impLevelMap;
                    }
                    Iterator<Integer> it = applyToLevelmap.keySet().iterator();
                    String result = "";
                    while (it.hasNext()) {
                        applyToLevel = it.next();
                        String[] applyToArr = applyToLevelmap.get(Integer.valueOf(applyToLevel));
                        // A null array means the site level, which gives a single run labelled
                        // "Site".
                        if (applyToArr == null) {
                            applyToLevelValue = "Site";
                            result = result + "\n" + applyToLevelValue + ":"
                                    + ImportPreferences.doActualImport(importFile, impLevelMap, applyToLevelmap, logFile, confFileName);
                        } else {
                            // Each target gives its own labelled run appended to result. For
                            // example, {4: ["/A", "/B"]} yields "\n/A:<outcome>\n/B:<outcome>".
                            for (String str : applyToArr) {
                                applyToLevelValue = str;
                                result = result + "\n" + applyToLevelValue + ':'
                                        + ImportPreferences.doActualImport(importFile, impLevelMap, applyToLevelmap, logFile, confFileName);
                            }
                        }
                    }
                    // result stays empty only when the target array has no entries.
                    if (result.length() == 0) {
                        result = "No Objects Imported";
                    }
                    return result;
                }
                // With no import level, one unrestricted import runs, and the apply-to map, empty
                // or not, has no loop.
                return ImportPreferences.doActualImport(importFile, impLevelMap, applyToLevelmap, logFile, confFileName);
            } catch (LogHelper.IxbException e) {

                throw e;
            } finally {
                // The four MethodContext entries are removed whatever the outcome, so none of them
                // outlives this call.
                MethodContext context = MethodContext.getContext();
                if (context != null) {
                    context.remove("BeginMVPreferenceInstance");
                    context.remove("MvPreferenceInstanceMap");
                    context.remove("ExistingMvPreferenceInstanceSet");
                    context.remove("EndMVPreferenceInstance");
                }
                // The apply-to statics are reset so a later call in the same JVM does not see this
                // call's target.
                applyToLevel = 0;
                applyToLevelValue = "Hidden";
                isApplyTo = false;
                logger.setLevel(actualLevel);
            }
        }
        //#endregion


        //#region 2-_server_setDebug(Integer debugLevel)
        public static void _server_setDebug(Integer debugLevel) {
            // The current level is saved before it is changed so impPrefs can restore it.
            actualLevel = logger.getLevel();
            switch (debugLevel.intValue()) {
                case 1:
                    logger.setLevel(Level.INFO);
                    break;
                case 2:
                    logger.setLevel(Level.DEBUG);
                    break;
                case 3:
                    logger.setLevel(Level.TRACE);
                    break;
                default:
                    logger.error(debugLevel + " is invalid. \nPlease run with -usage option for a list of valid command line arguments.");
                    // An invalid level ends the process that is running this method, just as in
                    // processArg.
                    System.exit(1);
                    break;
            }
        }
        //#endregion
    }
    //#endregion
}
