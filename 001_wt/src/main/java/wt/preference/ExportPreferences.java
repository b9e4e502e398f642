/*
 * Runs as an administrator-only command-line tool with three modes, chosen by flags that
 * readArguments and processArg store in static fields. With -listClients it prints every
 * preference client and exits. With -printEffectiveValues it writes a CSV of resolved values for
 * one level and one client. Otherwise it gathers categories, clients, definitions with their links
 * and instances into one ordered list, and Server.expPrefs writes that list to an XML file in the
 * working directory. readArguments must run first, and checkServerAdministrator must run before
 * the export, because Server.expPrefs reads the static userName that it sets.
 */
package wt.preference;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.w3c.dom.Document;

import wt.access.NotAuthorizedException;
import wt.fc.ObjectIdentifier;
import wt.fc.PersistenceHelper;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.inf.container.OrgContainer;
import wt.inf.container.WTContainer;
import wt.inf.container.WTContainerHelper;
import wt.inf.container.WTContainerRef;
import wt.inf.library.WTLibrary;
import wt.ixb.impl.doc.IxbDomDocument;
import wt.log4j.LogR;
import wt.method.RemoteAccess;
import wt.org.WTPrincipal;
import wt.org.WTUser;
import wt.pdmlink.PDMLinkProduct;
import wt.preference.ixb.handlers.forclasses.PreferenceExportHandler;
import wt.projmgmt.admin.Project2;
import wt.services.LightweightServiceHelper;
import wt.session.SessionHelper;
import wt.util.WTContext;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.util.WTPropertyVetoException;

/**
 * All state is held in static fields. The single instance created in main is used only to call the
 * instance methods readArguments, processArg, showUsage and removeDuplicateFromArray.
 */
public class ExportPreferences {

	/**
	 * Binary name of the nested Server class, in the "Outer$Server" form.
	 * LightweightServiceHelper.invoke uses it to locate expPrefs and _server_setDebug by class and
	 * method name.
	 */
	private static final String SERVER_CLASSNAME = ExportPreferences.class.getName()+"$Server";
	/**
	 * Assigned in main and read nowhere else in this class.
	 */
	public static ExportPreferences expPref = null;
	/**
	 * Prefix of the XML export file name. Server.expPrefs appends an underscore, a yyyyMMdd_HHmm
	 * timestamp and ".xml".
	 */
	public static final String fileNameStartsWith = "PreferenceExport";
	/**
	 * Holds 1, 2 or 3 from -debug, meaning INFO, DEBUG or TRACE. readArguments passes it to
	 * _server_setDebug once all arguments have been processed.
	 */
	public static int DEBUG = 1;
	private static Logger logger = LogR.getLogger("wt.preference");
	/**
	 * Full path of the XML file, built and returned by Server.expPrefs.
	 */
	static String fileName;
	static int visibilityLevel = 0;
	// Level keys: 2 = site, 4 = organization, 8 = container, 16 = user
	static HashMap<Integer, String[]> visibilityLevelmap = new HashMap<Integer, String[]>();

	/**
	 * Passed unchanged to PreferenceExportHandler together with the file name and user name.
	 */
	private static String utilityVersion = "X20 build13";
	/**
	 * Administrator name recorded by checkServerAdministrator and handed to
	 * PreferenceExportHandler by Server.expPrefs.
	 */
	static String userName = null;
	/**
	 * Logger level captured by _server_setDebug before it changes the level. The finally block of
	 * Server.expPrefs restores it.
	 */
	static Level actualLevel;
	/**
	 * Set by -printEffectiveValues. It selects the CSV mode in main in place of the XML export.
	 */
	private static boolean isPrintEffectiveValues = false;
	/**
	 * Set by -listClients. main checks it before every other flag, so the listing wins over any
	 * other option.
	 */
	private static boolean listClientNames = false;
	/**
	 * Set by -onlyInstances. getDataForExport then skips the category, client and definition
	 * sections.
	 */
	private static boolean onlyInstances = false;
	/**
	 * Set by -excludeHiddenInstances. getDataForExport then drops instances whose definition
	 * visibility is 1.
	 */
	private static boolean excludeHiddenInstances = false;
	/**
	 * Prefix of the CSV file written in the effective-values mode.
	 */
	public static final String effectiveValuesfileNameStartsWith = "PrefEffectiveValues";
	/**
	 * Internal client name from -client. In export mode null means instances of all clients; in
	 * effective-values mode a default name is filled in.
	 */
	private static String clientName = null;
	/**
	 * Splits -UserLevel ids and, joined with "/", the org and container path lists. It also
	 * separates the fields of each CSV row.
	 */
	private static final String commaSeperator = ",";

	/**
	 * Entry point. It parses the arguments, then runs one of the three modes and ends with
	 * System.exit(0) on every path, including the logged WTException and IOException cases.
	 */
	public static void main ( String[] args ) {
		String effectiveValuesFileName = null;
		// Baseline level, which a -debug argument processed in readArguments may raise to DEBUG or
		// TRACE.
		logger.setLevel(Level.INFO);
		try {
			expPref = new ExportPreferences();
			expPref.readArguments(args);
			// The listing needs no level arguments. It exits before any other mode is considered.
			if( listClientNames ) {// Listing all client Names and exiting
				checkServerAdministrator();
				//Lists all the client names available in the system and then exit
				@SuppressWarnings("unchecked")
				ArrayList<PreferenceClient> clients = PreferenceUtilityForExpImp.getPreferenceClientsOrderByParent();
				Iterator<PreferenceClient> iteratorClients = clients.iterator();
				// Maps each display name to every internal client name that shares it, so that
				// duplicate display names print on consecutive lines.
				HashMap<String, ArrayList<String>> clientNamesByDisplay = null;
				clientNamesByDisplay = new HashMap<String, ArrayList<String>>();
				
				
				System.out.println("Following is the list of all the prefernece clients:");
				System.out.println("     Display Name                     Internal Name");
				System.out.println("=========================  =========================");
				// Length of the longest display name, used to pad the internal-name column into
				// alignment.
				int maxLen = 0;
				ArrayList<String> displayNames = new ArrayList<String>();
				while( iteratorClients.hasNext() ) {
					PreferenceClient client = iteratorClients.next();
					String displayName = client.getDisplayName();
					logger.trace(displayName);
					// A display name of the form "bundle:key" with a non-empty bundle part is
					// resolved through WTMessage. Any other display name, including one that
					// starts with ":", is printed as stored.
					String[] resources = displayName.split(":");
					String dispClientName = null;
					ArrayList<String> clientNamesInternal = new ArrayList<String>();
					if( resources.length > 1 && resources[0].trim().length() > 0 ) { //Display name of the Preference Client is localizable
						WTMessage message = new WTMessage(resources[0], resources[1], null);
						dispClientName = message.getLocalizedMessage().trim();

						// A display name seen before reuses its list and is not added to
						// displayNames again. displayNames therefore holds each display name once
						// and keeps the sorted output free of repeats.
						if( clientNamesByDisplay.get(dispClientName) != null ) {
							clientNamesInternal = clientNamesByDisplay.get(dispClientName);
						} else { // Adding only if it is a new Display Name
							displayNames.add(dispClientName);
						}
						clientNamesInternal.add(client.getName().trim());
						clientNamesByDisplay.put(dispClientName, clientNamesInternal);

					} else {
						dispClientName = client.getDisplayName().trim();
						if( clientNamesByDisplay.get(dispClientName) != null ) {
							clientNamesInternal = clientNamesByDisplay.get(dispClientName);
						} else { //Adding only if it is a new Display Name
							displayNames.add(dispClientName);
						}

						clientNamesInternal.add(client.getName().trim());
						clientNamesByDisplay.put(dispClientName, clientNamesInternal);
					}
					if( maxLen < dispClientName.length() ) {
						maxLen = dispClientName.length();
					}
				}
				// Only the display names are sorted. Internal names under one display name keep
				// the order in which the clients were returned.
				Collections.sort(displayNames);

				for( int inc = 0; inc < displayNames.size(); inc++ ) {
					String dispName = displayNames.get(inc);
					ArrayList<String> clientNamesInt = clientNamesByDisplay.get(dispName);
					// Pads each name up to the longest name plus two spaces. For example, with
					// maxLen 20 a 8-character name gets 14 spaces, so every internal name starts
					// at column 22.
					int spCount = maxLen - dispName.length() + 2;
					StringBuffer sp = new StringBuffer("");
					for( int innerinc = 0; innerinc < spCount; innerinc++ ) {
						sp.append(" ");
					}
					for( int cnt = 0; cnt < clientNamesInt.size(); cnt++ ) {
						String intClientName = clientNamesInt.get(cnt);
						System.out.println(dispName + sp.toString() + intClientName);
					}

				}
				System.exit(0);
			}
			if( isPrintEffectiveValues ) {
				// The CSV mode accepts exactly one level argument. Zero or more than one only logs
				// an error, and execution reaches the System.exit(0) at the end of main.
				if( visibilityLevelmap.size() > 1 ) {
					logger.error("The -printEffectiveValues parameter can only be used with a single level parameter specified");
				} else if( visibilityLevelmap.size() == 0 ) {
					logger.error("The -printEffectiveValues parameter can only be used with a single level parameter specified");
				} else {
					// Without -client the values are printed for the fixed default client name.
					if( clientName == null ) {
						clientName = "WINDCHILL";
					}
					// The named client must exist before anything is computed; otherwise the tool
					// exits.
					if( PreferenceHelper.service.getPreferenceClient(clientName) == null ) {
						logger.error("Please specify a valid client name. Only one client can be specified at a time");
						System.exit(0);
					}
					//Genrate an output file with name like PrefEffectiveValues_ --> and print the effective values for the client specified
					//If no client specified, then the windchill client shall be considered.
					String clientNameTemp = null;
					// visibility becomes the single level given. clientNameTemp holds the org
					// path, container path or user id named with it, and is used only in the
					// heading and log text.
					int visibility = 0;
					if( visibilityLevelmap.containsKey(StandardPreferenceService2.SITE) ) {
						visibility = StandardPreferenceService2.SITE;
						clientNameTemp = "";
					} else if( visibilityLevelmap.containsKey(StandardPreferenceService2.ORGANIZATION) ) {
						visibility = StandardPreferenceService2.ORGANIZATION;
						String[] clientNames = visibilityLevelmap.get(StandardPreferenceService2.ORGANIZATION);
						if( clientNames != null ) {
							// A level argument carrying several comma-separated names is rejected,
							// because the values are computed for one context only.
							if( clientNames.length > 1 ) { //Print a exception message
								logger.error("The -printEffectiveValues parameter can only be used with a single level parameter specified");
								System.exit(0);
							} else {
								clientNameTemp = clientNames[0];
							}

						}
					} else if( visibilityLevelmap.containsKey(StandardPreferenceService2.CONTAINER) ) {
						visibility = StandardPreferenceService2.CONTAINER;
						String[] clientNames = visibilityLevelmap.get(StandardPreferenceService2.CONTAINER);
						if( clientNames != null ) {
							if( clientNames.length > 1 ) { //Print a exception message
								logger.error("The -printEffectiveValues parameter can only be used with a single level parameter specified");
								System.exit(0);
							} else {
								clientNameTemp = clientNames[0];
							}

						}
					} else if( visibilityLevelmap.containsKey(StandardPreferenceService2.USER) ) {
						visibility = StandardPreferenceService2.USER;
						String[] clientNames = visibilityLevelmap.get(StandardPreferenceService2.USER);
						if( clientNames != null ) {
							if( clientNames.length > 1 ) { //Print a exception message
								logger.error("The -printEffectiveValues parameter can only be used with a single level parameter specified");
								System.exit(0);
							} else {
								clientNameTemp = clientNames[0];
							}

						}
					}
					// Minute-resolution timestamp used for the CSV file name. The time itself is
					// also logged at start and end of the run.
					SimpleDateFormat dateformatterForFile = new SimpleDateFormat("yyyyMMdd_HHmm");
					Date dt = new Date();
					// The CSV is written to the canonical path of the current working directory.
					final File dir = new File(".");
					String requestDir = dir.getCanonicalPath();

					logger.trace("Getting Effective Values for Preferences starts at  : " + dateformatterForFile.format(dt));

					effectiveValuesFileName = requestDir + File.separator + ExportPreferences.effectiveValuesfileNameStartsWith + "_" + dateformatterForFile.format(dt) + ".csv";
					SimpleDateFormat dateformatterForHeading = new SimpleDateFormat("dd MMM yyyy HH:mm:ss");
					StringBuffer bfr = new StringBuffer();
					checkServerAdministrator();
					
					// The heading line names the level, the context and the client. A column-title
					// row and a separator row follow, then one row per preference from
					// printEffectiveValuesForPreferences.
					bfr.append("Effective values for the " + PreferenceUtilityForExpImp.getPreferenceDefinitionVisibility(visibility) + clientNameTemp + "  for client = " + clientName + " exported on " + dateformatterForHeading.format(dt) + "\n");
					bfr.append("Preference Name , Effective Value, MultiValued\n");
					bfr.append("================================================================== , ==========================================================, ================\n");
					bfr.append(printEffectiveValuesForPreferences(visibility, clientName));
					PreferenceUtilityForExpImp.writeToFile(bfr, effectiveValuesFileName, true);


					logger.trace("Getting Effective Values for Preferences ends at  : " + dateformatterForFile.format(dt));
					logger.info("Effective values for the " + PreferenceUtilityForExpImp.getPreferenceDefinitionVisibility(visibility).toLowerCase() + " " + clientNameTemp + "  for client = " + clientName + " in file " + effectiveValuesFileName);

				}
			} else {
				//Master condition for print effective values is over
				// Export shall be carried out
				checkServerAdministrator();
				
				// Object id of the client named by -client. It stays null when no client was
				// given, and getPreferenceInstances is then called with a null client id.
				Long clientTypeId = null;
				if( clientName != null ) {

					PreferenceClient client = PreferenceHelper.service.getPreferenceClient(clientName);
					if( client == null ) {
						logger.error("Please specify a valid client name. Only one client can be specified at a time");
						System.exit(0);
					}
					clientTypeId = PersistenceHelper.getObjectIdentifier(client).getId();

				}

				// Every named org, container and user is resolved before anything is exported. The
				// loop goes on after a failure so that all bad names are logged, then the tool
				// exits without exporting.
				boolean allResolved = true;
				Iterator<Integer> iteratorVisibilities = visibilityLevelmap.keySet().iterator();
				HashMap<Integer, Long[]> inputMap = new HashMap<Integer, Long[]>();
				while( iteratorVisibilities.hasNext() ) {
					// HashMap key order is unspecified here. It affects only the order of error
					// messages, because getDataForExport reorders the levels itself.
					int inc = iteratorVisibilities.next();
					// A null value for a level means all contexts at that level.
					if( inc == StandardPreferenceService2.SITE ) {
						//Value = All objects possible
						inputMap.put(inc, null);
					} else if( inc == StandardPreferenceService2.ORGANIZATION ) {
						//Get the Organization container Id and put it into array.
						//If not specified then put it to null
						//If it does not exist - quit the program after all levels are checked
						String[] clientNames = visibilityLevelmap.get(StandardPreferenceService2.ORGANIZATION);
						if( clientNames == null ) {
							inputMap.put(inc, null);

						} else {
							Long[] clientTypeIds = new Long[clientNames.length];
							WTContainerRef containerRef = null;
							for( int index = 0; index < clientNames.length; index++ ) {
								// Restores the leading "/" that processArg's split on ",/" strips
								// from every path after the first. For example, "/A,/B" becomes
								// "/A" and "B", and "B" is turned back into "/B".
								if( !clientNames[index].startsWith("/") ) {
									clientNames[index] = "/" + clientNames[index];
								}
								try {
									containerRef = WTContainerHelper.service.getByPath(clientNames[index]);
									// A path that resolves to something other than an organization
									// container is treated like a missing one, by throwing into
									// the catch below.
									if( !(OrgContainer.class).isAssignableFrom(containerRef.getReferencedClass()) ) {
										throw new WTException();
									}
								} catch( WTException e ) {
									logger.error("\"" + clientNames[index] + "\" Organization does not exist");
									allResolved = false;
									// Leaves a null slot in clientTypeIds; this is harmless only
									// because allResolved is now false and the export never runs.
									continue;
								}
								// The slot for this index is filled only when the container's
								// object id can be read. A failure clears allResolved.
								ObjectIdentifier identifier = PersistenceHelper.getObjectIdentifier(containerRef.getReferencedContainer());
								if( identifier == null ) {
									logger.error("\"" + clientNames[index] + "\" Organization does not exist");
									allResolved = false;
								} else {
									clientTypeIds[index] = identifier.getId();
								}

							}
							inputMap.put(inc, clientTypeIds);
						}
					} else if( inc == StandardPreferenceService2.CONTAINER ) {
						//Value = All project, products and libraries
						String[] clientNames = visibilityLevelmap.get(StandardPreferenceService2.CONTAINER);
						if( clientNames == null ) {
							inputMap.put(inc, null);
						} else {
							Long[] clientTypeIds = new Long[clientNames.length];
							WTContainerRef containerRef = null;
							for( int index = 0; index < clientNames.length; index++ ) {
								if( !clientNames[index].startsWith("/") ) {
									clientNames[index] = "/" + clientNames[index];
								}
								try {
									containerRef = WTContainerHelper.service.getByPath(clientNames[index]);
									// Only products, projects and libraries are accepted at
									// container level; any other container type is reported as
									// missing.
									if( (!(PDMLinkProduct.class).isAssignableFrom(containerRef.getReferencedClass())) && (!(Project2.class).isAssignableFrom(containerRef.getReferencedClass())) && (!(WTLibrary.class).isAssignableFrom(containerRef.getReferencedClass())) ) {
										throw new WTException();
									}
								} catch( WTException e ) {
									logger.error("\"" + clientNames[index] + "\" container does not exist");
									allResolved = false;
									continue;
								}
								ObjectIdentifier identifier = PersistenceHelper.getObjectIdentifier(containerRef.getReferencedContainer());
								if( identifier == null ) {
									logger.error("\"" + clientNames[index] + "\" container does not exist");
									allResolved = false;
								} else {
									clientTypeIds[index] = identifier.getId();
								}

							}
							inputMap.put(inc, clientTypeIds);
						}
					} else if( inc == StandardPreferenceService2.USER ) {
						String[] clientNames = visibilityLevelmap.get(StandardPreferenceService2.USER);
						if( clientNames == null ) {
							inputMap.put(inc, null);
						} else {
							Long[] clientTypeIds = new Long[clientNames.length];
							ObjectIdentifier identifier = null;
							for( int index = 0; index < clientNames.length; index++ ) {
								// User ids are matched directly, without the path normalisation
								// applied to orgs and containers.
								identifier = getUserObjectIdentifier(clientNames[index]);
								if( identifier == null ) {
									logger.error("\"" + clientNames[index] + "\" User Id does not exist");
									allResolved = false;
								} else {
									clientTypeIds[index] = identifier.getId();
								}

							}
							inputMap.put(inc, clientTypeIds);
						}
					}
				}
				//Process Exit status
				if( allResolved ) {
					SimpleDateFormat dateformatter = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
					Date dt = new Date();
					final File dir = new File(".");
					String requestDir = dir.getCanonicalPath();
					@SuppressWarnings("unchecked")
					ArrayList<Object> data = getDataForExport(inputMap, clientTypeId);
					// Calls Server.expPrefs by name with the data and working directory. The
					// returned value is the path of the written XML file.
					String resultDir = (String) LightweightServiceHelper
							.invoke("expPrefs", SERVER_CLASSNAME, new Class[] {java.util.ArrayList.class, java.lang.String.class}, new Object[] {data,
									requestDir});
					dt = new Date();
					logger.trace("Exports Preferences cpmpleted at  : " + dateformatter.format(dt));

					logger.info("All the preferences exported Successfully into file " + resultDir);
				} else {
					// At least one named context did not resolve, so nothing is exported.
					System.exit(0);
				}

			}

		} catch( IOException e ) {
			logger.error("error in getting file path. \n " + e.getMessage());
		} catch( WTException e ) {
			logger.error("error in exporting preferences. \n " + e.getMessage());
		}
		System.exit(0);

	}

	/**
	 * Reads all the arguments passed.
	 * @param args Arguments
	 */
	private void readArguments ( String args[] ) throws WTException {
		// Splits each argument at its first '=' into name and value, with no '=' meaning a null
		// value, then hands each pair to processArg. A repeated name keeps only its last value.
		Map<String, String> argsMap = new HashMap<String, String>(args.length);
		int index;
		for( int counter = 0; counter < args.length; counter++ ) {
			index = args[counter].indexOf('=');
			// An argument that begins with '=' has no name and is rejected.
			if( index == 0 ) {
				throw new WTException("Argument \"" + args[counter] + "\" is invalid." + "  Please run with -usage option for a list of valid command line arguments.");
			} else if( index < 0 ) {
				argsMap.put(args[counter], null);
			} else {
				// Splitting at the first '=' keeps later '=' signs in the value. For example,
				// "-OrgLevel=/wt.inf.container.OrgContainer=Demo Organization" yields name
				// "-OrgLevel" and value "/wt.inf.container.OrgContainer=Demo Organization".
				argsMap.put(args[counter].substring(0, index), args[counter].substring(index + 1));
			}
		}
		// Arguments are processed in HashMap key order, not in command-line order. An exiting
		// argument such as -usage may therefore run before or after the others.
		Iterator<String> iterator = argsMap.keySet().iterator();
		String argName = null;
		while( iterator.hasNext() ) {
			argName = iterator.next();
			processArg(argName, argsMap.get(argName));
		}
		// Runs after every argument is processed, so it receives the final -debug value, or the
		// default 1.
		LightweightServiceHelper.invoke("_server_setDebug", SERVER_CLASSNAME, new Class[] {java.lang.Integer.class}, new Object[] {new Integer(
				DEBUG)});
	}

	/**
	 * Processes an argument
	 * @param arg Name of the argument
	 * @param argValue Value of the argument
	 */
	private void processArg ( String arg, String argValue ) throws WTException {
		// Argument names match case-insensitively. Options that print or fail call System.exit(0)
		// at once.
		if( arg.equalsIgnoreCase("-usage") ) {
			showUsage();
			System.exit(0);
		} else if( arg.equalsIgnoreCase("-user") ) {
			// Credentials are stored as system properties while arguments are read, before
			// readArguments makes its first server call.
			System.setProperty("com.ptc.net.auth.user", argValue);
		} else if( arg.equalsIgnoreCase("-password") ) {
			System.setProperty("com.ptc.net.auth.password", argValue);
		} else if( arg.equalsIgnoreCase("-debug") ) {
			// Values other than 1, 2 and 3 are rejected here, so _server_setDebug later receives
			// only those three.
			DEBUG = Integer.parseInt(argValue);
			switch( DEBUG ) {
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
					logger.error("Value of Argument " + arg + " is invalid. \n" + "Please run with -usage option for a list of valid command line arguments.");
					System.exit(0);
					break;
			}

		} else if( arg.equalsIgnoreCase("-SiteLevel") ) {

			// -SiteLevel is a flag with no value; any "=value" is rejected.
			if( argValue != null ) {

				logger.error("Value of Argument " + arg + " is invalid. \n" + "Please run with -usage option for a list of valid command line arguments.");
				System.exit(0);
			}
			visibilityLevelmap.put(StandardPreferenceService2.SITE, null);
		} else if( arg.equalsIgnoreCase("-OrgLevel") ) {

			if( argValue == null ) {
				// A level given without a value is stored with a null value, which means all
				// contexts of that level.
				visibilityLevelmap.put(StandardPreferenceService2.ORGANIZATION, null);
			} else {
				// Full container paths may contain commas inside names, so entries are split only
				// where a comma is followed by "/". This strips the "/" from every entry after the
				// first, and main adds it back.
				String[] clientName = argValue.split(commaSeperator + "/");
				clientName = removeDuplicateFromArray(clientName);
				visibilityLevelmap.put(StandardPreferenceService2.ORGANIZATION, clientName);
			}
		} else if( arg.equalsIgnoreCase("-ContainerLevel") ) {

			if( argValue == null ) {
				visibilityLevelmap.put(StandardPreferenceService2.CONTAINER, null);
			} else {
				String[] clientName = argValue.split(commaSeperator + "/");
				clientName = removeDuplicateFromArray(clientName);
				visibilityLevelmap.put(StandardPreferenceService2.CONTAINER, clientName);
			}
		} else if( arg.equalsIgnoreCase("-UserLevel") ) {

			if( argValue == null ) {
				visibilityLevelmap.put(StandardPreferenceService2.USER, null);
			} else {
				// User ids contain no "/", so they are split on plain commas and duplicates are
				// removed.
				String[] clientName = argValue.split(commaSeperator);
				clientName = removeDuplicateFromArray(clientName);
				visibilityLevelmap.put(StandardPreferenceService2.USER, clientName);
			}
		} else if( arg.equalsIgnoreCase("-printEffectiveValues") ) {
			isPrintEffectiveValues = true;
		} else if( arg.equalsIgnoreCase("-listClients") ) {
			listClientNames = true;
		} else if( arg.equalsIgnoreCase("-client") ) {
			// -client needs an explicit value. A bare -client is rejected rather than treated as
			// all clients.
			if( argValue == null ) {
				logger.error("Value of Argument " + arg + " is invalid. \n" + "Please run with -usage option for a list of valid command line arguments.");
				System.exit(0);
			}
			clientName = argValue;
		} else if( arg.equalsIgnoreCase("-onlyInstances") ) {
			onlyInstances = true;
		} else if( arg.equalsIgnoreCase("-excludeHiddenInstances") ) {
			excludeHiddenInstances = true;
		} else {
			// Any unrecognised argument name ends the run.
			logger.error("Argument " + arg + " is invalid. \n" + "Please run with -usage option for a list of valid command line arguments.");
			System.exit(0);
		}
	}

	/**
	 * Prints the usage. It shall be used when -usage comamand line argument is <br>
	 * supplied.
	 */
	private void showUsage () {
		// Lists each supported argument with a one-line description.
		System.out.println("All command line arguments are optional, and if no arguments are supplied,");
		System.out.println("All system preference definitions and instances for all levels will be exported");
		System.out.println("List of valid arguments:");
		System.out.println("-user=<adminid>            User Id of the Administrator user");
		System.out.println("-password=<adminpassword>  Password of the Administrator user");
		System.out.println("-usage                     Show list of valid arguments and exit");
		System.out.println("-debug=<debugLevel>        Control the level of info/debug messages");
		System.out.println("                           1 is the least, 3 is the most");
		System.out.println("-siteLevel                 Export All Site Level Preference Instances");
		System.out.println("-orgLevel=<FullPath>       Use comma as separator for more then one Organization");
		System.out.println("                           e.q:/wt.inf.container.OrgContainer=Demo Organization");
		System.out.println("-containerLevel=<FullPath> Use comma as separator for more then one container");
		System.out.println("                           e.q:/wt.inf.container.OrgContainer=Demo Organization/");
		System.out.println("                           wt.pdmlink.PDMLinkProduct=GOLF_CART");
		System.out.println("-userLevel=<User Id>       Use comma as separator for more then one");
		System.out.println("                           user id e.q:wcadmin,demo");
		System.out.println("-client=<Client Name>      Exports preferences for all clients if this is ");
		System.out.println("                           not specified");
		System.out.println("-printEffectiveValues      Output effective preference values for a supplied");
		System.out.println("                           level and client. If a client is not specified,");
		System.out.println("                           effective values are output for the client");
		System.out.println("                           'Windchill'");
		System.out.println("-listClients               List all preference clients");
		System.out.println("-onlyInstances             Export preference instances only");
		System.out.println("-excludeHiddenInstances    Export shall not export any preferences that have");
		System.out.println("                           their visibility value set as 'HIDDEN'");

	}

	/**
	 * Checks whether the logged in user is Administrator and remembers the user name.
	 * Exits the program if it is not run by an Administrator.
	 */
	private static void checkServerAdministrator ()
			throws WTException {

		// Switches the session to the administrator principal and remembers its name for the
		// export header. A NotAuthorizedException from the session manager ends the tool.
		try {
			WTPrincipal wtprincipal = SessionHelper.manager.setAdministrator();
			userName = wtprincipal.getName();
		} catch( NotAuthorizedException notauthorizedexception ) {
			logger.error("This tool can only be run by Site Administrator, Please re-login with an site administrator username and password");
			System.exit(0);
		}

	}

	/**
	 * Gets the list of all PreferenceCategory objects and sort them based on the parent category
	 * @return ArrayList List of sorted PreferenceCategory Objects
	 */
	@SuppressWarnings("unchecked")
	private static ArrayList<PreferenceCategory> getPreferenceCategoriesOrderByParent () throws WTException {
		// Fetches all preference categories through the preference service, then reorders them so
		// that each parent comes before its sub-categories.
		logger.debug("In ExportPreferences:getPreferenceCategoriesOrderByParent");
		HashSet<PreferenceCategory> category = new HashSet<PreferenceCategory>();
		Collection<PreferenceCategory> categories = null;
		logger.debug("Before Reading Preference Categories from DB");
		categories = PreferenceHelper.service.getPreferenceCategories(category, null, true);
		logger.debug("After Reading Preference Categories from DB");
		ArrayList<PreferenceCategory> categoryList = new ArrayList<PreferenceCategory>(categories);
		categoryList = prefCategoryListOrderByParent(categoryList);
		return categoryList;

	}

	/**
	 * Orders the PreferenceCategory objects. A Preference Category shall
	 * come before all its sub categories
	 * @param categoryList List of all PreferenceCategory Objects
	 * @return ArrayList List of sorted PreferenceCategory Objects
	 */
	private static ArrayList<PreferenceCategory> prefCategoryListOrderByParent ( ArrayList<PreferenceCategory> categoryList ) {
		// Sorts by natural order, then moves each category that has a parent later in the list to
		// that parent's position by swapping. The outer loop repeats this once per element, so
		// chains of any depth settle. For example, [C(parent B), B(parent A), A] becomes [B,C,A]
		// in the first pass and [A,B,C] in the second. Parents are matched by name, and the work
		// grows with the cube of the list size.
		logger.debug("In ExportPreferences:prefCategoryListOrderByParent");
		PreferenceCategory temp = null;
		Collections.sort(categoryList);
		for( int i = 0; i < categoryList.size(); i++ ) {
			for( int j = 0; j < categoryList.size(); j++ ) {
				PreferenceCategory p = (categoryList.get(j)).getParentPreferenceCategory();
				if( p != null ) {
					for( int k = j + 1; k < categoryList.size(); k++ ) {
						String parentName = p.getName();
						if( parentName != null && parentName.equals(categoryList.get(k).getName()) ) {
							temp = categoryList.get(k);
							categoryList.set(k, categoryList.get(j));
							categoryList.set(j, temp);
							break;
						}
					}

				}
			}
		}
		return categoryList;

	}


	
	/**
	 * Looks up the user by id and returns its object identifier. main treats a null result as an
	 * unknown user.
	 */
	private static ObjectIdentifier getUserObjectIdentifier ( String userid )
			throws WTException {
		WTUser user = PreferenceUtilityForExpImp.getUser(userid);
		return PersistenceHelper.getObjectIdentifier(user);

	}

	/**Helper method to get the data for exports */
	@SuppressWarnings("unchecked")
	static ArrayList getDataForExport ( HashMap<Integer, Long[]> inputMap, Long clientTypeId )
			throws WTException {
		// Builds one ordered list in this sequence: categories, clients, definitions each followed
		// by their client links and non-DISPLAY category links, single-valued instances, then
		// multi-valued instances. Each section is bracketed by DOM comment nodes. With
		// onlyInstances only the two instance sections are built.
		IxbDomDocument ixbdocument = null;
		ArrayList y = null;
		ArrayList lookUpList = new ArrayList();
		Document doc = null;

		// The DOM document serves only as a factory for the Comment nodes placed between sections.
		ixbdocument = new IxbDomDocument();
		ixbdocument.initialize();
		doc = ixbdocument.getDom();
		Collection categories = null;
		Collection preferenceNames = null;
		Collection instances = null;
		Collection links = null;
		if( !onlyInstances ) {
			logger.info("Getting Preference categories");
			categories = getPreferenceCategoriesOrderByParent();

			lookUpList.add(doc.createComment("##############   Start Categories   ##############"));
			y = new ArrayList(categories);
			lookUpList.addAll(y);
			y.clear();
			y = null;
			lookUpList.add(doc.createComment("##############   End Categories  ##############"));

			logger.info("Getting Preference Client");
			ArrayList clients = (PreferenceUtilityForExpImp.getPreferenceClientsOrderByParent());
			lookUpList.add(doc.createComment("##############   Start  Clients   ##############"));
			lookUpList.addAll(clients);
			lookUpList.add(doc.createComment("##############   End Clients   ##############"));
			clients.clear();
			clients = null;

			logger.info("Getting Preference Definition");

			preferenceNames = (PreferenceUtilityForExpImp.getPreferenceDefinitions());

			// Definitions are sorted first, so each definition's link objects follow it directly
			// in the output.
			preferenceNames = PreferenceUtilityForExpImp.sortPrefDefinitionList((new ArrayList(preferenceNames)));
			Iterator namesIterator = preferenceNames.iterator();
			ArrayList prefDefWithLinks = new ArrayList();
			PreferenceDefinition prefDef = null;
			logger.info("Getting Preference Client Definition links");
			while( namesIterator.hasNext() ) {
				prefDef = (PreferenceDefinition) namesIterator.next();
				prefDefWithLinks.add(prefDef);
				// Getting categories and clients for this preferences
				logger.trace("Getting preference client definition link for Preference Definition " + prefDef.getName());
				links = PreferenceUtilityForExpImp.getPreferenceCleintDefinition(new ArrayList(), prefDef.getName());
				Iterator linksIterator = links.iterator();
				while( linksIterator.hasNext() ) {
					prefDefWithLinks.add(linksIterator.next());
				}
				links = PreferenceUtilityForExpImp.getPreferenceCategoryDefinition(new ArrayList(), prefDef.getName());
				linksIterator = links.iterator();
				while( linksIterator.hasNext() ) {
					PreferenceCategoryDefinition prefcatdef = ((PreferenceCategoryDefinition) linksIterator.next());
					// Category links with the DISPLAY role are left out of the export; all client
					// links are kept.
					if( !(prefcatdef.getCategoryRoleType().toString()).equals("DISPLAY") ) {
						prefDefWithLinks.add(prefcatdef);
					}
				}
			}

			lookUpList.add(doc.createComment("##############   Start Preference Definitions with Links   ##############"));
			lookUpList.addAll(prefDefWithLinks);
			prefDefWithLinks.clear();
			prefDefWithLinks = null;
			lookUpList.add(doc.createComment("##############   End Preference Definitions with Links   ##############"));
		}
		PreferenceInstance pInst = null;
		WTCollection multiIntances = new WTHashSet();
		PreferenceValueHandler handler;
		y = new ArrayList();
		logger.info("Getting Preference Instances");
		// With no level argument, level 0 fetches instances of every level in one query. They are
		// then regrouped by level in sortPreferenceInstanceListForAllLevel.
		if( inputMap.isEmpty() ) {
			instances = PreferenceUtilityForExpImp.getPreferenceInstances(y, 0, clientTypeId, null);
			y = sortPreferenceInstanceListForAllLevel((ArrayList) instances);
		} else {
			// The TreeSet visits the requested levels in ascending numeric key order. The same
			// list y is passed in and returned each time, so instances accumulate across levels.
			TreeSet<Integer> visibilityKeys = new TreeSet<Integer>(inputMap.keySet());

			Iterator iterator = visibilityKeys.iterator();
			while( iterator.hasNext() ) {
				int visibLevel = ((Integer) iterator.next()).intValue();
				logger.trace(visibLevel);
				y = PreferenceUtilityForExpImp.getPreferenceInstances(y, visibLevel, clientTypeId, inputMap.get(visibLevel));
				// y holds the accumulated results, so this message appears only while no earlier
				// level has produced any instances.
				if( y.size() == 0 ) {
					logger.info("No preference instance exists for given " + PreferenceUtilityForExpImp.getPreferenceDefinitionVisibility(visibLevel) + " context");
				}
			}
		}
		Iterator iterator = y.iterator();
		ArrayList sortedInstances = new ArrayList();
		PreferenceDefinition defntn = null;
		while( iterator.hasNext() ) {
			try {
				pInst = (PreferenceInstance) iterator.next();
				defntn = pInst.getPreferenceDefinition();
				handler = defntn.theHandler();
				// visibility value 1 marks a hidden preference
				if( excludeHiddenInstances && (pInst.getPreferenceDefinition().getVisibility().intValue() == 1) ) {
					continue;
				}
				// Instances whose handler is multi-map are collected apart, so their individual
				// values can be fetched in one call below.
				if( handler.isMultiMapPreference() ) {

					multiIntances.add(pInst);
				} else {
					sortedInstances.add(pInst);
				}



			} catch( WTPropertyVetoException wtproperyVetoEx ) {
				// A property veto abandons the whole build and returns null, and that null is what
				// main then passes to Server.expPrefs.
				return null;
			}
		}
		lookUpList.add(doc.createComment("##############   Start Preference Instance   ##############"));
		lookUpList.addAll(sortedInstances);
		sortedInstances.clear();
		sortedInstances = null;
		lookUpList.add(doc.createComment("##############   End Preference Instance  ##############"));

		lookUpList.add(doc.createComment("##############   Start Multi Value Preference Instance   ##############"));
		MultiValuedPreferenceInstance multimapInstance = null;
		ArrayList multiMapinstanceList = new ArrayList();
		multiMapinstanceList = PreferenceUtilityForExpImp.getMultiValuedPreferenceInstancesOrderedByInstanceId(multiIntances);
		// The ordered multi-valued instances are added only when there are some, followed by one
		// newly constructed, unsaved MultiValuedPreferenceInstance.
		if( multiMapinstanceList.size() > 0 ) {
			multimapInstance = new MultiValuedPreferenceInstance();
			multiMapinstanceList.add(multimapInstance);
			lookUpList.addAll(multiMapinstanceList);
		}
		// Clearing the list leaves lookUpList unchanged, because addAll copied the element
		// references into it.
		multiMapinstanceList.clear();
		multiMapinstanceList = null;
		lookUpList.add(doc.createComment("##############   End Multi Value Instance  ##############"));
		return lookUpList;
	}

	/**
	 * Returns the effective values for the preferences
	 * @param level visibility level of the preference definitions
	 * @param clientName the effective values shall be returned for this client
	 * @return StringBuffer buffer that shall contain the preference name value pairs
	 */
	static StringBuffer printEffectiveValuesForPreferences ( int level, String clientName ) throws WTException {
		// Resolves the single context from visibilityLevelmap: a container for org or container
		// level, a user for user level, neither for site. It then reads the definitions of the
		// given level and their instances for one client. Each definition yields one CSV row,
		// using the chosen instance's value or else the definition default. Multi-valued
		// definitions yield one row per key.
		Collection definitions = null;
		Collection clientNames = null;
		WTUser user = null;
		WTContainer container = null;
		WTContainerRef containerRef = null;
		if( visibilityLevelmap.containsKey(StandardPreferenceService2.ORGANIZATION) || visibilityLevelmap.containsKey(StandardPreferenceService2.CONTAINER) ) {
			String[] containerPaths = null;
			if( visibilityLevelmap.containsKey(StandardPreferenceService2.ORGANIZATION) ) {
				containerPaths = visibilityLevelmap.get(StandardPreferenceService2.ORGANIZATION);
			} else {
				containerPaths = visibilityLevelmap.get(StandardPreferenceService2.CONTAINER);
			}
			if( containerPaths != null ) {
				try {
					// Only the first path is used, as typed. Unlike the export branch, no leading
					// "/" is added here.
					containerRef = WTContainerHelper.service.getByPath(containerPaths[0]);
				} catch( WTException e ) {
					logger.error(containerPaths[0] + " container does not exist");
					System.exit(0);
				}
				container = containerRef.getReferencedContainer();
			} else {
				logger.error("Please specify the container path");
				System.exit(0);
			}
		} else if( visibilityLevelmap.containsKey(StandardPreferenceService2.USER) ) {
			String[] userName = visibilityLevelmap.get(StandardPreferenceService2.USER);
			if( userName != null ) {
				user = PreferenceUtilityForExpImp.getUser(userName[0]);
				if( user == null ) {
					logger.error(userName[0] + " User Id does not exist");
					System.exit(0);
				}
			} else {
				logger.error("Please specify the user id");
				System.exit(0);
			}
		}



		logger.info("Getting Preference Definitions");
		definitions = (PreferenceUtilityForExpImp.getPreferenceDefinitions(level));
		Collection definitionNames = new ArrayList();
		clientNames = new ArrayList();
		// The instance query is limited to the single requested client.
		clientNames.add(clientName);
		Iterator iterator = definitions.iterator();
		Map instancesByDefinition = null;
		PreferenceClient prefClient = PreferenceHelper.service.getPreferenceClient(clientName);
		StringBuffer buffer = null;
		while( iterator.hasNext() ) {
			definitionNames.add(((PreferenceDefinition) iterator.next()).getName());
		}
		HashMap instances = new HashMap();
		logger.info("Getting Preference Instances");
		buffer = new StringBuffer();
		// One call fetches the instances of all definitions at once, keyed by definition name. The
		// loop below then picks one instance per definition.
		instancesByDefinition = PreferenceHelper.service.getPreferenceInstances(instances, definitionNames, null, clientNames, Integer.valueOf(0), container, user);
		iterator = definitions.iterator();
		boolean multiMapFlag = false;
		PreferenceDefinition definition = null;
		PreferenceValueHandler handler;
		Collection existingInstances = null;
		String effectiveValue = null;
		String displayValue = null;
		while( iterator.hasNext() ) {
			try {
				definition = ((PreferenceDefinition) iterator.next());
				handler = definition.theHandler();
				existingInstances = (Collection) instancesByDefinition.get(definition.getName());
				// PreferenceHelper picks the instance that applies to this client out of all
				// instances found for the definition.
				PreferenceInstance currentPrefInstance = PreferenceHelper.getInstanceFromAllInstances(existingInstances, definition, prefClient);
				multiMapFlag = false;
				// For a multi-map definition the instance's own value is read as a boolean. Only
				// the value "true" (any case) expands the definition into one row per key/value
				// pair, for example name,"k1  =  v1",true; anything else falls through to a single
				// row with the flag false.
				if( handler.isMultiMapPreference() && currentPrefInstance != null ) {
					multiMapFlag = new Boolean(currentPrefInstance.getValue()).booleanValue();
					if( multiMapFlag ) {
						logger.trace("Preference Value handler " + handler.getClass().getName());
						logger.debug("MultiValued Preference Definition " + definition.getName());

						WTHashSet wthashsetprefinstances = new WTHashSet();
						wthashsetprefinstances.add(currentPrefInstance);
						HashSet multiMapInstances = (PreferenceHelper.service.getMultiValuedPreferenceInstances(wthashsetprefinstances));
						if( multiMapInstances != null ) {
							Iterator prefInstIterator = multiMapInstances.iterator();
							MultiValuedPreferenceInstance prefInstance = null;
							while( prefInstIterator.hasNext() ) {
								prefInstance = ((MultiValuedPreferenceInstance) prefInstIterator.next());
								buffer.append(definition.getName() + commaSeperator + "\"" + prefInstance.getValueKey() + "  =  " + (prefInstance.getValueValue()).trim() + "\"" + commaSeperator + multiMapFlag + "\n");
							}
						}
						// The definition is fully written by its key/value rows, so the
						// single-value row below is skipped.
						continue;
					}
				}

				// Without an applicable instance the definition's default value is reported.
				if( currentPrefInstance == null ) {
					effectiveValue = definition.getDefaultValue();
				} else {
					effectiveValue = currentPrefInstance.getValue();
				}
				// The value is trimmed for display. A null value stays null and is appended as the
				// text "null" inside the quotes.
				if( effectiveValue != null ) {
					displayValue = effectiveValue.trim();
				} else {
					displayValue = effectiveValue;
				}
				buffer.append(definition.getName() + commaSeperator + "\"" + displayValue + "\"" + commaSeperator + multiMapFlag + "\n");

			} catch( WTPropertyVetoException vetoException ) {
				// A property veto is rethrown as WTException, ending the CSV build.
				throw new WTException(vetoException);
			}
		}

		return buffer;
	}

	/**
	 * Empties the given list into buckets by instance type, splitting container instances by
	 * library, product or project, and sorts each bucket. It then refills the same list in the
	 * order site, org, product, project, library, user. An instance whose type or container kind
	 * matches none of these is removed and not added back.
	 */
	private static ArrayList<PreferenceInstance> sortPreferenceInstanceListForAllLevel ( ArrayList<PreferenceInstance> instanceList ) {
		ArrayList tempSystem = null;
		ArrayList tempOrg = null;
		ArrayList tempLib = null;
		ArrayList tempProduct = null;
		ArrayList tempProject = null;
		ArrayList tempUser = null;

		if( instanceList != null && instanceList.size() > 0 ) {
			Iterator iterator = instanceList.listIterator();
			PreferenceInstance instance = null;
			while( iterator.hasNext() ) {
				instance = (PreferenceInstance) iterator.next();
				int level = instance.getInstanceType();
				if( level == StandardPreferenceService2.SITE ) {
					if( tempSystem == null ) {
						tempSystem = new ArrayList();
					}
					tempSystem.add(instance);
				} else if( level == StandardPreferenceService2.ORGANIZATION ) {
					if( tempOrg == null ) {
						tempOrg = new ArrayList();
					}
					tempOrg.add(instance);
				} else if( level == StandardPreferenceService2.CONTAINER ) {
					if( instance.getWTContainer() instanceof WTLibrary ) {
						if( tempLib == null ) {
							tempLib = new ArrayList();
						}
						tempLib.add(instance);
					} else if( instance.getWTContainer() instanceof PDMLinkProduct ) {
						if( tempProduct == null ) {
							tempProduct = new ArrayList();
						}
						tempProduct.add(instance);
					} else if( instance.getWTContainer() instanceof Project2 ) {
						if( tempProject == null ) {
							tempProject = new ArrayList();
						}
						tempProject.add(instance);
					}
				} else if( level == StandardPreferenceService2.USER ) {
					if( tempUser == null ) {
						tempUser = new ArrayList();
					}
					tempUser.add(instance);
				}
				// Removing while iterating empties the input list, so the appends below leave only
				// the regrouped instances in it.
				iterator.remove();
			}
			tempSystem = PreferenceUtilityForExpImp.sortPrefInstanceList(tempSystem);
			tempOrg = PreferenceUtilityForExpImp.sortPrefInstanceList(tempOrg);
			tempProduct = PreferenceUtilityForExpImp.sortPrefInstanceList(tempProduct);
			tempProject = PreferenceUtilityForExpImp.sortPrefInstanceList(tempProject);
			tempLib = PreferenceUtilityForExpImp.sortPrefInstanceList(tempLib);
			tempUser = PreferenceUtilityForExpImp.sortPrefInstanceList(tempUser);

		}
		// Empty buckets are never created and null buckets are skipped, so levels without
		// instances add nothing.
		if( tempSystem != null && tempSystem.size() > 0 ) {
			instanceList.addAll(tempSystem);
			tempSystem = null;
		}
		if( tempOrg != null && tempOrg.size() > 0 ) {
			instanceList.addAll(tempOrg);
			tempOrg = null;
		}
		if( tempProduct != null && tempProduct.size() > 0 ) {
			instanceList.addAll(tempProduct);
			tempProduct = null;
		}
		if( tempProject != null && tempProject.size() > 0 ) {
			instanceList.addAll(tempProject);
			tempProject = null;
		}
		if( tempLib != null && tempLib.size() > 0 ) {
			instanceList.addAll(tempLib);
			tempLib = null;
		}
		if( tempUser != null && tempUser.size() > 0 ) {
			instanceList.addAll(tempUser);
			tempUser = null;
		}
		return instanceList;

	}

	/**
	 * Removes duplicates through a HashSet, so the original order is not kept. For example,
	 * ["a","b","a"] yields two entries in hash order. A one-element array is returned as is.
	 */
	private String[] removeDuplicateFromArray ( String[] clientName ) {
		Set<String> set = null;

		if( clientName.length > 1 ) //If length is equal to 1 then no duplicate exist in the array
		{
			set = new HashSet<String>(Arrays.asList(clientName));
			clientName = new String[set.size()];
			clientName = set.toArray(clientName);
		}
		return clientName;
	}


	/**
	 * Implements RemoteAccess so its methods can be called by name through
	 * LightweightServiceHelper.invoke from main and readArguments.
	 */
	public static class Server implements RemoteAccess {

		/**
		 * Builds a timestamped file name in requestDir and passes the prepared list to
		 * PreferenceExportHandler for export against the exchange container. It writes the file
		 * and returns its path. A WTException is logged and rethrown, and the logger level is
		 * restored on every path.
		 */
		public static String expPrefs ( ArrayList data, String requestDir )
				throws WTException {
			try {

				SimpleDateFormat dateformatter = new SimpleDateFormat("yyyyMMdd_HHmm");
				Date dt = new Date();
				// The file-name timestamp uses the time zone of the current WTContext, whereas the
				// CSV name in main uses the JVM default zone.
				dateformatter.setTimeZone(WTContext.getContext().getTimeZone());
				fileName = requestDir + File.separator + fileNameStartsWith + "_" + dateformatter.format(dt) + ".xml";

				PreferenceExportHandler handler = new PreferenceExportHandler(fileName, utilityVersion, userName);

				logger.info("Just Before Exporting");

				// The handler builds the XML from the list using the named DTD and application
				// name. writeToFile below must follow to write the result to disk.
				handler.doExport(data, WTContainerHelper.getExchangeRef(), "standardX20.dtd", "preferenceExportApplication");

				logger.info("After Exporting");


				handler.writeToFile();

				logger.info("All preferences have been exported successfully to the file " + fileName);
			} catch( WTException e ) {
				logger.error("Error in exporting Preferences" + e.getMessage(), e);
				throw e;
			} finally {
				// Restores the level saved by _server_setDebug, so the logger does not stay at
				// DEBUG or TRACE after the export.
				logger.setLevel(actualLevel);
			}

			return fileName;

		}


		/**
		 * Saves the current level in actualLevel, then applies the requested one. processArg
		 * already rejects other values, so the default branch is reached only when this method is
		 * called with some other value.
		 */
		public static void _server_setDebug ( Integer level ) {
			actualLevel = logger.getLevel();
			switch( level ) {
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
					logger.error(level + " is invalid. \n" + "Please run with -usage option for a list of valid command line arguments.");
					System.exit(0);
					break;
			}
		}

	}


}
