/*
 * Each public static method here takes one parsed load row (attributes and listValues hashtables
 * plus a result vector) and turns it into a single call on the preference service, to create or
 * delete categories, clients, definitions, client-definition links and preference instances. Every
 * such method returns true on success; on failure it logs the error and returns isFailThrough(),
 * so the FAILTHROUGH property decides what a failed row reports. Instance rows resolve their
 * target level through createPreferenceInstanceInternal, in the order organization, then container
 * path, then user, then site. Multi-valued instances span three rows that must come in order
 * (beginMVPreferenceInstance, any number of mvPreferenceInstance, then endMVPreferenceInstance),
 * and they share a map kept in the current MethodContext.
 */
package wt.preference;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.inf.container.OrgContainer;
import wt.inf.container.WTContainer;
import wt.inf.container.WTContainerHelper;
import wt.load.LoadServerHelper;
import wt.method.MethodContext;
import wt.org.OrganizationServicesHelper;
import wt.org.WTOrganization;
import wt.org.WTUser;
import wt.part.LoadPart;
import wt.services.ServiceFactory;
import wt.util.InstalledProperties;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.util.WTProperties;

/**
 * A load file example :
 * <ul>
 * <li>RU>wt.preference.LoadPreference.createPreferenceCategory:name=WINDCHILL_ROOT,displayName=root,description=rootCategoryForClients.
 * <li>RU>wt.preference.LoadPreference.deletePreferenceCategory:name=WINDCHILL_ROOT
 * <li>RU>wt.preference.LoadPreference.createPreferenceClient:name=ACLPreferenceClient,parentName=WINDCHILL_ROOT,displayName=ACLPreferenceClient,description=ACLPreferenceClient.
 * <li>RU>wt.preference.LoadPreference.deletePreferenceClient:name=ACLPreferenceClient
 * <li>RU>wt.preference.LoadPreference.createPreferenceDefinition:name=test.acl.t21.str,categoryName=WINDCHILL_ROOT,displayName=test.acl.t3_display,description=test.acl.t3_desc,longDescription=test.acl.t3_long_desc,visibility=SITE,defaultValue=default1,handler=STRING_VALUE,clientOverride=true,clientDelegate=ACCEPT,clientData=clientData1.
 * <li>RU>wt.preference.LoadPreference.deletePreferenceDefinition:name=test.acl.t1.str
 * <li>RU>wt.preference.LoadPreference.setClientDefinitionLink:name=test.acl.t1.str,clientName=WINDCHILL.
 * <li>RU>wt.preference.LoadPreference.deleteClientDefinitionLink:name=test.acl.t10.perspective,clientName=testClientX.
 * <li>RU>wt.preference.LoadPreference.createPreferenceInstance:name=test.acl.t11.str,containerClass=wt.projmgmt.admin.Project2,containerName=TestOrg,value=23232.
 * <li>RU>wt.preference.LoadPreference.createPreferenceInstance:name=test.acl.t11.str,user=wcadmin,value=test.com,comments=test comments.
 * <li>RU>wt.preference.LoadPreference.createPreferenceInstance:name=test.acl.t11.str,containerClass=wt.projmgmt.admin.Project2,containerName=TestOrg,value=23232,comments=container level values.
 * <li>RU>wt.preference.LoadPreference.createPreferenceInstance:name=test.acl.t11.str,organization=orgtqcldrp3,value=23232,user=wcadmin,comments=org level values.
 * <li>RU>wt.preference.LoadPreference.deletePreferenceInstance:name=test.acl.t10.perspective,clientName=testClient1,containerClass=wt.projmgmt.admin.Project2,containerName=TestProject.
 * <li>RU>wt.preference.LoadPreference.deletePreferenceInstance:name=test.acl.t10.perspective,organization=orghelp,clientName=testClient10.
 * </ul>
 */
public class LoadPreference {

    /**
     * When true, successful operations print a confirmation line to standard output; the field
     * dumps in createPreferenceDefinition and the instance methods print whatever this value is.
     */
    public static final boolean VERBOSE;
    /**
     * Value every failing load method returns through isFailThrough(). It is read once, in the
     * static block, defaulting to false when the property is absent.
     */
    public static final boolean FAILTHROUGH;

    /**
     * Resource bundle used for the message printed when a named user cannot be found in the
     * user-level instance branches.
     */
    private static String PART_RESOURCE = "wt.part.partResource";
    private static String FAILTHROUGH_PROPERTY = "wt.preference.load.failthrough";
    /**
     * Resource bundle holding the PREFERENCE_LOAD_ERROR_MISSING_VALUE message that
     * createPreferenceDefinition prints when displayName or longDescription is missing.
     */
    private static final String RESOURCE = "wt.preference.preferenceResource";
    /**
     * Visibility names accepted in the visibility attribute; each is compared case-insensitively
     * and mapped to a bit value in createPreferenceDefinition.
     */
    public static final String VISIBILITY_USER_ONLY_STRING = "USER_ONLY";
    public static final String VISIBILITY_USER_STRING = "USER";
    public static final String VISIBILITY_CONTAINER_STRING = "CONTAINER";
    public static final String VISIBILITY_ORG_STRING = "ORGANIZATION";
    public static final String VISIBILITY_SITE_STRING = "SITE";
    public static final String VISIBILITY_HIDDEN_STRING = "HIDDEN";
    public static final String VISIBILITY_PROJECT_STRING = "PROJECT";
    public static final String VISIBILITY_PRODUCT_STRING = "PRODUCT";
    public static final String VISIBILITY_LIBRARY_STRING = "LIBRARY";
    /**
     * MethodContext key for the map that beginMVPreferenceInstance creates and
     * endMVPreferenceInstance removes; while it is present, a new begin row is refused.
     */
    public static final String MV_PREFERENCE_INSTANCE = "MVPrefenenceInstance";
    /**
     * Key inside that map for the Set of MultiValuedPreferenceInstance objects that
     * mvPreferenceInstance rows add to.
     */
    public static final String MV_PREFERENCE_INST_SET = "MvPreferenceInstanceSet";
		
    /**
     * Preference service looked up once in the static block; every load method sends its work
     * through it.
     */
    private static PreferenceService2 preferenceFwd;
	
    static {
	// Any failure here, whether reading properties or looking up the service, is rethrown as
	// ExceptionInInitializerError, so the class fails to initialize and no load method can run.
	try {
	    WTProperties properties = WTProperties.getLocalProperties();
	    VERBOSE = properties.getProperty("wt.preference.load.verbose", false);
	    FAILTHROUGH = properties.getProperty(FAILTHROUGH_PROPERTY, false);
	    preferenceFwd = (PreferenceService2) ServiceFactory.getService( PreferenceService2.class );
	} catch (Throwable th) {
	    System.err.println("Error initializing " + LoadPreference.class.getName());
	    th.printStackTrace(System.err);
	    throw new ExceptionInInitializerError(th);
	}
    }

    /**
     * Prints an error banner and returns FAILTHROUGH. Every failure path ends here, which makes
     * the failed row report true when the property is set and false otherwise.
     */
    private static boolean isFailThrough() { 
	LoadServerHelper.printMessage("\n*******************************************************************");
	LoadServerHelper.printMessage("\n*******************************************************************");
	LoadServerHelper.printMessage("\n*******************************************************************");
	LoadServerHelper.printMessage("\n**  ERROR LOADING PREFERENCES                                    **");
	LoadServerHelper.printMessage("\n*******************************************************************");
	LoadServerHelper.printMessage("\n*******************************************************************");
	LoadServerHelper.printMessage("\n**  Please notify the last person to edit the load file          **");
	LoadServerHelper.printMessage("\n**  (that is noted above in the log) of the error.               **");
	LoadServerHelper.printMessage("\n**                                                               **");
	// The banner text depends on the same flag: with failthrough on it says the error is known,
	// and otherwise it names the property to set in order to go on past bad data.
	if (FAILTHROUGH) {
	    LoadServerHelper.printMessage("\n**  Do not flag this as a build checkout error.  It is a         **");
	    LoadServerHelper.printMessage("\n**  known issue.                                                 **");
	    LoadServerHelper.printMessage("\n**                                                               **");
	} else {
	    LoadServerHelper.printMessage("\n**  In order to continue loading the preferences while           **");
	    LoadServerHelper.printMessage("\n**  ignoring the bad data, please set                            **");
	    LoadServerHelper.printMessage("\n**  'wt.preference.load.failthrough' to true in wt.properties.   **");
	    LoadServerHelper.printMessage("\n**                                                               **");
	}
	LoadServerHelper.printMessage("\n*******************************************************************");
	LoadServerHelper.printMessage("\n*******************************************************************");
	LoadServerHelper.printMessage("\n*******************************************************************");
	return FAILTHROUGH;
    }

    /**
     * Reads name, parentName, displayName and description, creates the category through the
     * service and appends the returned object to result.
     */
    public static boolean createPreferenceCategory(Hashtable attributes,
	    Hashtable listValues, Vector result) {

	PreferenceCategory preferenceCategory;
	String categoryName = null;

	try {
	    String name = LoadServerHelper.getValue("name", attributes,
		    listValues, 0);
	    categoryName = name;
	    String parentName = LoadServerHelper.getValue("parentName",
		    attributes, listValues, 1);
	    String displayName = LoadServerHelper.getValue("displayName",
		    attributes, listValues, 0);
	    String description = LoadServerHelper.getValue("description",
		    attributes, listValues, 1);

	    // Each text attribute goes to the service as two strings, derived from the same loaded
	    // value by AbstractPreference.resourceName and resourceKey.
	    preferenceCategory = preferenceFwd.createPreferenceCategory(name,
		    parentName, AbstractPreference.resourceName(displayName), 
		    AbstractPreference.resourceKey(displayName),
		    AbstractPreference.resourceName(description), 
		    AbstractPreference.resourceKey(description));
	    // The created object is added to result only on success; a failed row leaves result
	    // unchanged.
	    result.addElement(preferenceCategory);
	    if (VERBOSE) {
		System.out.println("New preferenceCategory = "
			+ categoryName);
	    }
	    return true;
	} catch (WTException wte) {
	    LoadServerHelper.printMessage("\nCreate Preference Category Failed ("
		    + categoryName + "): " 
		    + wte.getLocalizedMessage());
	    wte.printStackTrace();
	} catch (Exception e) {
	    LoadServerHelper.printMessage("\nCreate Preference Category Failed ("
		    + categoryName + "): " + e.getMessage());
	    e.printStackTrace();
	}
	// Both catch blocks fall through to here, so any exception yields the failthrough result and
	// not an exception to the caller.
	return isFailThrough();
    }

    /**
     * Deletes the category named by the name attribute. Nothing is added to result, and failures
     * follow the same logging and fall-through path as creation.
     */
    public static boolean deletePreferenceCategory(Hashtable attributes,
	    Hashtable listValues, Vector result) {
	String categoryName = null;
	try {
	    String name = LoadServerHelper.getValue("name", attributes,
		    listValues, 0);
	    categoryName = name;
	    preferenceFwd.deletePreferenceCategory(name);
	    if (VERBOSE) {
		System.out.println("Deleted preferenceCategory = " + categoryName);
	    }
	    return true;
	} catch (WTException wte) {
	    LoadServerHelper.printMessage("\nDelete Preference Category Failed ("
		    + categoryName + "): " + wte.getLocalizedMessage());
	    wte.printStackTrace();
	} catch (Exception e) {
	    LoadServerHelper.printMessage("\nDelete Preference Category Failed ("
		    + categoryName + "): " + e.getMessage());
	    e.printStackTrace();
	}
	return isFailThrough();
    }

    /**
     * Same flow as createPreferenceCategory, but for a preference client. It also checks for a
     * missing name before calling the service.
     */
    public static boolean createPreferenceClient(Hashtable attributes,
	    Hashtable listValues, Vector result) {

	String clientName = null;
	PreferenceClient preferenceClient;

	try {
	    String name = LoadServerHelper.getValue("name", attributes,
		    listValues, 0);
	    clientName = name;
	    String parentName = LoadServerHelper.getValue("parentName", attributes,
		    listValues, 1);
	    String displayName = LoadServerHelper.getValue("displayName", attributes,
		    listValues, 0);
	    String description = LoadServerHelper.getValue("description", attributes,
		    listValues, 1);
	    // A null name fails the row before any service call; this message path prints no stack
	    // trace.
	    if (clientName == null) {
		LoadServerHelper.printMessage("\nCreate Preference Client Failed: no name specified.");
		return isFailThrough();
	    }

	    preferenceClient = preferenceFwd.createPreferenceClient(name, parentName,
		    AbstractPreference.resourceName(displayName), AbstractPreference.resourceKey(displayName),
		    AbstractPreference.resourceName(description), AbstractPreference.resourceKey(description));
	    result.addElement(preferenceClient);

	    if (VERBOSE) {
		System.out.println("New preferenceClient = " + clientName);
	    }
	    return true;
	} catch (WTException wte) {
	    LoadServerHelper.printMessage("\nCreate Preference Client Failed ("
		    + clientName + "): " + wte.getLocalizedMessage());
	    wte.printStackTrace();
	} catch (Exception e) {
	    LoadServerHelper.printMessage("\nCreate Preference Client Failed ("
		    + clientName + "): " + e.getMessage());
	    e.printStackTrace();
	}
	return isFailThrough();
    }

    /**
     * Deletes the client with the given name through the service. Nothing is added to result.
     */
    public static boolean deletePreferenceClient(Hashtable attributes,
	    Hashtable listValues, Vector result) {

	String clientName = null;
	try {
	    String name = LoadServerHelper.getValue("name", attributes,
		    listValues, 0);
	    clientName = name;
	    preferenceFwd.deletePreferenceClient(name);
	    if (VERBOSE) {
		System.out.println("Deleted preferenceClient = " + clientName);
	    }
	    return true;
	} catch (WTException wte) {
	    LoadServerHelper.printMessage("\nDelete Preference Client Failed ("
		    + clientName + "): " + wte.getLocalizedMessage());
	    wte.printStackTrace();
	} catch (Exception e) {
	    LoadServerHelper.printMessage("\nDelete Preference Client Failed ("
		    + clientName + "): " + e.getMessage());
	    e.printStackTrace();
	}
	return isFailThrough();
    }

    /**
     * Reads the definition attributes and checks the handler and client delegate names. It turns
     * the visibility text into a bit value and creates the definition only when display name and
     * long description are both present or the visibility came out as 1.
     */
    public static boolean createPreferenceDefinition(Hashtable attributes,
	    Hashtable listValues, Vector result) {

	PreferenceDefinition preferenceDefinition;
	String defName = null;

	try {
	    String name = LoadServerHelper.getValue("name", attributes,
		    listValues, 0);
	    defName = name;
	    String categoryName = LoadServerHelper.getValue("categoryName", attributes,
		    listValues, 0);
	    String displayName = LoadServerHelper.getValue("displayName", attributes,
		    listValues, 1);
	    String description = LoadServerHelper.getValue("description", attributes,
		    listValues, 1);
	    String longDescription = LoadServerHelper.getValue("longDescription", attributes,
		    listValues, 1);
	    String visibility = LoadServerHelper.getValue("visibility", attributes,
		    listValues, 0);
	    String defaultValue = LoadServerHelper.getValue("defaultValue", attributes,
		    listValues, 1);
	    String handler = LoadServerHelper.getValue("handler", attributes,
		    listValues, 1);
	    String clientOverrideString = LoadServerHelper.getValue("clientOverride", attributes,
		    listValues, 1);
	    // clientOverride stays FALSE unless the attribute is given; Boolean.valueOf then yields
	    // TRUE only for "true" in any case, so a value such as "yes" gives FALSE.
	    Boolean clientOverride = Boolean.FALSE;
	    String clientDelegate = LoadServerHelper.getValue("clientDelegate", attributes,
		    listValues, 1);
	    String clientData = LoadServerHelper.getValue("clientData", attributes,
		    listValues, 1);
	    String showIfInstalled = LoadServerHelper.getValue("showIfInstalled", attributes,
		    listValues, 1);
	    String hideIfInstalled = LoadServerHelper.getValue("hideIfInstalled", attributes,
		    listValues, 1);
	    String defaultComments = LoadServerHelper.getValue("defaultComments", attributes,
		    listValues, 1);

	    // An absent defaultComments is passed to the service as an empty string, never as null.
	    if (defaultComments == null) {
		defaultComments = "";
	    }
			
	    //hide a pref if the properties' condition is not satisfied
	    if (isHide(showIfInstalled, hideIfInstalled)) {
		// HIDDEN matches none of the names checked below, so a hidden definition falls into the
		// final else branch and gets visibility 1.
		visibility = "HIDDEN";
	    }
			
	    if (clientOverrideString != null) {
		clientOverride = Boolean.valueOf(clientOverrideString);
	    }

	    // These lines print on every row, whether or not VERBOSE is set.
	    System.out.println("name                        :" + name);
	    System.out.println("categoryName                :" + categoryName);
	    System.out.println("displayName                 :" + displayName);
	    System.out.println("description                 :" + description);
	    System.out.println("longDescription             :" + longDescription);
	    System.out.println("visibility                  :" + visibility);
	    System.out.println("defaultValue                :" + defaultValue);
	    System.out.println("handler                     :" + handler);
	    System.out.println("clientOverride              :" + clientOverride);
	    System.out.println("clientDelegate              :" + clientDelegate);
	    System.out.println("clientData                  :" + clientData);
	    System.out.println("showIfInstalled             :" + showIfInstalled);
	    System.out.println("hideIfInstalled             :" + hideIfInstalled);
	    System.out.println("defaultComments             :" + defaultComments);

	    try {
		// Used only as a check: the results are thrown away, and a handler or delegate name these
		// parsers reject ends the row through isFailThrough() before any visibility work. The
		// delegate is checked only when given.
		PreferenceDefinition.handlerFromString(handler);
		if (clientDelegate != null )
		    PreferenceDefinition.clientDelegateFromString(clientDelegate);
	    }catch (Exception ex) {
		LoadServerHelper.printMessage("\nCreate Preference Definition Failed ("
			+ defName + "): " + ex.getLocalizedMessage());
		return isFailThrough();
	    }
			
	    // visibility bits; 1 marks an unknown visibility
	    int vis = 0;
	    // Commas give a combined visibility. A null visibility throws here and is reported by the
	    // generic catch at the end of the method.
	    String[] visList = visibility.split(",");

	    // With more than one entry, only PROJECT, PRODUCT and LIBRARY may be combined, and any
	    // other entry forces 1. Example: "PROJECT,PRODUCT" gives 64|128 = 192, while
	    // "PROJECT,SITE" gives 1.
	    if (visList.length > 1){
		boolean hasProjectVis = false;
		boolean hasProductVis = false;
		boolean hasLibraryVis = false;
		for (int i=0; i<visList.length; i++){
		    if (visList[i] != null){
			if (visList[i].equalsIgnoreCase(VISIBILITY_PROJECT_STRING)){
			    hasProjectVis = true;
			}
			else if (visList[i].equalsIgnoreCase(VISIBILITY_PRODUCT_STRING)){
			    hasProductVis = true;
			}
			else if (visList[i].equalsIgnoreCase(VISIBILITY_LIBRARY_STRING)){
			    hasLibraryVis = true;
			}
			else {
			    // Matching is exact apart from case, so "PROJECT, PRODUCT" (with a space) gives
			    // the entry " PRODUCT", which matches nothing and sets 1.
			    vis = 1;
			}
		    }
		}
		// The flags are ORed in only if no entry was unknown, so a value of 1 is never mixed with
		// other bits.
		if (vis != 1){
		    if (hasProjectVis == true){
			vis |= 64;
		    }			
		    if (hasProductVis == true){
			vis |= 128;
		    }			
		    if (hasLibraryVis == true){
			vis |= 256;
		    }			
		}
	    }
	    else {			
		// A single name maps to one bit: USER_ONLY 32, USER 16, CONTAINER 8, ORGANIZATION 4, SITE
		// 2, PROJECT 64, PRODUCT 128, LIBRARY 256. Anything else, HIDDEN included, gives 1.
		if (visibility.equalsIgnoreCase(VISIBILITY_USER_ONLY_STRING)) {
		    vis = 32;
		} else if (visibility.equalsIgnoreCase(VISIBILITY_USER_STRING)) {
		    vis = 16;
		} else if (visibility.equalsIgnoreCase(VISIBILITY_CONTAINER_STRING)) {
		    vis = 8;
		} else if (visibility.equalsIgnoreCase(VISIBILITY_ORG_STRING)) {
		    vis = 4;
		} else if (visibility.equalsIgnoreCase(VISIBILITY_SITE_STRING)) {
		    vis = 2;
		} else if (visibility.equalsIgnoreCase(VISIBILITY_PROJECT_STRING)) {
		    vis = 64;
		} else if (visibility.equalsIgnoreCase(VISIBILITY_PRODUCT_STRING)) {
		    vis = 128;
		} else if (visibility.equalsIgnoreCase(VISIBILITY_LIBRARY_STRING)) {
		    vis = 256;
		} else {
		    vis = 1;
		}
	    }

	    // Groups as (displayName present and longDescription present) or vis equal to 1. So a row
	    // with visibility 1 is created even without those two attributes, and every other row
	    // needs both.
	    if (displayName != null && longDescription!=null || vis==1) {
		preferenceDefinition = preferenceFwd.createPreferenceDefinition(
			name, categoryName,
			AbstractPreference.resourceName(displayName),
			AbstractPreference.resourceKey(displayName),
			AbstractPreference.resourceName(description),
			AbstractPreference.resourceKey(description),
			AbstractPreference.resourceName(longDescription),
			AbstractPreference.resourceKey(longDescription), vis,
			handler, defaultValue, clientOverride, clientDelegate,
			clientData, defaultComments);

		result.addElement(preferenceDefinition);
		if (VERBOSE) {
		    System.out.println("New preferenceDefinition = " + defName);
		}
		return true;
	    }
	    else {
		// Each missing attribute gets its own localized message. The method then leaves the try
		// block and returns isFailThrough().
		if (displayName==null){
		    String[] args = new String[1];
		    args[0] = "displayName";
		    LoadServerHelper.printMessage(WTMessage.getLocalizedMessage(
			RESOURCE, "PREFERENCE_LOAD_ERROR_MISSING_VALUE",
			args));
		}
		if (longDescription==null){
		    String[] args = new String[1];
		    args[0] = "longDescription";
		    LoadServerHelper.printMessage(WTMessage.getLocalizedMessage(
			RESOURCE,"PREFERENCE_LOAD_ERROR_MISSING_VALUE",
			args));
		}
	    }
	} catch (WTException wte) {
	    LoadServerHelper.printMessage("\nCreate Preference Definition Failed ("
		    + defName + "): " + wte.getLocalizedMessage());
	    wte.printStackTrace();
	}
	catch (Exception e) {
	    LoadServerHelper.printMessage("\nCreate Preference Definition Failed ("
		    + defName + "): " + e.getMessage());
	    e.printStackTrace();
	}
	// Reached from the missing-value branch and from both catches; the handler-check failure
	// returns earlier with the same value.
	return isFailThrough();
    }

    /**
     * Deletes the definition with the given name through the service. Nothing is added to result.
     */
    public static boolean deletePreferenceDefinition(Hashtable attributes,
	    Hashtable listValues, Vector result) {

	String defName = null;
	try {
	    String name = LoadServerHelper.getValue("name", attributes,
		    listValues, 0);
	    defName = name;
	    preferenceFwd.deletePreferenceDefinition(name);
	    if (VERBOSE) {
		System.out
			.println("Deleted preferenceDefinition = " + defName);
	    }
	    return true;
	} catch (WTException wte) {
	    LoadServerHelper.printMessage("\nDelete Preference Definition Failed ("
		    + defName + "): " + wte.getLocalizedMessage());
	    wte.printStackTrace();
	} catch (Exception e) {
	    LoadServerHelper.printMessage("\nDelete Preference Definition Failed ("
		    + defName + "): " + e.getMessage());
	    e.printStackTrace();
	}
	return isFailThrough();
    }

    /**
     * Links the named definition to the named client; both attributes are read with the same flag
     * as name. Nothing is added to result.
     */
    public static boolean setClientDefinitionLink(Hashtable attributes,
	    Hashtable listValues, Vector result) {

	String defName = null;
	String clientName = null;

	try {
	    String name = LoadServerHelper.getValue("name", attributes,
		    listValues, 0);
	    defName = name;
	    String clientNameStr = LoadServerHelper.getValue("clientName", attributes,
		    listValues, 0);
	    clientName = clientNameStr;

	    preferenceFwd.setClientDefinitionLink(name, clientName);
	    if (VERBOSE) {
		System.out.println("setClientDefinitionLink Success ("
			+ defName + "," + clientName + "): ");
	    }
	    return true;
	} catch (WTException wte) {
	    LoadServerHelper.printMessage("\nsetClientDefinitionLink Failed ("
		    + defName + "," + clientName + "): "
		    + wte.getLocalizedMessage());
	    wte.printStackTrace();
	} catch (Exception e) {
	    LoadServerHelper.printMessage("\nsetClientDefinitionLink Failed ("
		    + defName + "," + clientName + "): " + e.getMessage());
	    e.printStackTrace();
	}
	return isFailThrough();
    }

    /**
     * Removes the link between the named definition and client. Apart from the service call and
     * messages, it matches setClientDefinitionLink.
     */
    public static boolean deleteClientDefinitionLink(Hashtable attributes,
	    Hashtable listValues, Vector result) {

	String defName = null;
	String clientName = null;

	try {
	    String name = LoadServerHelper.getValue("name", attributes,
		    listValues, 0);
	    defName = name;
	    String clientNameStr = LoadServerHelper.getValue("clientName", attributes,
		    listValues, 0);
	    clientName = clientNameStr;

	    preferenceFwd.deleteClientDefinitionLink(name, clientName);
	    if (VERBOSE) {
		System.out.println("deleteClientDefinitionLink Success ("
			+ defName + "," + clientName + "): ");
	    }
	    return true;
	} catch (WTException wte) {
	    LoadServerHelper.printMessage("\ndeleteClientDefinitionLink Failed ("
		    + defName + "," + clientName + "): "
		    + wte.getLocalizedMessage());
	    wte.printStackTrace();
	} catch (Exception e) {
	    LoadServerHelper.printMessage("\ndeleteClientDefinitionLink Failed ("
		    + defName + "," + clientName + "): " + e.getMessage());
	    e.printStackTrace();
	}
	return isFailThrough();
    }

    /**
     * Loads one single-valued instance. The definition must already exist, because its handler
     * parses the text value before createPreferenceInstanceInternal picks the level and stores it.
     */
    public static boolean createPreferenceInstance(Hashtable attributes,
	    Hashtable listValues, Vector result) {

	String instanceName = null;
	String clientName = null;

	try {
	    String name = LoadServerHelper.getValue("name", attributes,
		    listValues, 0);
	    instanceName = name;
	    String containerClass = LoadServerHelper.getValue("containerClass", attributes,
		    listValues, 1);

	    String containerName = LoadServerHelper.getValue("containerName", attributes,
		    listValues, 1);
	    String organizationName = LoadServerHelper.getValue("organization", attributes,
		    listValues, 1);
	    String parentContainerPath = LoadServerHelper.getValue("parentContainerPath", attributes,
		    listValues, 1);
	    String user = LoadServerHelper.getValue("user", attributes,
		    listValues, 1);
	    String clientNameStr = LoadServerHelper.getValue("clientName", attributes,
		    listValues, 1);
	    String value = LoadServerHelper.getValue("value", attributes,
		    listValues, 2);
	    String lockString = LoadServerHelper.getValue("lock", attributes,
		    listValues, 1);
	    String lockOnlyString = LoadServerHelper.getValue("lockOnly", attributes,
		    listValues, 1);
	    // lock and lockOnly default to FALSE when absent, and any text other than "true" (in any
	    // case) also gives FALSE.
	    Boolean lock = lockString!=null?Boolean.valueOf(lockString):Boolean.FALSE;
	    Boolean lockOnly = lockOnlyString!=null?Boolean.valueOf(lockOnlyString):Boolean.FALSE;
	    String comments = LoadServerHelper.getValue("comments", attributes,
		    listValues, 1);
	    clientName = clientNameStr;

	    System.out.println("name                  :" + name);
	    System.out.println("containerClass        :" + containerClass);
	    System.out.println("containerName         :" + containerName);
	    System.out.println("organization          :" + organizationName);
	    System.out.println("parentContainerPath   :" + parentContainerPath);
	    System.out.println("user                  :" + user);
	    System.out.println("clientName            :" + clientName);
	    System.out.println("value                 :" + value);
	    System.out.println("locked                :" + lock);
	    System.out.println("comments                 :" + comments);

	    // No definition means no handler to parse the value, so the row fails here; for that
	    // reason definition rows must be loaded before their instance rows.
	    PreferenceDefinition def = preferenceFwd.getPreferenceDefinition(name);
	    if (def == null ){
		System.out.println("PreferenceInstance load failed.");
		return isFailThrough();
	    }
			
	    PreferenceValueHandler pvh = def.theHandler();
			
	    if (pvh == null ){
		System.out.println("PreferenceInstance load failed.");
		return isFailThrough();
	    }			
						
	    // The text value becomes the handler's object form here, so a value the handler cannot
	    // parse throws before any level is chosen.
	    return createPreferenceInstanceInternal(def, pvh, containerClass,
		    containerName,organizationName, parentContainerPath, user,clientNameStr,
		    pvh.stringToObject(value), lock, lockOnly, comments, false);
	}
	catch(WTException wte) {
	    // This message is printed for any WTException in this method, whether from the definition
	    // lookup, the handler or the value parsing.
	    LoadServerHelper.printMessage("\nCreate Preference Instance failed ("
		    + instanceName + ":" + clientName
		    + ") invalid locked value");
	    wte.printStackTrace();
	}
	catch (Exception e) {
	    LoadServerHelper.printMessage("\nCreate Preference Instance Failed ("
		    + instanceName + ":" + clientName + "): " + e.getMessage());
	    e.printStackTrace();
	}
	return isFailThrough();
    }
	
    /**
     * Shared by createPreferenceInstance and endMVPreferenceInstance. The value is set
     * at organization, container, user or site level, in that order of precedence.
     * With lockOnly, an existing value at the same level and client is kept.
     */
    private static boolean createPreferenceInstanceInternal(PreferenceDefinition def,	
		PreferenceValueHandler pvh, String containerClass, String containerName,
		String organizationName, String parentContainerPath, String user,
		String clientNameStr, Object value, Boolean lock, Boolean lockOnly, 
		String comments, boolean mvPreference) {
	    // Comments are normalized to an empty string for every level, including the multi-valued
	    // path, whose begin row has already done the same.
	    if (comments == null) {
		comments = "";
	    }
	    // A null or blank client name falls back to the default client name, the same one
	    // isInstanceOfClient uses.
	    if (clientNameStr == null || clientNameStr.trim().length() == 0 ) {
		clientNameStr = "WINDCHILL";
	    }
	    String defName = def.getName();
	    try {				
		// A non-blank organization takes precedence over every other target attribute: the
		// organization is resolved, then its org container, and the value is set there.
		if (organizationName != null && organizationName.trim().length() > 0 ) {
		    WTOrganization org = LoadPart.getOrganization((String) null, organizationName);
		    OrgContainer cont = WTContainerHelper.service.getOrgContainer(org);
		    // lockOnly reads the current org-level instance and, if it belongs to this level and
		    // client, replaces value with the stored value. setValue then rewrites the same value
		    // and applies only the new lock flag.
		    if ( lockOnly ) {
			try {
			    PreferenceInstance pi = preferenceFwd.getPreferenceInstance(defName, clientNameStr, cont);
			    // 4 is the bit createPreferenceDefinition uses for ORGANIZATION, so only an
			    // instance stored at org level counts; a value inherited from another level is not
			    // reused.
			    if ( pi!= null && pi.getInstanceType().intValue() == 4 && isInstanceOfClient(pi, clientNameStr) ) {
				if ( !mvPreference ) {
				    value = pvh.getValue(pi);
				}
				else {
				    // For the multi-valued path, the existing instance is wrapped in a collection
				    // so the service can return its multi-valued entries, which then replace the
				    // set loaded from the rows.
				    WTCollection col = new WTHashSet();
				    col.add(pi); 
				    value = preferenceFwd.getMultiValuedPreferenceInstances(col);
				}
			    }
			}
			catch(Exception ignore) {}
		    }
		    // Any failure while reading the existing instance is ignored, so lockOnly then falls
		    // back to storing the loaded value.
		    preferenceFwd.setValue(defName, clientNameStr, value, lock, cont,
			comments);
		}
		else {
		    // containerClass and containerName take effect only with a non-blank
		    // parentContainerPath; without one they are ignored and the row goes on to the user or
		    // site level.
		    if ( parentContainerPath != null && parentContainerPath.trim().length() > 0 ) {
			// Both parts are needed to build the path; if either is missing the row fails and
			// nothing is written.
			if ( containerClass == null || containerName == null) {
			    LoadServerHelper.printMessage("\n Need to specify containerName and containerClass.");

			    return isFailThrough();
			}
			// Example: parentContainerPath "/wt.inf.container.OrgContainer=TestOrg" with
			// containerClass wt.projmgmt.admin.Project2 and containerName TestProject gives
			// "/wt.inf.container.OrgContainer=TestOrg/wt.projmgmt.admin.Project2=TestProject".
			String containerPath = parentContainerPath + "/" + containerClass + "=" + containerName;
			WTContainer cont = (WTContainer) WTContainerHelper.service.getByPath(containerPath).getObject();
			if ( lockOnly ) {
			    try {
				// The null user asks for the container-level instance itself, not one seen through
				// a user.
				PreferenceInstance pi = preferenceFwd.getPreferenceInstance(defName, clientNameStr, cont, (WTUser) null);
				// 8 is the CONTAINER bit, so the stored value is reused only when the instance
				// found sits at container level for this client.
				if ( pi!= null && pi.getInstanceType().intValue() == 8 && isInstanceOfClient(pi, clientNameStr) ) {
				    if ( !mvPreference ) {
					value = pvh.getValue(pi);
				    }
				    else {
					WTCollection col = new WTHashSet();
					col.add(pi); 
					value = preferenceFwd.getMultiValuedPreferenceInstances(col);
				    }                                                             
				}      
			    }
			    catch(Exception ignore) {}
			}
			preferenceFwd.setValue(defName, clientNameStr, value, lock, cont,
				comments);
		    }
		    else {
			// The user level applies only when no organization and no container path are given. It
			// calls the setValue overload that takes the user and comments.
			if ( user != null && user.trim().length() > 0) {
			    WTUser userInstance = null;
							
			    // Every match is walked and the last one found is kept, so with several users of
			    // the same name the final element returned wins.
			    Enumeration allUsers = OrganizationServicesHelper.manager.findUser("name", user);
			    while (allUsers.hasMoreElements()) {
				userInstance = (WTUser)allUsers.nextElement();
				if (VERBOSE) {
				    System.out
					    .println("Located user "
						    + user);
				}
			    }							
							
			    // No matching user fails the row with the localized user-not-found message from
			    // the part resource bundle.
			    if (userInstance == null) {
				String[] messageArgs = new String[1];
				messageArgs[0] = user;
				LoadServerHelper
					.printMessage("\n"
						+ WTMessage
						.getLocalizedMessage(
							PART_RESOURCE,
							"201",
							messageArgs));
				return isFailThrough();
			    }
			    preferenceFwd.setValue(defName, clientNameStr, value,
				    userInstance, comments);
			}
			else {
			    // With no organization, container path or user, the value is set at site level.
			    if ( lockOnly ) {
				try {
				    PreferenceInstance pi = preferenceFwd.getPreferenceInstance(defName, clientNameStr);
				    // 2 is the SITE bit, so lockOnly reuses only a site-level instance belonging
				    // to the requested client.
				    if ( pi!= null && pi.getInstanceType().intValue() == 2 && isInstanceOfClient(pi, clientNameStr) ) {
					if ( !mvPreference ) {
					    value = pvh.getValue(pi);
					}
					else {
					    WTCollection col = new WTHashSet();
					    col.add(pi); 
					    value = preferenceFwd.getMultiValuedPreferenceInstances(col);
					}                                                             
				    }      
				}
				catch(Exception ignore) {}
			    }
			    preferenceFwd.setValue(defName, clientNameStr, value, lock, comments);
			}
		    }
		}
		if (VERBOSE) {
		    System.out.println("New preferenceInstance = " + defName);
		}
		// Reached after any of the four setValue calls; a service failure instead goes to the
		// catches below and returns isFailThrough().
		return true;
	    }
	    catch (WTException wte) {
		LoadServerHelper.printMessage("\nCreate Preference Instance failed ("
			+ defName + ":" + clientNameStr + "): "
			+ wte.getLocalizedMessage());
		wte.printStackTrace();
	    }
	    catch (Exception e) {
		    LoadServerHelper.printMessage("\nCreate Preference Instance Failed ("
			+ defName + ":" + clientNameStr + "): " + e.getMessage());
		    e.printStackTrace();
	    }
	    return isFailThrough();
	}

    /**
     * Deletes an instance at one level, with the same precedence as creation: organization, then
     * parentContainerPath with containerClass and containerName, then user, then site. Each level
     * has its own delete call on the service.
     */
    public static boolean deletePreferenceInstance(Hashtable attributes,
	    Hashtable listValues, Vector result) {

	String instanceName = null;
	String clientName = null;
	try {
	    String name = LoadServerHelper.getValue("name", attributes,
		    listValues, 0);
	    instanceName = name;
	    String containerClass = LoadServerHelper.getValue("containerClass", attributes,
		    listValues, 1);
	    String containerName = LoadServerHelper.getValue("containerName", attributes,
		    listValues, 1);
	    String organizationName = LoadServerHelper.getValue("organization", attributes,
		    listValues, 1);
	    String parentContainerPath = LoadServerHelper.getValue("parentContainerPath", attributes,
		    listValues, 1);
	    String user = LoadServerHelper.getValue("user", attributes,
		    listValues, 1);
	    String clientNameStr = LoadServerHelper.getValue("clientName", attributes,
		    listValues, 1);

	    // A blank client name defaults before it is printed and used, so the log and failure
	    // messages show the name actually used for the delete.
	    if (clientNameStr == null || clientNameStr.trim().length() == 0) {
		clientNameStr = "WINDCHILL";
	    }
	    clientName = clientNameStr;
			
	    System.out.println("name                  :" + name);
	    System.out.println("containerClass        :" + containerClass);
	    System.out.println("containerName         :" + containerName);
	    System.out.println("organization          :" + organizationName);
	    System.out.println("parentContainerPath   :" + parentContainerPath);
	    System.out.println("user                  :" + user);
	    System.out.println("clientName            :" + clientName);
			
	    // The organization branch deletes only the org container's instance for this definition
	    // and client; other levels are left untouched.
	    if (organizationName != null && organizationName.trim().length() > 0 ) {
		WTOrganization org = LoadPart.getOrganization((String) null, organizationName);
		OrgContainer cont = WTContainerHelper.service.getOrgContainer(org);
		preferenceFwd.deleteOrgContainerPreferenceInstance(name, clientNameStr, cont);
	    }
	    else {
		if ( parentContainerPath != null && parentContainerPath.trim().length() > 0 ) {
		    if ( containerClass == null || containerName == null) {
			LoadServerHelper.printMessage("\n Need to specify containerName and containerClass.");
			return isFailThrough();
		    }

		    // The path is built exactly as in createPreferenceInstanceInternal, so a row deletes
		    // at the same container a matching create row would have written to.
		    String containerPath = parentContainerPath + "/" + containerClass + "=" + containerName;
		    WTContainer cont = (WTContainer) WTContainerHelper.service.getByPath(containerPath).getObject();
		    preferenceFwd.deleteWTContainerPreferenceInstance(name, clientNameStr, cont);
		}
		else {
		    if (  user != null && user.trim().length() > 0) {
			WTUser userInstance = null;

			// As in creation, the last user with that name is used, and a missing user fails the
			// row before any delete.
			Enumeration allUsers = OrganizationServicesHelper.manager.findUser("name", user);
			while (allUsers.hasMoreElements()) {
			    userInstance = (WTUser)allUsers.nextElement();
			    if (VERBOSE) {
				System.out .println("Located user " + user);
			    }
			}
						
			if (userInstance == null) {
			    String[] messageArgs = new String[1];
			    messageArgs[0] = user;
			    LoadServerHelper
				    .printMessage("\n"
					    + WTMessage
					    .getLocalizedMessage(
						    PART_RESOURCE,
						    "201",
						    messageArgs));
			    return isFailThrough();
			}

			preferenceFwd.deleteWTUserPreferenceInstance(name, clientNameStr, userInstance);
		    }
		    else {
			// The site-level delete is the fallback whenever no other target attribute is set.
			preferenceFwd.deleteSitePreferenceInstance(name, clientNameStr);
		    }
		}
	    }

	    if (VERBOSE) {
		System.out.println("Deleted preferenceInstance = " + instanceName+":"+clientName);
	    }
	    return true;
	} catch (WTException wte) {
	    LoadServerHelper.printMessage("\nDelete Preference Instance Failed ("
		    + instanceName+":"+clientName + "): " + wte.getLocalizedMessage());
	    wte.printStackTrace();
	} catch (Exception e) {
	    LoadServerHelper.printMessage("\nDelete Preference Instance Failed ("
		    + instanceName+":"+clientName + "): " + e.getMessage());
	    e.printStackTrace();
	}
	return isFailThrough();
    }
	
    /**
     * Opens a multi-valued instance: the target attributes are stored in a fresh map in the
     * current MethodContext for the following mvPreferenceInstance rows and the closing
     * endMVPreferenceInstance. Without a context the row fails.
     */
    public static boolean beginMVPreferenceInstance(Hashtable attributes,
	    Hashtable listValues, Vector result) {		
	    MethodContext ctx = MethodContext.getContext();
	    if ( ctx != null) {
		// A map still present means an earlier begin was never closed by an end row, so this begin
		// is refused and that earlier map stays in place.
		Map pref = (Map) ctx.get(MV_PREFERENCE_INSTANCE);
		if ( pref != null ) {
		    LoadServerHelper.printMessage("\nCreate MultValuedPreference Instance was in process."); 
					
		    return isFailThrough();                                                         
		}
		// The map is stored before any attribute is read, so if reading throws, the map stays and
		// a later begin is refused until an end row removes it.
		Map preferenceInfo = new HashMap();
		ctx.put(MV_PREFERENCE_INSTANCE, preferenceInfo);
					
		String name = LoadServerHelper.getValue("name", attributes,
			listValues, 0);					
		String containerClass = LoadServerHelper.getValue("containerClass", attributes,
			listValues, 1);
		String containerName = LoadServerHelper.getValue("containerName", attributes,
			listValues, 1);
		String organizationName = LoadServerHelper.getValue("organization", attributes,
			listValues, 1);
		String parentContainerPath = LoadServerHelper.getValue("parentContainerPath", attributes,
			listValues, 1);
		String user = LoadServerHelper.getValue("user", attributes,
			listValues, 1);
		String clientNameStr = LoadServerHelper.getValue("clientName", attributes,
			listValues, 1);
		String lockString = LoadServerHelper.getValue("lock", attributes,
			listValues, 1);
		String lockOnlyString = LoadServerHelper.getValue("lockOnly", attributes,
			listValues, 1);
		String comments = LoadServerHelper.getValue("comments", attributes,
			listValues, 1);
		if ( comments == null ) {
		    comments="";
		}
					
		Boolean lock = lockString==null?Boolean.FALSE:Boolean.valueOf(lockString);
		Boolean lockOnly = lockOnlyString==null?Boolean.FALSE:Boolean.valueOf(lockOnlyString);
		if (clientNameStr == null || clientNameStr.trim().length() == 0) {
		    clientNameStr = "WINDCHILL";
		}
					
		System.out.println("name                  :" + name);
		System.out.println("comments              :" + comments);
		System.out.println("containerClass        :" + containerClass);
		System.out.println("containerName         :" + containerName);
		System.out.println("organization          :" + organizationName);
		System.out.println("parentContainerPath   :" + parentContainerPath);
		System.out.println("user                  :" + user);
		System.out.println("clientName            :" + clientNameStr);
		System.out.println("locked                :" + lock);
		System.out.println("lockOnly              :" + lockOnly);
					
		// Keys match those endMVPreferenceInstance reads back. lock and lockOnly are stored as
		// Boolean objects, and the client name is stored already defaulted.
		preferenceInfo.put("name", name);
		preferenceInfo.put("comments", comments);
		preferenceInfo.put("containerClass", containerClass);
		preferenceInfo.put("containerName", containerName);
		preferenceInfo.put("organization", organizationName);
		preferenceInfo.put("parentContainerPath", parentContainerPath);
		preferenceInfo.put("user", user);
		preferenceInfo.put("clientName", clientNameStr);
		preferenceInfo.put("lock", lock);
		preferenceInfo.put("lockOnly", lockOnly);
					
		return true;					
	    }
	    LoadServerHelper.printMessage("\nGet Method Context Failed");
	    return isFailThrough();		
	}
	
	/**
	 * Adds one key/value entry to the set in the open multi-valued map. Each entry has its own
	 * lock flag, defaulting to FALSE.
	 */
	public static boolean mvPreferenceInstance(Hashtable attributes, Hashtable listValues, Vector result) {
		
		MethodContext ctx = MethodContext.getContext();
		if ( ctx != null) {
			Map preferenceInfo = (Map) ctx.get(MV_PREFERENCE_INSTANCE);
			// With no open begin, the entry is dropped and the row still reports true, so the
			// failthrough setting plays no part here.
			if ( preferenceInfo == null ) {
				LoadServerHelper.printMessage("\nno begin multi value preference defined - value will be ignored"); 
				
				return true;					
			}
			// The set is created on the first entry; endMVPreferenceInstance treats a missing set
			// the same as an empty one.
			Set mvSet = (Set)preferenceInfo.get(MV_PREFERENCE_INST_SET);
			if ( mvSet == null) {
				mvSet = new HashSet();
				preferenceInfo.put(MV_PREFERENCE_INST_SET, mvSet);
			}
			 try {
				Map mValues = new HashMap();
				String propValueKey = LoadServerHelper.getValue("valuekey", attributes,
					listValues, 0);
				String propValueValue = LoadServerHelper.getValue("value", attributes,
					listValues, 1);
				String lockString = LoadServerHelper.getValue("lock", attributes,
						listValues, 1);
				Boolean lock = lockString==null?Boolean.FALSE:Boolean.valueOf(lockString);
				// Entries go into a HashSet, so their order is not kept, and whether two equal
				// key/value entries merge depends on the entry class's equals.
				MultiValuedPreferenceInstance pi = MultiValuedPreferenceInstance.newMultiValuedPreferenceInstance();
				pi.setValueKey(propValueKey);
				pi.setValueValue(propValueValue);
				pi.setLocked(lock);
				System.out.println("valuekey    :" + propValueKey);
				System.out.println("value       :" + propValueValue);
				System.out.println("lock        :" + lock);
				mvSet.add(pi);
				return true;
			} catch (Exception e) {
				LoadServerHelper.printMessage("\nCreate MultiValuedPreference Instance failed."); 
				e.printStackTrace();
			}		
			// Reached only when building or adding the entry throws.
			return isFailThrough();
		}
		LoadServerHelper.printMessage("\nGet Method Context Failed");
		return isFailThrough();
	}
	
	/**
	 * Closes a multi-valued instance: it reads the stored map, resolves the definition and
	 * handler, and passes the collected set as the value to createPreferenceInstanceInternal. The
	 * map is removed from the context on every path after the two checks below.
	 */
	public static boolean endMVPreferenceInstance(Hashtable attributes, Hashtable listValues, Vector result) {
	    MethodContext ctx = MethodContext.getContext();
	    if  ( ctx == null) {
		LoadServerHelper.printMessage("\nGet Method Context Failed");
		return isFailThrough();
	    }
	    Map preferenceInfo = (Map) ctx.get(MV_PREFERENCE_INSTANCE);
	    if ( preferenceInfo == null ) {
		LoadServerHelper.printMessage("\nGet multi valued preference instances failed");
		return isFailThrough();
	    }
	    String name = (String) preferenceInfo.get("name");
	    String comment = (String) preferenceInfo.get("comments");
	    String containerClass = (String) preferenceInfo.get("containerClass");
	    String containerName = (String) preferenceInfo.get("containerName");
	    String organizationName = (String) preferenceInfo.get("organization");
	    String parentContainerPath = (String) preferenceInfo.get("parentContainerPath");
	    String user = (String) preferenceInfo.get("user");
	    String clientNameStr = (String) preferenceInfo.get("clientName");	
	    Boolean lock = (Boolean) preferenceInfo.get("lock");
	    Boolean lockOnly = (Boolean) preferenceInfo.get("lockOnly");

	    try {
		// When the definition or handler is missing, the map is removed before returning, so a new
		// begin row can start.
		PreferenceDefinition def = preferenceFwd.getPreferenceDefinition(name);
		if (def == null ){
		    System.out.println("PreferenceInstance load failed.");
		    if ( ctx.get(MV_PREFERENCE_INSTANCE )!= null ) {
			ctx.remove(MV_PREFERENCE_INSTANCE);
		    }
		    return isFailThrough();
		}

		PreferenceValueHandler pvh = def.theHandler();

		if (pvh==null ){
		    System.out.println("PreferenceInstance load failed.");
		    if ( ctx.get(MV_PREFERENCE_INSTANCE )!= null ) {
			ctx.remove(MV_PREFERENCE_INSTANCE);
		    }
		    return isFailThrough();
		}			
		// By default the set is the one the mv rows built. A MultiValuedPreferenceHandler instead
		// receives the whole stored map, and the set is taken from the map it returns.
		Set mvSet = (Set)preferenceInfo.get(MV_PREFERENCE_INST_SET);
		if ( pvh instanceof MultiValuedPreferenceHandler ) {
		    mvSet = (Set)((MultiValuedPreferenceHandler) pvh).getValue(preferenceInfo).get(MV_PREFERENCE_INST_SET);
		}
		// No entries means no write at all, and the row succeeds even though no instance is
		// created.
		if ( mvSet == null || mvSet.size() == 0 ) {
		    // nothing to do
		    if ( ctx.get(MV_PREFERENCE_INSTANCE )!= null ) {
			ctx.remove(MV_PREFERENCE_INSTANCE);
		    }
		    return true;
		}
		// The final argument true makes lockOnly fetch the existing multi-valued entries in place
		// of reading a single value.
		return createPreferenceInstanceInternal(def, pvh, containerClass, containerName,
			organizationName, parentContainerPath, user, clientNameStr, mvSet, lock, lockOnly, comment, true);
	    }
	    catch(WTException wte) {
		// This message is printed for any WTException thrown from the definition lookup or the
		// handler.
		LoadServerHelper.printMessage("\nCreate Preference Instance failed ("
			+ name + ":" + clientNameStr
			+ ") invalid locked value");
		wte.printStackTrace();
	    }
	    catch (Exception e) {
		LoadServerHelper.printMessage("\nCreate Preference Instance Failed ("
			+ name + ":" + clientNameStr + "): " + e.getMessage());
		e.printStackTrace();
	    }
	    finally {
		// Runs after every return inside the try, so the context is cleared whether the write
		// succeeded, failed or was skipped.
		if ( ctx.get(MV_PREFERENCE_INSTANCE )!= null ) {
		    ctx.remove(MV_PREFERENCE_INSTANCE);
		}
	    }
	    return isFailThrough();
	}

	/**
	 * Tells whether an existing instance belongs to the given client. A null name means the
	 * default client, and an instance with no client never matches.
	 */
	private static boolean isInstanceOfClient(PreferenceInstance pi, String clientName) {
	    if ( clientName == null ) {
		clientName = "WINDCHILL";
	    }
	    // The names are compared with equals, so case must match exactly.
	    return pi.getClient() == null?false:clientName.equals(pi.getClient().getName());
	}

	/**
	 * 
	 * @param showIfInstalled
	 * @param hideIfInstalled
	 * @return true if hide this pref
	 */
	private static boolean isHide(String showIfInstalled, String hideIfInstalled) {
		boolean bInstalled = false;
		// showIfInstalled wins when both are given: the preference is hidden when none of its
		// listed properties are installed. hideIfInstalled is checked only when showIfInstalled is
		// null or empty. Example: showIfInstalled "a,b" with neither installed returns true.
		if (showIfInstalled != null && !showIfInstalled.equals("")) {
			bInstalled = !isAnyInstalled(showIfInstalled);
		}
		else if (hideIfInstalled != null && !hideIfInstalled.equals("")) {
			// Hidden when at least one listed property is installed; with both attributes null or
			// empty, nothing is hidden.
			bInstalled = isAnyInstalled (hideIfInstalled);
		}
			
		return bInstalled;
	}
	
	/**
	 * Use by isHide to check if any props are installed 
	 * @param props a comma separated list of properties to check
	 * @return whether any of the properties are installed or not.
	 */
	private static boolean isAnyInstalled(String props) {
		// Entries are trimmed before the check, so "a, b" tests "a" and "b"; the loop stops at the
		// first installed one.
		String[] list = props.split(",");
		for (String i : list) {
			if (InstalledProperties.isInstalled(i.trim())) {
				return true;
			}
		}
		
		return false;
		
	}
	
	/**
	 * Attaches the named definition to the named category under the given role. All three
	 * attributes are read with the same flag as name and are printed on every call.
	 */
	public static boolean attachPreferenceDefinitionToPreferenceCategory(Hashtable attributes, Hashtable listValues, Vector result) {

	String defName = null;
	String categoryName =null;
	String categoryRole =null;
	
	try {
	    String name = LoadServerHelper.getValue("name", attributes, listValues, 0);
	    defName = name;			
	    categoryName = LoadServerHelper.getValue("categoryName", attributes, listValues, 0);
	    categoryRole = LoadServerHelper.getValue("categoryRole", attributes, listValues, 0);

	    System.out.println("name                        :" + name);
	    System.out.println("categoryName                :" + categoryName);
	    System.out.println("categoryRole                 :" + categoryRole);

	    // Nothing is added to result; as elsewhere, success returns true and a failure returns the
	    // failthrough result after logging all three names.
	    preferenceFwd.attachPreferenceDefinitionToPreferenceCategory(name, categoryName,categoryRole);
	    if (VERBOSE) {
		System.out.println("attachPreferenceDefinitionToPreferencecategory Success ("
			+ defName + "," + categoryName + ","+ categoryRole + "): ");
	    }
	    return true;
	} catch (WTException wte) {
	    LoadServerHelper.printMessage("\nattachPreferenceDefinitionToPreferencecategory Failed ("
		    + defName + "," + categoryName + ","+ categoryRole + "): "+ wte.getLocalizedMessage());
	    wte.printStackTrace();
	} catch (Exception e) {
	    LoadServerHelper.printMessage("\nattachPreferenceDefinitionToPreferencecategory Failed ("
		    + defName + "," + categoryName + ","+ categoryRole + "): " + e.getMessage());
	    e.printStackTrace();
	}
	return isFailThrough();
	}
	

}
