package wt.preference;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Objects;

import org.apache.log4j.Logger;

import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.log4j.LogR;
import wt.method.RemoteAccess;
import wt.org.DirectoryContextProvider;
import wt.org.OrganizationServicesHelper;
import wt.org.WTUser;
import wt.pds.StatementSpec;
import wt.query.ArrayExpression;
import wt.query.ClassAttribute;
import wt.query.OrderBy;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.util.WTException;

/**
 * Static helpers that export and import use to query preference objects and to convert visibility
 * between names and bit masks.
 */
public class PreferenceUtilityForExpImp implements RemoteAccess {
    
    /**
     * Visibility names used in both directions of the name-to-mask conversion; matching ignores
     * case.
     */
    private static final String VISIBILITY_USER_ONLY_STRING = "USER_ONLY";
    private static final String VISIBILITY_USER_STRING = "USER";
    private static final String VISIBILITY_CONTAINER_STRING = "CONTAINER";
    private static final String VISIBILITY_ORG_STRING = "ORGANIZATION";
    private static final String VISIBILITY_SITE_STRING = "SITE";
    private static final String VISIBILITY_HIDDEN_STRING = "HIDDEN";
    private static final String VISIBILITY_PROJECT_STRING = "PROJECT";
    private static final String VISIBILITY_PRODUCT_STRING = "PRODUCT";
    private static final String VISIBILITY_LIBRARY_STRING = "LIBRARY";


    private static Logger logger = LogR.getLogger("wt.preference");

    /**
     * Adds the preference instances matching the given filters to the list.
     *
     * @param preferenceInstArray list the found instances are added to
     * @param instanceType instance type to filter on, 0 for any
     * @param clientOid client id to filter on, or null
     * @param containerOrUserOid container or user ids to filter on, or null
     * @return the given list
     * @throws WTException 
     */
    public static ArrayList<PreferenceInstance> getPreferenceInstances(ArrayList<PreferenceInstance> preferenceInstArray,
                                                                       int instanceType, Long clientOid,
                                                                       Long[] containerOrUserOid) throws WTException {
        // Adds the instances joined to their definitions, filtered by client, instance type and
        // owner ids, in a fixed export order, to the caller's list.
        WTCollection resultColl = new WTArrayList(); // WTCollection to contain results.

        QuerySpec iQS = new QuerySpec();
        iQS.setAdvancedQueryEnabled(true);

        // Inserting PreferenceInstance and PreferenceDefinition classes:
        int insIndx = iQS.appendClassList(PreferenceInstance.class, true); // index into the from Clause
        int defIndx = iQS.appendClassList(PreferenceDefinition.class, false); // index into the from Clause
        // Joining each instance to its definition:
        SearchCondition sc = new SearchCondition(PreferenceDefinition.class, "thePersistInfo.theObjectIdentifier.id",
                                                 PreferenceInstance.class, "thePreferenceDefinitionReference.key.id");
        // Every instance is joined to its definition so the definition name can be used in the
        // ordering below.
        iQS.appendWhere(sc, new int[] { defIndx, insIndx });

        // added for client look up
        if (clientOid != null) {
            iQS.appendAnd();
            sc = new SearchCondition(PreferenceInstance.class, "clientReference.key.id", "=",
                                     clientOid);
            iQS.appendWhere(sc, new int[] {});
        }

        // added for instanceType look up
        if (instanceType != 0) {
            iQS.appendAnd();
            sc = new SearchCondition(PreferenceInstance.class, "instanceType", "=", instanceType);
            iQS.appendWhere(sc, new int[] {});
        }

        // added for containerOrUserOid look up retrieve all instances within the
        // listed containers or of the listed users.
        if (containerOrUserOid != null) {
            ClassAttribute items = null;

            // The owner filter applies only for types 8 and 4 (container reference) and 16 (user
            // reference); for any other type the id array is ignored.
            if (instanceType == 8) {
                items = new ClassAttribute(PreferenceInstance.class, "theWTContainerReference.key.id");

            } else if (instanceType == 16) {
                items = new ClassAttribute(PreferenceInstance.class, "theWTUserReference.key.id");

            } else if (instanceType == 4) {
                items = new ClassAttribute(PreferenceInstance.class, "theWTContainerReference.key.id");
            }

            if (items != null) {
                iQS.appendAnd();
                // An empty id array still produces an IN clause; callers should pass null rather
                // than an empty array to mean no filter.
                sc = new SearchCondition(items, "IN", new ArrayExpression(containerOrUserOid));
                iQS.appendWhere(sc, new int[] {});
            }
        }
        // Ordering by InstanceType:
        ClassAttribute instType = new ClassAttribute(PreferenceInstance.class, "instanceType");
        // The order keys are instance type, container, user, then definition name, so instances of
        // one owner stay together in the result.
        OrderBy obInstType = new OrderBy(instType, false);
        iQS.appendOrderBy(obInstType, new int[] { insIndx });

        // Ordering by Container class name
        ClassAttribute containerClassName = new ClassAttribute(PreferenceInstance.class,
                                                               "theWTContainerReference.key.classname");
        OrderBy obContainerClassName = new OrderBy(containerClassName, false);
        iQS.appendOrderBy(obContainerClassName, new int[] { insIndx });

        // Ordering by Container Id.
        ClassAttribute containerId = new ClassAttribute(PreferenceInstance.class, "theWTContainerReference.key.id");
        OrderBy obContainerId = new OrderBy(containerId, false);
        iQS.appendOrderBy(obContainerId, new int[] { insIndx });

        // Ordering by User Class Name
        ClassAttribute userClassName = new ClassAttribute(PreferenceInstance.class, "theWTUserReference.key.classname");
        OrderBy obUserClassName = new OrderBy(userClassName, false);
        iQS.appendOrderBy(obUserClassName, new int[] { insIndx });

        // Ordering by User Id.
        ClassAttribute userId = new ClassAttribute(PreferenceInstance.class, "theWTUserReference.key.id");
        OrderBy obUserId = new OrderBy(userId, false);
        iQS.appendOrderBy(obUserId, new int[] { insIndx });

        // ordering by preference definition name
        ClassAttribute prefDefName = new ClassAttribute(PreferenceDefinition.class, "name");
        OrderBy obPrefDefName = new OrderBy(prefDefName, false);
        iQS.appendOrderBy(obPrefDefName, new int[] { defIndx });

        // Executing Query:
        QueryResult qr = PersistenceHelper.manager.find((StatementSpec) iQS);

        if (qr.hasMoreElements()) {
            // Rows come back in the query order, and the array list keeps it.
            resultColl.addAll(qr);
        }
        Iterator itr = resultColl.persistableIterator();
        while (itr.hasNext()) {
            preferenceInstArray.add((PreferenceInstance) itr.next());
        }

        return preferenceInstArray;

    }

    /**
     * Returns the link between the named definition and the named client, or null if there is
     * none; if there are several, only the first row is used.
     */
    public static PreferenceClientDefinition getClientDefinitionLink(String prefDefName,
                                                                     String prefClientName) throws WTException {

        PreferenceClientDefinition pcdl = null;

        // create the query spec
        QuerySpec iQS = new QuerySpec();
        // query link PreferenceClientDefinition
        int linkIdx = iQS.appendClassList(PreferenceClientDefinition.class, true);
        int clientIdx = iQS.appendClassList(PreferenceClient.class, false);
        int definitionIdx = iQS.appendClassList(PreferenceDefinition.class, false);

        // query Definition
        SearchCondition sc = new SearchCondition(PreferenceDefinition.class, "name", "=", prefDefName,
                                                 false);
        iQS.appendWhere(sc, new int[] { definitionIdx });
        iQS.appendAnd();

        // query ClientPreference
        sc = new SearchCondition(PreferenceClient.class, "name", "=", prefClientName);
        iQS.appendWhere(sc, new int[] { clientIdx });
        iQS.appendAnd();

        // Create inner join between PreferenceClient and definitionClientLink
        sc = new SearchCondition(PreferenceClientDefinition.class, "roleAObjectRef.key.id", PreferenceClient.class,
                                 "thePersistInfo.theObjectIdentifier.id");
        iQS.appendWhere(sc, new int[] { linkIdx, clientIdx });
        iQS.appendAnd();

        // Create inner join between PreferenceDefinition and definitionClientLink
        sc = new SearchCondition(PreferenceClientDefinition.class, "roleBObjectRef.key.id", PreferenceDefinition.class,
                                 "thePersistInfo.theObjectIdentifier.id");
        iQS.appendWhere(sc, new int[] { linkIdx, definitionIdx });

        // Execute Query:
        QueryResult queryresult = PersistenceHelper.manager.find((StatementSpec) iQS);

        if (queryresult.hasMoreElements()) {
            // Each row is an array of the selected classes; only the link is selected, so it is at
            // index 0.
            Persistable[] obs = (Persistable[]) queryresult.nextElement();
            pcdl = (PreferenceClientDefinition) obs[0];
        }

        return pcdl;
    }


    /**
     * Returns the category link for the definition, category and role names, or null when there is
     * none.
     */
    public static PreferenceCategoryDefinition getPreferenceCategoryDefinitionExists(String iPrefDefName,
                                                                                     String iPrefCatName,
                                                                                     String iPrefRole) throws WTException {
        PreferenceCategoryDefinition pcdl = null;

        QuerySpec iQS = new QuerySpec();
        int linkIdx = iQS.appendClassList(PreferenceCategoryDefinition.class, true);
        int categoryIdx = iQS.appendClassList(PreferenceCategory.class, false);
        int definitionIdx = iQS.appendClassList(PreferenceDefinition.class, false);

        // Add the PreferenceDefinition name into search criteria using SearchCondition:
        SearchCondition sc = new SearchCondition(PreferenceDefinition.class, "name", "=",
                                                 iPrefDefName, false);
        iQS.appendWhere(sc, new int[] { definitionIdx });
        iQS.appendAnd();

        // Add PreferenceCategory name into search criteria using SearchCondition:
        sc = new SearchCondition(PreferenceCategory.class, "name", "=", iPrefCatName);
        iQS.appendWhere(sc, new int[] { categoryIdx });

        iQS.appendAnd();
        // Create inner join between PreferenceCategory and PreferenceCategoryDefinition
        sc = new SearchCondition(PreferenceCategoryDefinition.class, "roleBObjectRef.key.id", PreferenceCategory.class,
                                 "thePersistInfo.theObjectIdentifier.id");
        iQS.appendWhere(sc, new int[] { linkIdx, categoryIdx });
        iQS.appendAnd();
        // Create inner join between PreferenceDefinition and PreferenceCategoryDefinition
        sc = new SearchCondition(PreferenceCategoryDefinition.class, "roleAObjectRef.key.id",
                                 PreferenceDefinition.class, "thePersistInfo.theObjectIdentifier.id");
        iQS.appendWhere(sc, new int[] { linkIdx, definitionIdx });
        iQS.appendAnd();

        // Add Role name into search criteria using SearchCondition:
        sc = new SearchCondition(PreferenceCategoryDefinition.class, "categoryRoleType", "=",
                                 iPrefRole);
        // The role condition is on the link only; the second index is unused by this condition.
        iQS.appendWhere(sc, new int[] { linkIdx, definitionIdx });

        // Execute Query
        QueryResult qr = PersistenceHelper.manager.find((StatementSpec) iQS);
        // A hash set drops duplicate rows, so the link returned is an arbitrary one if there are
        // several.
        WTCollection resultColl = new WTHashSet();
        if (qr.hasMoreElements()) {
            resultColl.addAll(qr);
        }

        Iterator itr = resultColl.persistableIterator();
        if (itr.hasNext()) {
            // If category definition link exists just return the link
            pcdl = (PreferenceCategoryDefinition) itr.next();
        }
        // If link does not exist, simply return null
        return pcdl;
    }


    /**
     * Turns a visibility name, or a comma-separated list, into a mask, e.g. "PROJECT,LIBRARY"
     * gives 64 + 256 = 320 and "SITE" gives 2.
     */
    public static int getPreferenceDefinitionVisibilityValue(String prefVisibilityInputString) {
        int prefVisibilityOutputValue = 0;
        String subString[] = null;
        int prjVisibility = 0;
        int prdctVisibility = 0;
        int lbrVisibility = 0;

        // A null input throws here; an empty string yields one element and falls to the
        // single-name branch, which returns 1.
        subString = prefVisibilityInputString.split(",");

        // The list form accepts only PROJECT, PRODUCT and LIBRARY; any other entry makes the whole
        // result 1.
        if (subString.length > 1) {
            for (int i = 0; i < subString.length; i++) {
                if (subString[i] != null) {
                    // Entries are not trimmed, so "PROJECT, LIBRARY" gives 1 because of the space.
                    if (subString[i].equalsIgnoreCase(VISIBILITY_PROJECT_STRING)) {
                        prjVisibility = 1;
                    } else if (subString[i].equalsIgnoreCase(VISIBILITY_PRODUCT_STRING)) {
                        prdctVisibility = 1;
                    } else if (subString[i].equalsIgnoreCase(VISIBILITY_LIBRARY_STRING)) {
                        lbrVisibility = 1;
                    } else {
                        prefVisibilityOutputValue = 1;
                    }
                }
            }
            // Repeated names set the same flag, so they count only once, e.g. "PROJECT,PROJECT"
            // gives 64.
            if (prefVisibilityOutputValue != 1) {
                if (prjVisibility != 0) {
                    prefVisibilityOutputValue += 64;
                }
                if (prdctVisibility != 0) {
                    prefVisibilityOutputValue += 128;
                }
                if (lbrVisibility != 0) {
                    prefVisibilityOutputValue += 256;
                }
            }
        } else {
            if (prefVisibilityInputString.equalsIgnoreCase(VISIBILITY_USER_ONLY_STRING)) {
                prefVisibilityOutputValue = 32;
            } else if (prefVisibilityInputString.equalsIgnoreCase(VISIBILITY_USER_STRING)) {
                prefVisibilityOutputValue = 16;
            } else if (prefVisibilityInputString.equalsIgnoreCase(VISIBILITY_CONTAINER_STRING)) {
                prefVisibilityOutputValue = 8;
            } else if (prefVisibilityInputString.equalsIgnoreCase(VISIBILITY_ORG_STRING)) {
                prefVisibilityOutputValue = 4;
            } else if (prefVisibilityInputString.equalsIgnoreCase(VISIBILITY_SITE_STRING)) {
                prefVisibilityOutputValue = 2;
            } else if (prefVisibilityInputString.equalsIgnoreCase(VISIBILITY_PROJECT_STRING)) {
                prefVisibilityOutputValue = 64;
            } else if (prefVisibilityInputString.equalsIgnoreCase(VISIBILITY_PRODUCT_STRING)) {
                prefVisibilityOutputValue = 128;
            } else if (prefVisibilityInputString.equalsIgnoreCase(VISIBILITY_LIBRARY_STRING)) {
                prefVisibilityOutputValue = 256;
            } else {
                prefVisibilityOutputValue = 1;
            }
        }
        return prefVisibilityOutputValue;
    }


    /**
     * Adds to the caller's list every client link of the named definition; the name match ignores
     * case.
     */
    public static ArrayList<PreferenceClientDefinition> getPreferenceCleintDefinition(ArrayList<PreferenceClientDefinition> clntDefArray,
                                                                                      String definitionName) throws WTException {
        WTCollection resultColl = new WTArrayList(); // WTCollection to contain results.
        QuerySpec qSpec = new QuerySpec();
        int clientIdx = qSpec.appendClassList(PreferenceClientDefinition.class, true);
        int definitionIdx = qSpec.appendClassList(PreferenceDefinition.class, false);

        // Add the PreferenceDefinition name into search criteria using SearchCondition
        SearchCondition sc = new SearchCondition(PreferenceDefinition.class, "name", "=",
                                                 definitionName, false);
        qSpec.appendWhere(sc, new int[] { definitionIdx });
        qSpec.appendAnd();
        // Create inner join between PreferenceDefinition and PreferenceClientDefinition
        sc = new SearchCondition(PreferenceClientDefinition.class, "roleBObjectRef.key.id", PreferenceDefinition.class,
                                 "thePersistInfo.theObjectIdentifier.id");
        qSpec.appendWhere(sc, new int[] { clientIdx, definitionIdx });

        // Execute Query
        QueryResult qr = PersistenceHelper.manager.find((StatementSpec) qSpec);

        if (qr.hasMoreElements()) {
            resultColl.addAll(qr);
        }
        Iterator itr = resultColl.persistableIterator();

        // Add all the PreferenceClientDefinition object to the ArrayList
        while (itr.hasNext()) {
            clntDefArray.add((PreferenceClientDefinition) itr.next());
        }
        return clntDefArray;
    }

    /**
     * Adds to the caller's list every category link of the named definition; the name match
     * ignores case.
     */
    public static ArrayList<PreferenceCategoryDefinition> getPreferenceCategoryDefinition(ArrayList<PreferenceCategoryDefinition> catDefArray,
                                                                                          String definitionName) throws WTException {
        WTCollection resultColl = new WTArrayList(); // WTCollection to contain results.
        QuerySpec qSpec = new QuerySpec();
        int categoryIdx = qSpec.appendClassList(PreferenceCategoryDefinition.class, true);
        int definitionIdx = qSpec.appendClassList(PreferenceDefinition.class, false);

        // Add the PreferenceDefinition name into search criteria using SearchCondition
        SearchCondition sc = new SearchCondition(PreferenceDefinition.class, "name", "=",
                                                 definitionName, false);
        qSpec.appendWhere(sc, new int[] { definitionIdx });
        qSpec.appendAnd();
        // Create inner join between PreferenceDefinition and PreferenceCategoryDefinition
        sc = new SearchCondition(PreferenceCategoryDefinition.class, "roleAObjectRef.key.id",
                                 PreferenceDefinition.class, "thePersistInfo.theObjectIdentifier.id");
        qSpec.appendWhere(sc, new int[] { categoryIdx, definitionIdx });

        // Execute Query
        QueryResult qr = PersistenceHelper.manager.find((StatementSpec) qSpec);

        if (qr.hasMoreElements()) {
            resultColl.addAll(qr);
        }
        Iterator itr = resultColl.persistableIterator();
        // Add all the PreferenceCategoryDefinition object to the ArrayList
        while (itr.hasNext()) {
            catDefArray.add((PreferenceCategoryDefinition) itr.next());
        }
        return catDefArray;
    }

    /**
     * Finds a user by name with a directory context built from null organization and domain lists.
     */
    public static WTUser getUser(String value) throws WTException {
        String[] domainRefs = null;
        String[] organizationRefs = null;
        DirectoryContextProvider dirContext =
            OrganizationServicesHelper.manager.newDirectoryContextProvider(organizationRefs, domainRefs);
        WTUser user = OrganizationServicesHelper.manager.getUser(value, dirContext);
        return user;
    }

    /**
     * Writes the buffer with the platform default charset and returns the path. An IOException is
     * printed and rethrown as an UncheckedIOException, so no path is returned when nothing was written.
     */
    public static String writeToFile(StringBuffer xmlFileAsStringBuf, String fileAbsPath,
                                     boolean appendToFileFlag) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmm");
        Date date = new Date();
        try {
            FileOutputStream file_out = new FileOutputStream(new File(fileAbsPath), appendToFileFlag);
            file_out.write(xmlFileAsStringBuf.toString().getBytes());
            file_out.flush();
            file_out.close();
        } catch (IOException e) {
            e.printStackTrace();
            throw new UncheckedIOException(e);
        }
        return fileAbsPath;
    }

    // Converts a visibility mask value into a comma separated list of visibility names
    public static String getPreferenceDefinitionVisibility(int prefVisibilityMaskValue) {
        String prefVisibilityStringValue = "";
        int i;
        int j;
        String bVal = Integer.toBinaryString(prefVisibilityMaskValue);
        String str = "";

        for (i = 0; i < bVal.length(); i++) {
            j = Integer.parseInt(bVal.substring(i, i + 1));

            if (j == 1) {
                // This checks for the same string object, not equal text; it works because the
                // value starts as the "" literal and only grows afterwards.
                if (prefVisibilityStringValue != "")
                    str = ",";
                else
                    str = "";

                switch (bVal.length() - i) {
                case 1:
                    str += VISIBILITY_HIDDEN_STRING;
                    break;
                case 2:
                    str += VISIBILITY_SITE_STRING;
                    break;
                case 3:
                    str += VISIBILITY_ORG_STRING;
                    break;
                case 4:
                    str += VISIBILITY_CONTAINER_STRING;
                    break;
                case 5:
                    str += VISIBILITY_USER_STRING;
                    break;
                case 6:
                    str += VISIBILITY_USER_ONLY_STRING;
                    break;
                case 7:
                    str += VISIBILITY_PROJECT_STRING;
                    break;
                case 8:
                    str += VISIBILITY_PRODUCT_STRING;
                    break;
                case 9:
                    str += VISIBILITY_LIBRARY_STRING;
                    break;
                // Bits above 256 have no name and add nothing; a zero or negative mask gives no
                // useful list.
                default:
                    break;
                }
                prefVisibilityStringValue += str;
            }
        }
        return prefVisibilityStringValue;
    }

    
    /**
     * This method will return the MultiValuedPreferenceInstances of the given preference instances,
     * ordered by preference instance id.

     * @param eventArray
     * @return
     * @throws WTException
     */

    public static ArrayList<MultiValuedPreferenceInstance> getMultiValuedPreferenceInstancesOrderedByInstanceId(WTCollection eventArray) throws WTException {
    	// A null or empty input returns an empty list without running a query, since an IN clause
    	// needs at least one id.
    	ArrayList<MultiValuedPreferenceInstance> altPreferenceClients = new ArrayList<MultiValuedPreferenceInstance>();
        if (eventArray == null || eventArray.isEmpty()) {
        	return  altPreferenceClients;
        }

        QueryResult qr = getMultiValueInstancesQR(eventArray);
        while(qr.hasMoreElements()){
        	MultiValuedPreferenceInstance clientDef = (MultiValuedPreferenceInstance)qr.nextElement();
        	altPreferenceClients.add(clientDef);
        }
        return altPreferenceClients;
    }
    
    /**
     * This method will return the QueryResult having the MultiValuedPreferenceInstances
     * that reference the preference instances in the given collection.

     * @param eventArray
     * @return
     * @throws WTException
     */
    static  QueryResult getMultiValueInstancesQR( WTCollection eventArray  ) throws WTException{
    	QuerySpec qSpec = new QuerySpec( MultiValuedPreferenceInstance.class );
     
    	// Every id from the collection goes into one IN list, so a very large collection makes a
    	// very large query.
    	qSpec.appendWhere(new SearchCondition(new ClassAttribute( MultiValuedPreferenceInstance.class, "thePreferenceInstanceReference.key.id"), "IN", new ArrayExpression(eventArray.toIdArray())), new int[] {});
            
        OrderBy ob = new OrderBy(new ClassAttribute( MultiValuedPreferenceInstance.class, "thePreferenceInstanceReference.key.id" ), false);
        // Ordering by the referenced instance id keeps the values of each instance next to each
        // other.
        qSpec.appendOrderBy(ob, new int[] { 0 });

        QueryResult qr = PersistenceHelper.manager.find((StatementSpec)qSpec);
        return qr;
    	
    }
    /**
     * Method to sort Preference Client by Parent So the parent clients are exported before their respective child clients
     * @return
     * @throws WTException
     */
    static ArrayList<PreferenceClient> getPreferenceClientsOrderByParent() throws WTException {
    // Fetches every client and orders it so that parents come before their children.
    HashSet set = new HashSet();
    Collection clientCollection = PreferenceHelper.service.getPreferenceClients(set, null, true);
    ArrayList<PreferenceClient> clientList = new ArrayList<PreferenceClient>(clientCollection);
    ArrayList<PreferenceClient> finalClientList = prefClientsListOrderByParent(clientList);
    return finalClientList;
    }
    /**
     * Sorts in place and returns the same list. Each pass moves a parent found later in the list
     * to the child's position; the full passes let moves settle across chains of parents. With n
     * clients this takes O(n^3) steps.
     */
    public static ArrayList<PreferenceClient> prefClientsListOrderByParent(ArrayList<PreferenceClient> clientList){
    Collections.sort(clientList);
    for (int i = 0; i < clientList.size(); i++) {
    for (int j = 0; j < clientList.size(); j++) {
    PreferenceClient parentClient = clientList.get(j).getParentPreferenceClient();
    if(parentClient != null){
    for(int k=j+1;k<clientList.size();k++){
    // Parent and child are matched by name, not by identity.
    if(Objects.equals(parentClient.getName(), clientList.get(k).getName())){
    PreferenceClient prefCli = clientList.get(k);
    clientList.set(k, clientList.get(j));
    clientList.set(j, prefCli);
    break;
    }
    }
    }
    }
    }
    return clientList;
    }
    /**
    * Gets an unsorted list of system preference definitions.
    *
    *
    * @return The collection containing all PreferenceDefinition objects
    * for the system.
    * @exception WTException if the method cannot be performed.
    */
    static Collection<PreferenceDefinition> getPreferenceDefinitions() throws WTException {
    logger.debug("In ExportPreferences:getPreferenceDefinitions");
    HashSet set = new HashSet();
    // 511 sets all nine visibility bits, 1 through 256, so definitions of every visibility are
    // returned.
    Collection prefDefCollection = PreferenceHelper.service.getPreferenceDefinitions(set, null, 511 , false);
    return prefDefCollection;
    }
    /**
    * Gets an unsorted list of system preference definitions for the given visibility.
    *
    *
    * @return The collection containing the PreferenceDefinition objects
    * for the system.
    * @exception WTException if the method cannot be performed.
    */
    static Collection<PreferenceDefinition> getPreferenceDefinitions(int visibility) throws WTException {
    logger.debug("In ExportPreferences:getPreferenceDefinitions");
    HashSet set = new HashSet();
    // 511 - 32 = 479 leaves out USER_ONLY; the bit is added back only when visibility 16 (USER) is
    // asked for.
    int prefVisibility = 511 -32; // User-only visibility is included only for the user visibility
    if(visibility == 16){
    prefVisibility = prefVisibility +32;
    }
    Collection prefDefCollection = PreferenceHelper.service.getPreferenceDefinitions(set, null, prefVisibility , false);
    return prefDefCollection;
    }
    /**
    * Sorts the list of Preference Definition on Name in ascending order
    *
    * @param definitionsList The list of Preference Definition
    * @return ArrayList<PreferenceDefinition> The Preference Definition list
    * sorted on Name
    *
    */
    static ArrayList<PreferenceDefinition> sortPrefDefinitionList(ArrayList<PreferenceDefinition> definitionsList) {
    // The sort is in place and ignores case; a definition with a null name throws.
    logger.debug("In ExportPreferences:sortPrefDefinitionListUsingComparator");
    if (definitionsList != null && definitionsList.size() > 0) {
    Collections.sort(definitionsList, new Comparator<PreferenceDefinition>() {
    public int compare(PreferenceDefinition definition1, PreferenceDefinition definition2) {
    return definition1.getName().compareToIgnoreCase(definition2.getName());
    }
    });
    }
    return definitionsList;
    }
    /**
    * Function returns mask value from visibility
    *
    * @param visibility The Preference Definition visibility
    * @return int The mask value for the provided visibility parameter
    *
    */
    public static int getVisibilityMask(int visibility){
        // Maps one visibility bit to a mask of the visibilities it also covers, e.g. 16 gives 49 =
        // 32 + 16 + 1. Any other input gives 0.
        int prefVisibilityMask=0;
        if (visibility == 2)
            prefVisibilityMask = 479;
        else if(visibility == 4)    
        	prefVisibilityMask = 477;
        else if(visibility == 8)
        	prefVisibilityMask = 473;
        else if(visibility == 16)
        	prefVisibilityMask = 49;
        else if(visibility == 64)
        	prefVisibilityMask = 89;
        else if(visibility == 128)
        	prefVisibilityMask = 153;
        else if(visibility == 256)
        	prefVisibilityMask = 281;
        
        return prefVisibilityMask;
    }
        
    /**
    * Sorts the list of Preference Instance in ascending order on definition name,
    * then container or user name, then client name
    *
    * @param presistentCollToExport The list of Preference Instance
    * @return ArrayList<PreferenceInstance> The sorted Preference Instance list
    *
    */
    static ArrayList<PreferenceInstance> sortPrefInstanceList(ArrayList<PreferenceInstance> presistentCollToExport) {
    // Sorts in place by definition name, then container or user name, then client name, all
    // ignoring case.
    if (presistentCollToExport != null && presistentCollToExport.size() > 0) {
    Collections.sort(presistentCollToExport, new Comparator<PreferenceInstance>() {
    public int compare(PreferenceInstance preferenceInstance1, PreferenceInstance preferenceInstance2) {
    int returnValue = preferenceInstance1.getPreferenceDefinition().getName().compareToIgnoreCase(preferenceInstance2.getPreferenceDefinition().getName());
    if (returnValue != 0) {
    return returnValue;
    }
    // The owner names are compared only when both instances have a container, or both have a user;
    // mixed pairs tie on this key.
    if(preferenceInstance1.getWTContainer() != null && preferenceInstance2.getWTContainer() != null){
    returnValue = preferenceInstance1.getWTContainer().getContainerName().compareToIgnoreCase(preferenceInstance2.getWTContainer().getContainerName());
    } else if(preferenceInstance1.getWTUser() != null && preferenceInstance2.getWTUser() != null){
    returnValue = preferenceInstance1.getWTUser().getName().compareToIgnoreCase(preferenceInstance2.getWTUser().getName());
    }
    if(returnValue != 0){
    return returnValue;
    }
    // A missing client on either side leaves the result 0, so those instances count as equal.
    if(preferenceInstance1.getClient() != null && preferenceInstance2.getClient() != null){
    returnValue = preferenceInstance1.getClient().getName().compareToIgnoreCase(preferenceInstance2.getClient().getName());
    }
    
    return returnValue;
    }
    });
    }
    return presistentCollToExport;
    }
    
}
