/*
 * Turns a BAC collection spec's attribute map into the typed flags and lists that the preference
 * collectors test. Each constructor copies the spec's containers and then calls collectAttributes.
 * When instances are excluded, collectAttributes converts the exclude options from key names into
 * integer codes. Every name-list flag is true only for a non-null, non-empty list. The raw-spec
 * constructor also reads the SpecUsers list and derives the combined flag, so that flag can be
 * true only for specs built from a BACRawCollectionSpec.
 */
package wt.preference.bac;

import com.ptc.windchill.bac.BACCollectionSpec;
import com.ptc.windchill.bac.BACRawCollectionSpec;
import com.ptc.windchill.bac.specfile.jaxb.WTUser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import wt.fc.collections.WTHashSet;

public class PreferenceCollectionSpec {
    private static final String USER = "USER";
    private static final String CONTAINER = "CONTAINER";
    private static final String ORGANIZATION = "ORGANIZATION";
    private static final String SITE = "SITE";

    private static final String HIDDEN = "HIDDEN";
    private static final String PRODUCT = "PRODUCT";
    private static final String PROJECT = "PROJECT";
    private static final String LIBRARY = "LIBRARY";
    private static final String USERONLY = "USERONLY";

    private static final String PRDUCTANDPROJECT="PRODUCT,PROJECT";
    private static final String PRDUCTANDLIBRARY="PRODUCT,LIBRARY";
    private static final String PROJECTANDLIBRARY="PROJECT,LIBRARY";
    private static final String PRODUCTPROJECTANDLIBRARY="PRODUCT,PROJECT,LIBRARY";

    private boolean isExcludeInstance;
    private List<Integer> instanceType;
    private List<Integer> visibility;
    private List<String> categoryNames;
    private boolean containerSpec;
    private boolean userSpec;
    private boolean categorySpec;
    private WTHashSet containers;
    private WTHashSet users;
    private List<String> clientNames;
    private boolean clientSpec;
    private List<String> names;
    private List<WTUser> rawUsers;
    private boolean isRawUserSpec;
    /**
     * Set only by the raw-spec constructor; otherwise it stays false.
     */
    private boolean isCombineSpec;
    private boolean isNameSpec;
    private boolean filteronInstanceType;
    private boolean filterOnVisibility;


    /**
     * Kept from the spec so isSynch can test whether any attribute was given at all.
     */
    private HashMap<String, Object> attributes;

    /**
     * A spec without an ExcludeInstances key leaves both filter flags false and both code lists
     * null.
     */
    public PreferenceCollectionSpec(BACCollectionSpec spec) {
        HashMap<String, Object> attribs = spec.getAttributes();
        containers = spec.getContainers();
        containerSpec = containers != null && !containers.isEmpty();
        collectAttributes(attribs);

    }

    public PreferenceCollectionSpec(BACRawCollectionSpec spec) {
        HashMap<String, Object> attribs = spec.getAttributes();
        containers = spec.getContainers();
        containerSpec = containers != null && !containers.isEmpty();
        collectAttributes(attribs);
        // The unchecked cast expects SpecUsers to hold a List of WTUser. A missing key gives null,
        // which leaves isRawUserSpec false.
        setRawUsers((List<WTUser>) attribs.get("SpecUsers"));
        // Combined means names were given alongside at least one other selector: containers, raw
        // users, categories or clients. setRawUsers must run first so that isRawUserSpec is
        // already current.
        isCombineSpec = isNameSpec
                && (isContainerSpec() || isRawUserSpec() || isCategorySpec() || isClientSpec());
    }

    @SuppressWarnings("unchecked")
    private void collectAttributes(HashMap<String, Object> attribs) {
        this.attributes = attribs;
        Boolean aBoolean = ((Boolean) attribs.get("ExcludeInstances"));
        // A missing ExcludeInstances value counts as false.
        isExcludeInstance = aBoolean == null ? false: aBoolean.booleanValue() ;

        // Type and visibility codes are parsed only when instances are excluded. Otherwise
        // getInstanceType and getVisibility return null and both filter flags stay false.
        if(isExcludeInstance) 
        {
            List<String> keys = ((List<String>)attribs.get("ExcludeInstancesType"));
            if(keys != null && !keys.isEmpty())
            {
                // The flag is set as soon as a non-empty key list exists. Keys matching no case
                // are skipped, so a list of only unknown keys leaves instanceType empty but the
                // flag on.
                this.setFilteronInstanceType(Boolean.TRUE);
                instanceType = new ArrayList<>();
                for(String key : keys) 
                {
                    // Maps USER to 16, CONTAINER to 8, ORGANIZATION to 4 and SITE to 2; for
                    // example [USER, SITE] gives [16, 2].
                    switch(key)
                    {
                    case "USER" : {
                        instanceType.add(16);
                        break;
                    }
                    case "CONTAINER" :{
                        instanceType.add(8);
                        break;
                    }
                    case "ORGANIZATION" :{
                        instanceType.add(4);
                        break;
                    }
                    case "SITE" :{
                        instanceType.add(2);
                        break;
                    }
                    }
                }
            }

            keys = ((List<String>)attribs.get("ExcludeInstancesVisibility"));
            if(keys != null && !keys.isEmpty())
            {
                this.setFilterOnVisibility(Boolean.TRUE);
                visibility = new ArrayList<>();
                for(String key : keys) 
                {
                    // Uses the same codes from USER to SITE, plus HIDDEN 1, USERONLY 32, PROJECT
                    // 64, PRODUCT 128 and LIBRARY 256. A comma-joined key gives the sum of its
                    // parts: PRODUCT,PROJECT is 128 + 64 = 192, and PRODUCT,PROJECT,LIBRARY is
                    // 448.
                    switch(key)
                    {
                    case "USER" : {
                        visibility.add(16);
                        break;
                    }
                    case "CONTAINER" :{
                        visibility.add(8);
                        break;
                    }
                    case "ORGANIZATION" :{
                        visibility.add(4);
                        break;
                    }
                    case "SITE" :{
                        visibility.add(2);
                        break;
                    }
                    case "HIDDEN" :{
                        visibility.add(1);
                        break;
                    }
                    case "PRODUCT" :{
                        visibility.add(128);
                        break;
                    }
                    case "PROJECT" :{
                        visibility.add(64);
                        break;
                    }
                    case "LIBRARY" :{
                        visibility.add(256);
                        break;
                    }
                    case "USERONLY" :{
                        visibility.add(32);
                        break;
                    }
                    // A combined key must match one of these exact strings, so order and spacing
                    // count; PROJECT,PRODUCT matches no case and is skipped.
                    case "PRODUCT,PROJECT" :{
                        visibility.add(192);
                        break;
                    }
                    case "PRODUCT,LIBRARY" :{
                        visibility.add(384);
                        break;
                    }
                    case "PROJECT,LIBRARY" :{
                        visibility.add(320);
                        break;
                    }
                    case "PRODUCT,PROJECT,LIBRARY" :{
                        visibility.add(448);
                        break;
                    }
                    }
                }
            }
        }
        categoryNames=((List<String>)attribs.get("categoryName"));
        // Users are read under the WTUser class name as a WTHashSet. Category, client and plain
        // names are string lists under their own keys.
        users = (WTHashSet) attribs.get(WTUser.class.getName()) ;
        userSpec = users != null && !users.isEmpty();
        categorySpec = categoryNames != null && !categoryNames.isEmpty();

        clientNames = (List<String>)attribs.get("clientName");
        clientSpec = clientNames != null && !clientNames.isEmpty() ;

        names = (List<String>)attribs.get("name");
        isNameSpec = names != null && !names.isEmpty();
    }

    public boolean isExcludeInstance() {
        return isExcludeInstance;
    }

    public List<String> getCategoryNames() {
        return categoryNames;
    }

    public boolean isContainerSpec() {
        return containerSpec;
    }

    public boolean isUserSpec() {
        return userSpec;
    }

    public boolean isCategorySpec() {
        return categorySpec;
    }

    public WTHashSet getContainers() {
        return containers;
    }

    public WTHashSet getUsers() {
        return users;
    }

    public List<String> getClientNames() {
        return clientNames;
    }

    public boolean isClientSpec() {
        return clientSpec;
    }

    public List<String> getNames() {
        return names;
    }

    /**
     * Never returns null: a missing user list becomes a new empty list, which callers test with
     * isEmpty.
     */
    public List<WTUser> getRawUsers() {
        return rawUsers == null ? new ArrayList<>() : rawUsers;
    }

    private void setRawUsers(List<WTUser> users) {
        isRawUserSpec = users != null && !users.isEmpty();
        rawUsers = users;
    }

    public boolean isRawUserSpec() {
        return isRawUserSpec;
    }

    public boolean isCombinedSpec(){
        return isCombineSpec;
    }

    public boolean isNameSpec() {
        return isNameSpec;
    }

    /**
     * True only with no users, no containers and an absent or empty attribute map. Any attribute
     * at all, even ExcludeInstances set to false, makes it false.
     */
    public boolean isSynch(){
        return !userSpec  && !containerSpec && (attributes == null || attributes.isEmpty());
    }

    public List<Integer> getInstanceType() {
        return instanceType;
    }

    public List<Integer> getVisibility() {
        return visibility;
    }

    public boolean isFilteronInstanceType() {
        return filteronInstanceType;
    }

    /**
     * The filter setters change only the flags; the parsed code lists stay as collectAttributes
     * left them.
     */
    public void setFilteronInstanceType(boolean filteronInstanceType) {
        this.filteronInstanceType = filteronInstanceType;
    }

    public boolean isFilterOnVisibility() {
        return filterOnVisibility;
    }

    public void setFilterOnVisibility(boolean filterOnVisibility) {
        this.filterOnVisibility = filterOnVisibility;
    }

}
