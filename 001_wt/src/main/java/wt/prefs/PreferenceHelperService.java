package wt.prefs;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import wt.inf.container.WTContainerRef;
import wt.method.RemoteAccess;
import wt.org.WTUser;
import wt.prefs.delegates.DelegateStructure;
import wt.prefs.delegates.PreferenceDelegate;
import wt.session.SessionHelper;
import wt.session.SessionServerHelper;
import wt.util.Cache;
import wt.util.WTContext;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.util.WTProperties;

/**
 * This class provides methods used by specialized classes that access or extend the basic
 * preference system to provide a particular source of Enterprise-wide preferences.
 *
 * This class will be used for:
 * <ul>
 * <li>managing the type of preference delegates that are used by the system.</li>
 * <li>determining the context to use for a particular container</li>
 * <li>determining groups that have administrative access to containers.</li>
 * </ul>
 *
 * This class is also used to determine the context string that should be used to access Enterprise
 * or Division-wide preferences.
 *
 * @see PreferenceHelper
 */
@Deprecated
public final class PreferenceHelperService
        implements RemoteAccess
{
    /**
     * Ordered list of {@code DelegateStructure} entries forming the delegate hierarchy.
     */
    private static List cvDelegateHeirarchy = null;

    /**
     * Storage for a list of PreferenceDelegates.  An individual delegate can be referred
     * to by contextual information.
     */
    private static Hashtable  cvDelegates = new Hashtable();

    /**
     * String to temporarily hold the delegate resource value.  Used to determine if
     * anything has changed when checking the hierarchy.
     */
    private static String  cvDelegateList = "";

    /**
     * Time, in milliseconds, of the last check of the delegate hierarchy.
     */
    private static long cvLastUpdate = 0l;

    /**
     * The length of time between updates to the delegate hierarchy.  The default value is
     * 30000 (30 seconds), making updates occur no more than once every 30 seconds.
     */
    private static long TIME_OUT = 30000l;

    private static int cacheSize = 100;

    private static boolean VERBOSE = false;

    //default delegate class for containers
    private static final String DEF_CONTAINER_DEL =
            "wt.prefs.delegates.ContainerDelegate";

    static
    {
        try
        {
            // Both values are read once at class load; later property changes need a restart to
            // take effect. Any failure here aborts class loading, so every caller sees the
            // initializer error instead of a half-configured service.
            WTProperties prop = WTProperties.getServerProperties();
            VERBOSE = prop.getProperty("wt.prefs.verbose", false);
            cacheSize = prop.getProperty("wt.prefs.ContextCacheSize", 100);
        }
        catch (Throwable t)
        {
            System.err.println("Error initializing " + PreferenceHelperService.class.getName());
            t.printStackTrace(System.err);
            throw new ExceptionInInitializerError(t);
        }

    }

    /**
     * Gets the localized display name for a context.
     * @return the localized name, or an empty string if no delegate handles the context.
     */
    public static String getDisplayNameFromContext(String prefix, Locale locale) throws WTException{
        String displayName = "";
        // A bare name with no ':' and no $USER/$DEFAULT prefix is treated as a division name, e.g.
        // "Sales" becomes "$DIVISION:Sales".
        if(prefix.indexOf(':') < 0 && !prefix.startsWith("$USER") && !prefix.startsWith("$DEFAULT")){
            StringBuffer sb = new StringBuffer("$DIVISION");
            sb.append(":");
            sb.append(prefix);
            prefix = sb.toString();
        }
        PreferenceDelegate del = getDelegate(prefix);
        if(del != null){
            // Non-container keys are cut down to the part from the ':' onward, e.g.
            // "$DIVISION:Sales" becomes ":Sales"; container keys are passed to the delegate whole.
            if((prefix.indexOf(':') >= 0) && (prefix.indexOf("$CONTAINER") < 0) && (prefix.indexOf("@CONTAINER") < 0)){
                prefix = prefix.substring(prefix.indexOf(':'));
            }
            displayName = del.getLocalizedName(prefix, locale);
        }
        return displayName;
    }

    /**
     * Gets the refresh time interval, in milliseconds.
     *
     * @return Long the interval, in milliseconds
     */
    public static Long getTimeOutInterval() throws WTException
    {
        return new Long(TIME_OUT);
    }

    /**
     * Sets interval in milliseconds between times the delegate hierarchy
     * is recalculated.  Even if this value is exceeded, the hierarchy will not
     * be recalculated unless something in the list has changed.
     *
     * @param Long milliseconds between updates to the delegate list.
     */
    public static void setTimeOutInterval(Long refreshInterval) throws WTException
    {
        // Throws NullPointerException on a null argument. The next hierarchy refresh that reads
        // delegates.properties overwrites this value with the file's refresh setting.
        TIME_OUT = refreshInterval.longValue();
    }


    /**
     * Reloads the delegate structure from the delegates.properties file when the refresh
     * interval has elapsed, rebuilding it only if the delegate order has changed.
     */
    private final static synchronized void refreshDelegateHierarchy()
    {
        // Refreshes at most once per TIME_OUT. The first call always refreshes, because
        // cvLastUpdate starts at 0.
        if ((System.currentTimeMillis() - cvLastUpdate) > TIME_OUT)
        {
            if (VERBOSE)
            {
                System.out.println(PreferenceHelperService.class.getName() +
                                   ": now updating delegate heirarchy.");
            }

            // The timestamp is taken before loading, so a failed load still waits a full interval
            // before retrying.
            cvLastUpdate = System.currentTimeMillis();

            String  interimDelegates = "$DEFAULT,$CONTAINER,$USER";
            Properties  p              = new Properties();
            boolean     loadFailed     = false;

            // load the delegate properties
            try
            {
                p.load(WTContext.getContext().
                        getResourceAsStream("wt/prefs/delegates/delegates.properties"));

                // set up the refresh interval for this iteration
                try
                {
                    // A missing refresh property gives a null string, and Long.valueOf(null)
                    // throws NumberFormatException, so the 30000 ms fallback covers both a missing
                    // and a malformed value.
                    TIME_OUT = Long.valueOf(
                               p.getProperty("wt.prefs.delegates.refresh")).longValue();
                }
                catch (NumberFormatException nfe)
                {
                    TIME_OUT = 30000l;

                    if (VERBOSE)
                    {
                        System.out.println(WTMessage.getLocalizedMessage(
                                "wt.prefs.prefsResource", "SMRefreshValue", null,
                                WTContext.getContext().getLocale()));
                        nfe.printStackTrace();
                    }
                }

                // get the component describing the order for the delegates to be queried.
                interimDelegates  = p.getProperty("wt.prefs.delegates.DelegateOrder");

				// $CONTAINER is always forced into the order, placed right after $DEFAULT when
				// present, otherwise at the front. For example, "$DEFAULT,$USER" becomes
				// "$DEFAULT,$CONTAINER,$USER".
				if(interimDelegates != null)
                {
                    if(interimDelegates.indexOf("$CONTAINER") < 0){
                        int startIndex = interimDelegates.indexOf("$DEFAULT");
                        StringBuffer sb = new StringBuffer();
                        if(startIndex > -1){
                            int endIndex = startIndex + "$DEFAULT".length();
                            sb.append(interimDelegates.substring(0, endIndex));
                            sb.append(",");
                            sb.append("$CONTAINER");
                            sb.append(interimDelegates.substring(endIndex));
                        }else{
                            sb.append("$CONTAINER");
                            sb.append(",");
                            sb.append(interimDelegates);
                        }
                        interimDelegates = sb.toString();
                    }

                }else{
                    interimDelegates = "$DEFAULT,$CONTAINER,$USER";
                }
            }
            catch (Exception ggge)
            {
                // If the resource cannot be loaded, interimDelegates keeps its default order but p
                // stays empty. Only $CONTAINER then gets a class, through the DEF_CONTAINER_DEL
                // fallback.
                ggge.printStackTrace();
                loadFailed = true;
            }

            // Rebuilds only when the order string changed or no hierarchy exists yet, so class
            // edits under an unchanged order are not picked up.
            if ((cvDelegateHeirarchy == null) || !cvDelegateList.equals(interimDelegates))
            {
                // even though the list is now changing, be sure that
                // a new hierarchy is created so that the old hierarchy
                // still exists while the array and map are created from
                // the property list.
                cvDelegates = new Hashtable();

                StringTokenizer holdTokens = new StringTokenizer(interimDelegates, ",");
                ArrayList       holdList   = new ArrayList();
                String          delegateKey;

                while (holdTokens.hasMoreTokens())
                {
                    // strip off the empty characters
                    delegateKey = holdTokens.nextToken().trim();

                    // locate the class to be used by this value from the
                    // resource file.
                    String className =
                            p.getProperty("wt.prefs.delegates.class." + delegateKey);

                    // division keys without their own class fall back to the generic $DIVISION class.
                    if ((className == null) && delegateKey.startsWith("$DIVISION"))
                    {
                        className = p.getProperty("wt.prefs.delegates.class.$DIVISION");
                    }

                    // container keys without their own class fall back to the default container delegate.
                    if (className == null && delegateKey.startsWith("$CONTAINER"))
                    {
                        className = DEF_CONTAINER_DEL;
                    }

                    if (className != null)
                    {
                        try
                        {
                            // different delegates can be created for different contexts.
                            PreferenceDelegate delegate =
                                    (PreferenceDelegate) Class.forName(className).newInstance();

                            if (delegate != null)
                            {
                                // Keys whose class cannot be found or instantiated are dropped
                                // silently apart from the stack trace, so the hierarchy can be
                                // shorter than the order string.
                                holdList.add(new DelegateStructure(delegateKey, delegate));
                                cvDelegates.put(delegateKey, delegate);
                            }
                        }
                        catch (InstantiationException ie)
                        {
                            ie.printStackTrace();
                        }
                        catch (IllegalAccessException iae)
                        {
                            iae.printStackTrace();
                        }
                        catch (ClassNotFoundException cnfe)
                        {
                            cnfe.printStackTrace();
                        }
                    }
                }

                if (VERBOSE)
                {
                    // if the list is empty, don't make this assumption silently.
                    if (holdList.size() <= 0)
                    {
                        System.out.println(WTMessage.getLocalizedMessage(
                                "wt.prefs.prefsResource", "SMEmptyHierarchy", null,
                                WTContext.getContext().getLocale()));
                    }
                }

                cvDelegateHeirarchy = Collections.synchronizedList(holdList);

                cvDelegateList = loadFailed ? "" : interimDelegates;

                // Cached context masks were built from the old delegates and must not outlive
                // them.
                cache.clear();
            }
            else if (VERBOSE)
            {
                System.out.println("The hierarchy has not changed or it has already been determined.");
            }
        }
    }

    /**
     * Gets delegate registered for the specific key provided. If no delegate is mapped for a division or
     * container key, the generic $DIVISION or $CONTAINER delegate is returned; otherwise null.
     * @param key the key of the desired delegate
     * @return the delegate for that supplied key
     */
    private static PreferenceDelegate getDelegate(String key)
    {
        // Every lookup may trigger a hierarchy refresh, so the result reflects at most
        // TIME_OUT-old configuration.
        refreshDelegateHierarchy();

        PreferenceDelegate  dLate = null;

        // was this table setup correctly?
        if (cvDelegateHeirarchy != null)
        {
            if (key.startsWith("$DEFAULT"))
            {
                dLate = (PreferenceDelegate) cvDelegates.get("$DEFAULT");
            }
            else
            {
                if (key.startsWith("$USER"))
                {
                    dLate = (PreferenceDelegate) cvDelegates.get("$USER");
                }
                else
                {
                    // An @DIVISION key is looked up under its $DIVISION form, e.g.
                    // "@DIVISION:Sales" becomes "$DIVISION:Sales", then falls back to the generic
                    // $DIVISION delegate.
                    if ( key.startsWith("@DIVISION")) {
                        StringBuffer sb = new StringBuffer("$DIVISION");
                        sb.append(key.substring("@DIVISION".length()));
                        String newKey = sb.toString();
                        dLate = (PreferenceDelegate) cvDelegates.get(newKey);
                        if(dLate == null) dLate = (PreferenceDelegate) cvDelegates.get("$DIVISION");
                    }
                    else
                    {
                        if (key.startsWith("$DIVISION"))
                        {
                            dLate = (PreferenceDelegate) cvDelegates.get(key);
                            if(dLate == null) dLate = (PreferenceDelegate) cvDelegates.get("$DIVISION");
                        }
                        else
                        {
                            // Container keys are looked up as given, with no @ to $ rewrite,
                            // before falling back to $CONTAINER. Keys with any other prefix return
                            // null.
                            if (key.startsWith("$CONTAINER") || key.startsWith("@CONTAINER"))
                            {
                                dLate = (PreferenceDelegate) cvDelegates.get(key);
                                if(dLate == null) dLate = (PreferenceDelegate) cvDelegates.get("$CONTAINER");
                            }
                        }
                    }
                }                
            }
        }

        return dLate;
    }

    /**
     * Returns the divisions the user administers in the exchange container.
     *
     * @param WTUser user whose administrative divisions are determined.
     * @return String array of division keys.
     */
    public static String[] getDivisionsAsAdministrator(WTUser user) throws WTException
    {
        try{
            return getDivisionsAsAdministrator( PrefsContainerHelper.getExchangeRef(), user);
        }catch(WTException e){
            e.printStackTrace();
        }
        return new String[0];
    }


    /**
     * Returns the divisions the user administers, collected from all delegates.
     *
     * @param container The object container for which we are determining divisions
     * @param WTUser user whose administrative divisions are determined.
     * @return String array of division keys.
     */
    public static String[] getDivisionsAsAdministrator(WTContainerRef container, WTUser user)
            throws WTException
    {
        Vector        v = new Vector();
        String[]       divisions;
        DelegateStructure delRef;
        refreshDelegateHierarchy();
        PreferenceDelegate  del;

        if (cvDelegateHeirarchy != null)
        {
            for (int i = 0; i < cvDelegateHeirarchy.size(); i++)
            {
                delRef = (DelegateStructure) cvDelegateHeirarchy.get(i);

                del    = delRef.getDelegate();

                // Results are concatenated in hierarchy order without removing duplicates.
                v.addAll(del.getDivisionsAsAdministrator(container, user));
            }
        }

        divisions = new String[v.size()];

        for (int i = 0; i < divisions.length; i++)
        {
            divisions[i] = (String) v.get(i);
        }

        return divisions;
    }



    /**
     * Similiar to getDivisions, except that the container context is different.
     *
     */
    public static String[] getDivisionsAsAdministrator(WTContainerRef container)
            throws WTException
    {
        try
        {
            return getDivisionsAsAdministrator(container,
                                               (WTUser) SessionHelper.manager.getPrincipal());
        }
        catch (WTException wte)
        {
            wte.printStackTrace();

            return new String[0];
        }
    }

    /**
     * Returns the divisions the current user administers.
     *
     * @return String[] an array of strings, each containing a community key.
     * @throws WTException
     */
    public static String[] getDivisionsAsAdministrator()
            throws WTException
    {
        try
        {
            return getDivisionsAsAdministrator((WTUser) SessionHelper.manager.getPrincipal());
        }
        catch (WTException wte)
        {
            wte.printStackTrace();

            return new String[0];
        }
    }

    /**
     * Returns the divisions the current user administers in the referenced container.
     * @param originKeyString
     * @return String[] an array of strings, each containing a community key.
     * @throws WTException
     */
    public static String[] getDivisionsAsAdministrator(String originKeyString)
            throws WTException
    {
        try
        {
            return  (originKeyString != null) ? getDivisionsAsAdministrator(
                    PrefsContainerHelper.getContainerRefFromReference(originKeyString)) :
                    getDivisionsAsAdministrator();
        }
        catch (WTException wte)
        {
            wte.printStackTrace();

            return new String[0];
        }
    }

    /**
     * Creates the default edit mask, which is always $USER.
     *
     * @throws WTException
     */
    public final static String createEditMask()
            throws WTException
    {
        return "$USER";
    }

    /**
     * Creates an edit mask to use on an edit preference screen or a preference administration page.  The
     * possible values returned by this method are $USER, $DIVISION, and $CONTAINER.
     * <P>This method determines if the group string indicates a
     * container or some other preferences source and returns that string if the user is
     * an administrator.  Otherwise, this method returns $USER.</P>
     *
     * @param String location The location of these preferences.
     * @param boolean makeAdmin determines if the preference at this group string should be in edit mode.
     * @throws WTException
     */
    public static String createEditMask(String group, Boolean isAdministrative)
            throws WTException
    {
        try
        {
            WTUser user = (WTUser) SessionHelper.manager.getPrincipal();
            return createEditMask(group, user, isAdministrative);
        }catch(WTException e){
            e.printStackTrace();
        }
        return "$USER";
    }

    /**
     * Creates an edit mask to use on an edit preference screen or a preference administration page.  The
     * possible values returned by this method are $USER, $DIVISION, and $CONTAINER.
     * <P>This method determines if the group string indicates a
     * container or some other preferences source and returns that string if the user is
     * an administrator.  Otherwise, this method returns $USER.</P>
     *
     * @param String location The location of these preferences.
     * @param WTUser a user object containing user information.
     * @param boolean makeAdmin determines if the preference at this group string should be in edit mode.
     * @throws WTException
     */
    public static String createEditMask(String group, WTUser user, Boolean isAdministrative)
            throws WTException
    {
        boolean isAdme = isAdministrative.booleanValue();
        refreshDelegateHierarchy();

        //we want to preserve a delegate-specific field before the name is transformed.
        String passedGroup = group;
        // $USER and $DEFAULT groups pass through untouched. Everything else is rewritten to an @
        // form for administrators or a $ form otherwise.
        if(!group.startsWith("$USER") && !group.startsWith("$DEFAULT")){

            StringBuffer sb = new StringBuffer();
            if((group.startsWith("$CONTAINER") || group.startsWith("@CONTAINER")) && 
            		(group.indexOf(":") > -1) ){

                int index = group.indexOf(":");
                if(isAdme){
                    // Keeps the ':' and what follows, so "$CONTAINER:x" becomes "@CONTAINER:x".
                    String baseString = group.substring(index);
                    sb.append("@CONTAINER");
                    sb.append(baseString);
                }else{
                    sb.append(group);
                }
            }else{
                //any values not recognized to exist here get transformed in this manner.
                if(isAdme){
                    sb.append("@DIVISION");
                }else{
                    sb.append("$DIVISION");
                }
                sb.append(":");
                sb.append(group);
            }
            group = sb.toString();
        }

        //get the delegate for the transformed group name
        PreferenceDelegate del = getDelegate(group);

        //administrator rights are checked against the original group name.
        if (del != null && del.isAdministrator(passedGroup, user))
        {
            // passedGroup cannot start with $USER unless group was left untouched, so this still
            // returns $USER in that case.
            return  (passedGroup.startsWith("$USER")) ? "$USER" : group;
        }

        //default response.
        return "$USER";
    }

    /**
     * Creates an edit mask to use on an edit preference screen or a preference administration page.  The
     * possible values returned by this method are $USER, $DIVISION, and $CONTAINER.
     * <P>This method determines if the group string indicates a
     * container or some other preferences source and returns that string if the user is
     * an administrator.  Otherwise, this method returns $USER.</P>
     *
     * @param WTContainerRef location The object container providing context for these preferences.
     * @param WTUser a user object containing user information.
     * @param boolean makeAdmin determines if the preference at this group string should be in edit mode.
     * @throws WTException
     */
    public static String createEditMask(WTContainerRef location, WTUser user, Boolean isAdministrative)
            throws WTException
    {
        boolean isAdme = isAdministrative.booleanValue();
        refreshDelegateHierarchy();

        //get the division context from the container REF.
        String passedGroup = PrefsContainerHelper.getContainerDivision(location);

        if (passedGroup != null){
            StringBuffer sb = new StringBuffer();
            PreferenceDelegate del;
            int index = passedGroup.indexOf(":");
            // Without a ':' the division string is used unchanged, even for administrators.
            if (isAdme && index > -1) {
                String baseString = passedGroup.substring(index);
                sb.append("@CONTAINER");
                sb.append(baseString);
                passedGroup = sb.toString();
            }

            del = getDelegate(passedGroup);

            if (del != null && del.isAdministrator(passedGroup, user))
            {
                return  passedGroup;
            }          
        }

        //default response.
        return "$USER";
    }

    /**
     * Creates an array of strings containing the different contexts for a preference
     * group for the current user.
     * @param String preferenceGroup The group or context for which the mask is created.
     * @throws WTException
     */
    public static String[] createContextMask(String preferenceGroup)
            throws WTException
    {
        try
        {
            return createContextMask(preferenceGroup, (WTUser) SessionHelper.manager.getPrincipal());
        }
        catch (WTException wtex)
        {
            wtex.printStackTrace();
            return null;
        }
    }

    /**
     * Creates an array of strings containing the different contexts for a preference
     * group in the referenced container for the current user.
     * @param String preferenceGroup The group or context for which the mask is created.
     * @throws WTException
     */
    public static String[] createContextMask(String originator, String preferenceGroup)
            throws WTException
    {
        try
        {
            return createContextMask(PrefsContainerHelper.getContainerRefFromReference(originator),
                                     preferenceGroup, (WTUser) SessionHelper.manager.getPrincipal());
        }
        catch (WTException wtex)
        {
            wtex.printStackTrace();
            return null;
        }
    }

    /**
     * Creates an array of strings containing the different contexts for a preference
     * group in the exchange container.
     * @param String preferenceGroup The group or context for which the mask is created.
     * @throws WTException
     */
    public static String[] createContextMask(String preferenceGroup, WTUser user)
            throws WTException
    {
        return createContextMask(PrefsContainerHelper.getExchangeRef(), preferenceGroup, user);
    }

    /**
     * Creates an array of strings containing the different contexts for a preference
     * group.  Results are cached per container, user and group.
     * @param String preferenceGroup The group or context for which the mask is created.
     * @param WTUser user The user whose administrative permissions should be used
     * to generate the context mask.
     * @throws WTException
     */
    public static String[] createContextMask(WTContainerRef containerRef, String preferenceGroup, WTUser user)
            throws WTException
    {
        //check the cache first.
        PrefCacheKey key = new PrefCacheKey(containerRef, user, preferenceGroup);
        // The cached array itself is returned, so callers that modify it change what later callers
        // receive.
        String[] cachedVal = (String[]) cache.get(key);
        if(cachedVal != null) return cachedVal;

        String[]               returnable = null;
        DelegateStructure  delRef;
        PreferenceDelegate  del;
        ArrayList       holdList;
        ArrayList       v;

        //disable access enforcement while the mask is built.
        boolean enforce = SessionServerHelper.manager.setAccessEnforced(false);
        try
        {
            refreshDelegateHierarchy();

            holdList = new ArrayList();

            // some delegates depend on the container reference.
            for (int i = 0; i < cvDelegateHeirarchy.size(); i++)
            {
                delRef = (DelegateStructure) cvDelegateHeirarchy.get(i);

                del    = delRef.getDelegate();
                // The first pass adds the administrative @ forms in hierarchy order. The second
                // pass, further down, adds the $ forms in reverse order, so the mask runs roughly
                // from most to least specific.
                if (delRef.getKey().startsWith("$CONTAINER") && del != null )
                {
                	v = del.getDivisions(containerRef, user);
                	for(int j=0; j < v.size(); j++){
                		String context = (String)v.get(j);
                		StringBuffer sb = new StringBuffer();
                		int firstIndex = context.indexOf(":");
                		// Container contexts with no ':' are skipped in this pass but still added
                		// whole in the reverse pass.
                		if (firstIndex > -1 ){
                			sb.append("@CONTAINER");
                			sb.append(context.substring(firstIndex));
                			holdList.add( sb.toString() );
                		}
                	}
                }
                else if (delRef.getKey().startsWith("$DIVISION") && del != null)
                {
                    v = del.getDivisions(user);
                    for (int j=0; j < v.size(); j++){
                        holdList.add( "@DIVISION:" + v.get(j) );
                    }
                }
            }

            // add information passed into the method
            if ((preferenceGroup != null) && !preferenceGroup.startsWith("$USER"))
            {
                // The same check as elsewhere: a group that does not name a container is treated
                // as a division name.
                if(preferenceGroup.indexOf("$CONTAINER") == -1){
	                //any values not recognized to exist here get transformed in this manner.
	                StringBuffer sb = new StringBuffer("$DIVISION");
	                sb.append(":");
	                sb.append(preferenceGroup);
	                holdList.add(sb.toString());
                } else {
                	holdList.add(preferenceGroup);
                }

            }

            // add the user information and defaults
            if (cvDelegates.containsKey("$USER"))
            {
                holdList.add(PreferenceHelper.transformContext("$USER"));
            }

            // add enterprise and container data.
            for (int i = cvDelegateHeirarchy.size() - 1; i >= 0; i--)
            {
                delRef = (DelegateStructure) cvDelegateHeirarchy.get(i);
                del    = delRef.getDelegate();

                if (delRef.getKey().indexOf("$CONTAINER") > -1 && del != null )
                {
                	v = del.getDivisions(containerRef, user);

                	for (int j = v.size() - 1; j >= 0; j--)
                    {
                        holdList.add((String)  v.get(j));
                    }
                }
                else if ( delRef.getKey().startsWith("$DIVISION") && del != null)
                {
                    v  = del.getDivisions(user);

                    for (int j = v.size() - 1; j >= 0; j--)
                    {
                        holdList.add("$DIVISION:" + v.get(j));
                    }
                }
            }

            // add the default
            if (cvDelegates.containsKey("$DEFAULT"))
            {
                // there is no need for divisional information in this context.
                holdList.add("$DEFAULT");
            }

            returnable = new String[holdList.size()];

            for (int j = 0; j < holdList.size(); j++)
            {
                returnable[j] = (String) holdList.get(j);
            }
            //add it to the cache.
            cache.put(key, returnable);
        }
        catch (Exception wte)
        {
            throw new WTException(wte);
        }
        finally
        {
            SessionServerHelper.manager.setAccessEnforced(enforce);
        }

        return returnable;
    }

    /**
     * Transforms the context string into the expected format in order to access a preference.  This method checks the following
     * patterns to transform the string prior to access.
     *
     * <li>Ensures that any request that references user-specific
     * data contains the username.
     *
     * @param String context The context to be transformed.
     * @return String An updated version of the context parameter.
     * @throws WTException
     */
    public static String transformContext(String context) throws WTException
    {
        try
        {
            // Only the exact string "$USER" gets the user name appended. If the principal lookup
            // fails, the context is returned unchanged.
            if (context.equals("$USER"))
            {
                context = PreferenceHelper.joinContextUser(context, SessionHelper.manager.getPrincipal().getName());
            }
        }
        catch (WTException w)
        {
            w.printStackTrace();
        }

        return context;
    }

    /**
     * The key holds only hash codes of the user and container, so two different users or
     * containers whose hashCodes collide share cache entries.
     */
    private static class PrefCacheKey {

    	private int wtUser, wtCont;
    	private String prefDivision;
    	private int myHash;

    	public PrefCacheKey(WTContainerRef cont, WTUser user, String prefDiv){
    		myHash = 0;
    		wtUser = user.hashCode();
    		// A null container leaves wtCont at 0, which matches any container whose hashCode is
    		// 0.
    		if(cont != null) wtCont = cont.hashCode();
    		prefDivision = prefDiv;
    	}

    	@Override
    	public int hashCode(){
    		// 0 marks "not computed", so a string whose hash is truly 0 is recomputed each call,
    		// with the same result.
    		if(myHash == 0){
    			StringBuffer sb = new StringBuffer();
    			sb.append(prefDivision).append(":").append(wtUser).append(":").append(wtCont);
    			myHash = sb.toString().hashCode();
    		}
    		return myHash;
    	}

    	@Override
    	public boolean equals(Object obj){
    		if(obj instanceof PrefCacheKey){
    			PrefCacheKey otherKey = (PrefCacheKey)obj;
    			if(wtUser != otherKey.wtUser) return false;
    			if(wtCont != otherKey.wtCont) return false;
    			// Null groups match only other null groups; a null group never equals a non-null
    			// one.
    			if(prefDivision == null && otherKey.prefDivision == null) return true;
    			if(prefDivision != null && otherKey.prefDivision != null)
    				return prefDivision.equals(otherKey.prefDivision);
    		}
			return false;
    	}

    }

    /**
     * Declared after the static block and field initializers above it, so cacheSize already holds
     * the configured value when this runs. The cache is cleared whenever the delegate hierarchy is
     * rebuilt.
     */
    private static Cache cache = new Cache(cacheSize);

}
