package wt.projmgmt.msproject;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.TreeSet;
import java.util.Vector;

import wt.fc.ObjectIdentifier;
import wt.fc.ObjectVector;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.inf.container.WTContainer;
import wt.inf.container.WTContainerHelper;
import wt.method.MethodContext;
import wt.method.RemoteMethodServer;
import wt.org.DirectoryContextProvider;
import wt.org.OrganizationServicesHelper;
import wt.org.TimeZoneHelper;
import wt.org.WTPrincipal;
import wt.org.WTPrincipalReference;
import wt.org.WTUser;
import wt.projmgmt.admin.Project2;
import wt.projmgmt.admin.ProjectCategory;
import wt.projmgmt.admin.ProjectHealthStatus;
import wt.projmgmt.admin.ProjectRiskValue;
import wt.projmgmt.admin.ProjectState;
import wt.projmgmt.execution.ExecutionObject;
import wt.projmgmt.execution.ProjExecHelper;
import wt.projmgmt.execution.ProjectActivity;
import wt.projmgmt.execution.ProjectNode;
import wt.projmgmt.execution.ProjectPlan;
import wt.projmgmt.execution.ProjectWorkItem;
import wt.projmgmt.execution.SummaryActivity;
import wt.projmgmt.monitor.ProjMonitorHelper;
import wt.projmgmt.resource.Deliverable;
import wt.projmgmt.resource.MaterialResource;
import wt.projmgmt.resource.PersonResource;
import wt.projmgmt.resource.ProjResourceHelper;
import wt.projmgmt.resource.ProjectResource;
import wt.projmgmt.resource.ResourceAssignmentLink;
import wt.projmgmt.resource.ResourceHolder;
import wt.projmgmt.resource.TimeResource;
import wt.projmgmt.resource.Work;
import wt.projmgmt.util.CalendarHelper;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.session.SessionHelper;
import wt.util.WTException;
import wt.util.WTInvalidParameterException;
import wt.util.WTPropertyVetoException;
import wt.util.WTRuntimeException;
import wt.workflow.definer.TimeToElapse;
import wt.workflow.engine.WfContainer;
import wt.workflow.engine.WfContainerReference;
import wt.workflow.engine.WfExecutionObject;

public class Utils {

	/**
	 * Export flags for the XSD duration and dateTime formats.
	 */
	private static final boolean EXPORT_DAYS_IN_XSD_DURATIONS  = false;
	private static final boolean EXPORT_LONG_XSD_DURATIONS    =  true;
	private static final boolean EXPORT_MILLIS_IN_XSD_DATETIMES = false;

	/**
	 * Resource bundle to use for exceptions.
	 */
	private static final String RESOURCE =
		"wt.projmgmt.msproject.msprojectResource";

        /**
         * Key into the method context in which the node list is stored.
         */
        public static final String NODES_CONTEXT_KEY = "projmgmt.nodes_key";

        /**
         * Key into the method context in which the predecessor list is stored.
         */
        public static final String PREDS_CONTEXT_KEY = "projmgmt.preds_list";

        /**
         * Indicates whether this VM is running in the server.
         */
	private static final boolean SERVER = RemoteMethodServer.ServerFlag;

	/**
	 * The string that represents "zero" in the XSD duration format.
	 */
	private static final String XSD_ZERO_DURATION = "PT0H0M0S";

	/**
	 * The string that represents a zero time offset (i.e. GMT) in the XSD
	 * dateTime "MonthDayTimeZoneOpt" field.
	 */
	private static final String XSD_ZERO_OFFSET = "Z";

	/**
	 * The XSD dateTime format (without the trailing "Z" if absent).
	 */
	private static final String XSD_DATETIME_PATTERN =
		EXPORT_MILLIS_IN_XSD_DATETIMES
		? "yyyy-MM-dd'T'HH:mm:ss.SSS"
		: "yyyy-MM-dd'T'HH:mm:ss";

	private static final String XSD_GMT_DATETIME_PATTERN =
		XSD_DATETIME_PATTERN + "'" + XSD_ZERO_OFFSET + "'";

	private static final String GMT_NAME = "GMT";

	/**
	 * "GMT+00:00" names a zone with zero offset, so getOffset returns "Z" for it.
	 */
	private static final TimeZone GMT = TimeZone.getTimeZone(GMT_NAME + "+00:00");

	private static final DateFormat XSD_GMT_DATETIME_FORMAT =
		new SimpleDateFormat(XSD_GMT_DATETIME_PATTERN);

	private static final String XSD_DURATION_PREFIX        = "P";
	private static final String XSD_DATE_TIME_SEPARATOR    = "T";
	private static final char   XSD_DATE_SEPARATOR         = '-';
	private static final char   XSD_TIME_SEPARATOR         = ':';
	private static final char   XSD_DAY_DESIGNATOR         = 'D';
	private static final char   XSD_HOUR_DESIGNATOR        = 'H';
	private static final char   XSD_MIN_DESIGNATOR         = 'M';
	private static final char   XSD_SEC_DESIGNATOR         = 'S';
	private static final char   XSD_UTC_DESIGNATOR         = 'Z';

	private static final String XSD_NEG                    = "-";
	private static final String XSD_POS                    = "+";

	private static final String XSD_DATE_TIME_NAME         = "xsd:dateTime";
	private static final String XSD_DURATION_NAME          = "xsd:duration";
	private static final String XSD_DOUBLE_NAME            = "xsd:double";
	private static final String XSD_INTEGER_NAME           = "xsd:integer";

	static {
		// The shared formatter is fixed to GMT once here so that its literal trailing "Z" always
		// matches the formatted time.
		XSD_GMT_DATETIME_FORMAT.setTimeZone(GMT);
	}

	/**
	 * SortByOID sort algorithm.
	 *
	 * @see SortByOID
	 */
	private static final SortByOID SORT_BY_OID = new SortByOID();

	/**
	 * SortByID sort algorithm.
	 *
	 * @see SortByID
	 */
	private static final SortByID SORT_BY_ID = new SortByID();

    /**
     * Returns the <code>Persistable</code> with the given ID, using the
     * best class type available.
     *
     * @param id the object ID (i.e.
     * <code>wt.fc.PersistenceHelper.getObjectIdentifier(obj).getId()</code>).
     */
    public static Persistable getPersistable(long id, Class type)
    	throws WTException
    {
    	// An ID of 0 is what getId returns for a non-persistent object, so it is treated as "no
    	// object".
    	if( id == 0 ) {
    		return null;
    	}

    	QuerySpec spec;
    	if( type != null ) {
			spec = new QuerySpec(type);
		} else {
			// Without a type, the query covers all WfExecutionObject subclasses.
			spec = new QuerySpec(WfExecutionObject.class);
		}

        SearchCondition cond =
	    	new SearchCondition(
				Persistable.class,
				"thePersistInfo.theObjectIdentifier.id",
				"=", id);

        spec.appendWhere(cond);

	    QueryResult qr = PersistenceHelper.manager.find(spec);

	    if( Constants.VERBOSE ) {
	    	System.out.println("Found: " + qr.size());
	    }

	    Persistable result = null;
	    // Only the first match is used; an ID is expected to identify at most one object.
	    if( qr.hasMoreElements() ) {
	    	result = (Persistable)qr.nextElement();
	    }

		if( Constants.VERBOSE ) {
			if( result != null ) {
				System.out.println("Found [" + id + "]: " + result);
			} else {
				System.out.println("Not Found [" + result + "]:");
			}
		}

        return result;
    }

	/**
	 * Return the ID of the given <code>Persistable</code>.
	 */
	public static long getId(Persistable obj) {
		long id = 0;
		if( PersistenceHelper.isPersistent(obj) ) {
			ObjectIdentifier oid = PersistenceHelper.getObjectIdentifier(obj);
			id = oid.getId();
		}
		return id;
	}

	/**
	 * Return the <code>ProjectPlan</code> for the given object.
	 */
	public static ProjectPlan getProjectPlan(Persistable obj)
		throws WTException
	{
		if( obj instanceof ExecutionObject ) {
			return ((ExecutionObject)obj).getPlan();
		} else if( obj instanceof ProjectResource ) {
			return ((ProjectResource)obj).getPlan();
		} else {
			// Only execution objects and project resources are linked to a plan; any other type is
			// an error.
			throw new WTException(RESOURCE, "6", new Object[] { obj.getClass() });
		}
	}

	/**
	 * Returns the user with the given full name and email address if
	 * possible.
	 *
	 * @param fullName the full name of the user to search for.
	 * @param email the email address of the user to search for.
	 * @see #getPendingUser
	 * @see #getPlaceHolderUserEmail
	 */
	public static WTUser getUser(String fullName, String email)
		throws WTException
	{
	    if(fullName == null && email == null) {
			return null;
		}

		WTUser result = null;

		// The email match is tried first and prefers a user whose full name also matches; this is
		// needed because several users may share one email address.
		result = getUserByEmail(fullName,email);

		if( result != null ) {
		    return result;
		}

		// Find the user by full name
		result = getUserByFullName(fullName);
		if( result != null ) {
		    return result;
		}

		// Try a pending user for the email address.
		result = getPendingUser(email);

		if( result != null ) {
		    return result;
		}

		// Try a pending user for the place holder email of the full name.
		if( fullName != null ) {
		  // The placeholder address is derived from the full name, so the same name always maps to
		  // the same pending user.
		  result = getPendingUser(getPlaceHolderUserEmail(fullName));
		}

		if( result != null ) {
		    return result;
		}

		// Return null if the user wasn't found.
		return result;
	}

	/**
	 * Returns the user with the given name or email address if possible.
	 *
     * @param fullNameOrEmail the full name (which will be checked first) or
     * the email of the user to get.
	 */
	public static WTUser getUser(String fullNameOrEmail)
		throws WTException
	{
		if( Constants.SAVE_VERBOSE ) {
			System.out.println("==> Utils.getUser(String fullNameOrEmail)");
			System.out.println("   fullNameOrEmail: " + fullNameOrEmail);
		}

	    if( fullNameOrEmail == null ) {
            return null;
        }

		WTUser result = null;

		// Find the user by full name
		result = getUserByFullName(fullNameOrEmail);

		if( Constants.SAVE_VERBOSE ) {
			System.out.println("   getUserByFullName: " + result);
		}

		if( result != null ) {
		    return result;
		}

		// Find the user by email
		result = getUserByEmail(fullNameOrEmail);

		if( Constants.SAVE_VERBOSE ) {
			System.out.println("   getUserByEmail: " + result);
		}

		if( result != null ) {
		    return result;
		}

        // lastIndexOf plus a length check is an "ends with" test; a string shorter than the suffix
        // gives -1 on the left and a negative value on the right, which are equal only when the
        // string is one character shorter than the suffix.
        int index =
        	fullNameOrEmail.lastIndexOf(PLACEHOLDER_USER_SUFFIX);
        boolean placeholderUser =
        	index == fullNameOrEmail.length() - PLACEHOLDER_USER_SUFFIX.length();
        // Pending users are created only for values that look like an email address or already are
        // a placeholder, so a plain full name gets its placeholder address below instead.
        if( fullNameOrEmail.indexOf('@') > -1 || placeholderUser ) {
        	result = getPendingUser(fullNameOrEmail);
        }

		if( Constants.SAVE_VERBOSE ) {
			System.out.println("   getPendingUser: " + result);
		}

		if( result != null ) {
		    return result;
		}

		// Fall back to a pending user for the place holder email.
		result = getPendingUser(getPlaceHolderUserEmail(fullNameOrEmail));

		if( Constants.SAVE_VERBOSE ) {
			System.out.println("   <== Utils.getUser(String fullNameOrEmail) returning: " + result);
		}

		return result;
	}

	/**
	 * The suffix to use to a place holder user.
	 */
	public static final String PLACEHOLDER_USER_SUFFIX = "_?";

	/**
	 * The character to replace invalid email chars with.
	 */
	private static final char INVALID_EMAIL_CHAR_REPLACEMENT = '_';

	/**
	 * Returns the email address that could be used for a user with the
	 * given full name.
	 */
	public static String getPlaceHolderUserEmail(String fullName) {
		char[] chars = fullName.toLowerCase().trim().toCharArray();

		for(int i=0; i<chars.length; i++) {
			// Only these ASCII ranges are kept, as allowed in the local part of an email address;
			// everything else, including '@', '.' and spaces, becomes '_'.
			if( ('!' <= chars[i] && chars[i] <= '\'') ||
				chars[i] == '*' ||
				chars[i] == '+' ||
				chars[i] == '-' ||
				('0' <= chars[i] && chars[i] <= '9') ||
				chars[i] == '=' ||
				chars[i] == '?' ||
				('A' <= chars[i] && chars[i] <= 'Z') ||
				('^' <= chars[i] && chars[i] <= '~') )
			{
				// Okay
			} else {
				chars[i] = INVALID_EMAIL_CHAR_REPLACEMENT;
			}
		}

		StringBuffer result = new StringBuffer(new String(chars));
		// The suffix marks the address as a placeholder; getUser(String) recognises it by checking
		// that the string ends with it.
		result.append(PLACEHOLDER_USER_SUFFIX);

		return result.toString();
	}

	/**
	 * Returns the user with the given full name or <code>null</code> if
	 * one could not be found.
	 */
	public static WTUser getUserByFullName(String fullName)
		throws WTException
	{
		if( fullName == null ) {
			return null;
		}

		Enumeration users = findUser("fullName", fullName);

		WTUser user = null;
		if( users.hasMoreElements() ) {
			user = (WTUser)users.nextElement();
		}
		return user;
	}

	/**
	 * Returns a "pending" <code>WTUser</code> with the given full name or
	 * <code>null</code> if one could not be found.
	 *
	 * @param fullName the full name of the pending user to create/retrieve.
	 * @see wt.org.OrganizationServicesMgr#createPendingUser
	 */
	public static WTUser getPendingUser(String fullName)
		throws WTException
	{
	    if(fullName == null || fullName.length() == 0) {
			return null;
		}

		ArrayList vectPrincipals =
			OrganizationServicesHelper.manager.createPendingUser(fullName);

		WTUser user = null;
		if(vectPrincipals.size() > 0) {
			user = (WTUser)vectPrincipals.get(0);
		}
        return(user);
	}

	/**
	 * Returns the user with the given email address or <code>null</code> if
	 * one could not be found.
	 */
	public static WTUser getUserByEmail(String email)
		throws WTException
	{
		if( email == null ) {
			return null;
		}

		Enumeration users = findUser("eMail", email);

		WTUser user = null;
		if( users.hasMoreElements() ) {
			user = (WTUser)users.nextElement();
		}
		return user;
	}

	private static WTUser getUserByEmail(String fullName, String email)
		throws WTException
	{
	    if(email==null || email.length() == 0) return null;
	    Enumeration users = findUser("eMail", email);
	    WTUser chosenUser = null;
	    WTUser ignoredForFullName = null;
	    while(users.hasMoreElements()) {
	         WTUser menuItem = (WTUser)users.nextElement();
	         String otherName = menuItem.getFullName();
	         // A user whose full name matches wins; otherwise the last user returned for the email
	         // is kept as a fallback.
	         if( fullName != null && otherName != null) {
		         if(otherName.equals(fullName)) {
	                     chosenUser = menuItem;
			}
                 }
		 ignoredForFullName = menuItem;   
	    }
	    if(chosenUser != null) {
	         return chosenUser;
	    }
	    else {
		 return ignoredForFullName  ;  
	    }   
	}

	private static Enumeration findUser(String fieldname, String fieldvalue)
		throws WTException
	{
		DirectoryContextProvider contextProvider =
			WTContainerHelper.getExchangeRef().getContainer().getContextProvider();

		String[] serviceNames = contextProvider.getSupportingServices();
		try {
			for(int i=0;i<serviceNames.length;i++)
			{
				// The search is widened to the whole subtree of every supporting directory service
				// before querying.
				contextProvider.setSearchScope(serviceNames[i], "subtree");
			}
		}catch(WTPropertyVetoException ex)
		{
			throw new WTException(ex);
		}

		// escape every apostrophe and backslash in the field value to search for
		StringBuffer escaped = new StringBuffer(fieldvalue.length());
		for (int i = 0; i < fieldvalue.length(); i++) {
			char c = fieldvalue.charAt(i);
			if (c == '\'' || c == '\\') {
				escaped.append('\\');
			}
			escaped.append(c);
		}
		String userName = escaped.toString();

		String condition = fieldname + "=" + "'" + userName + "'";

		Enumeration principals = OrganizationServicesHelper.manager.queryPrincipals(
			WTUser.class,
			condition,
			contextProvider);

		Vector v = null;

		while (principals.hasMoreElements() ) {

			WTUser user = (WTUser) principals.nextElement();

			if (v == null)
				v = new Vector();

			// Users found in the directory but not yet stored are persisted here, so every
			// returned user has an object identifier.
			if (!PersistenceHelper.isPersistent(user)) {
				if (Constants.SAVE_VERBOSE) {
					System.out.println("USER: is not persistent, calling updatePrincipal " + user);
                                }
                                user = (WTUser)OrganizationServicesHelper.manager.updatePrincipal(user);
			}

			v.addElement(user);
		}

		// When nothing matched, the original empty enumeration is returned, so callers never
		// receive null.
		if (v != null)
			principals = v.elements();

		return principals;
	}

	/**
	 * Given a <code>ProjectPlan</code>, returns the
	 * <code>PersonResource</code> with the given name or <code>null</code> if one
	 * could not be found.
	 */
	public static PersonResource getPersonResource(
		ProjectPlan plan, String name)
		throws WTException
	{
	    if(name == null) {
			return null;
		}

		PersonResource resource = null;

		QuerySpec spec = new QuerySpec(PersonResource.class);

        SearchCondition sc = new SearchCondition(PersonResource.class,
				"planReference.key", "=",
				PersistenceHelper.getObjectIdentifier(plan));
		spec.appendWhere(sc);
		spec.appendAnd();

		sc = new SearchCondition(PersonResource.class,
				"name", "=",
				name);
		spec.appendWhere(sc);

		QueryResult qr = PersistenceHelper.manager.find(spec);
		if( qr.hasMoreElements() ) {
			resource = (PersonResource)qr.nextElement();
		}

		return resource;
	}

	/**
	 * Given a <code>ProjectPlan</code>, returns the
	 * <code>PersonResource</code> for the given WTUser or <code>null</code> if
	 * one could not be found.
	 */
	public static PersonResource getPersonResource(
		ProjectPlan plan, WTUser user)
		throws WTException
	{
		PersonResource resource = null;

		QuerySpec spec = new QuerySpec(PersonResource.class);

        SearchCondition sc = new SearchCondition(PersonResource.class,
				"planReference.key", "=",
				PersistenceHelper.getObjectIdentifier(plan));
		spec.appendWhere(sc);
		spec.appendAnd();

		sc = new SearchCondition(PersonResource.class,
				"principalRef.key",
				"=",
				PersistenceHelper.getObjectIdentifier(user));
		spec.appendWhere(sc);

		QueryResult qr = PersistenceHelper.manager.find(spec);
		if( qr.hasMoreElements() ) {
			resource = (PersonResource)qr.nextElement();
		}

		return resource;
	}

	/**
	 * Given a string representation of <code>ProjectCategory</code> returns
	 * the <code>ProjectCategory</code> object. If the string representation
	 * cannot be parsed correctly the default <code>ProjectCategory</code> will
	 * be used.
	 * @param category, the String representation.
	 * @return a valid <code>ProjectCategory</code> object.
	 */
	public static ProjectCategory getProjectCategory(String category) {
		if(category == null) {
			return null;
		}

		ProjectCategory pc = null;

		try {
			pc = ProjectCategory.toProjectCategory(category);
		} catch (WTInvalidParameterException wtipe) {
			pc = ProjectCategory.getProjectCategoryDefault();
		}

		return pc;
	}

	/**
	 * Given a string representation of <code>ProjectRiskValue</code> returns
	 * the <code>ProjectRiskValue</code> object. If the string representation
	 * cannot be parsed correctly the default <code>ProjectRiskValue</code> will
	 * be used.
	 * @param riskValue, the String representation.
	 * @return a valid <code>ProjectRiskValue</code> object.
	 */
	public static ProjectRiskValue getProjectRiskValue(String riskValue) {
		if(riskValue == null) {
			return null;
		}

		ProjectRiskValue rv = null;

		try {
			rv = ProjectRiskValue.toProjectRiskValue(riskValue);
		} catch (WTInvalidParameterException wtipe) {
			rv = ProjectRiskValue.getProjectRiskValueDefault();
		}

		return rv;
	}

	/**
	 * Given a string representation of <code>ProjectHealthStatus</code> returns
	 * the <code>ProjectHealthStatus</code> object. If the string representation
	 * cannot be parsed correctly the <code>ProjectHealthStatus</code> will be
	 * <code>UNAVAILABLE</code>.
	 * @param healthStatus, the String representation.
	 * @return a valid <code>ProjectHealthStatus</code> object.
	 */
	public static ProjectHealthStatus getProjectHealthStatus(String healthStatus) {
		if(healthStatus == null) {
			return null;
		}

		ProjectHealthStatus hs = null;

		try {
			hs = ProjectHealthStatus.toProjectHealthStatus(healthStatus);
		} catch (WTInvalidParameterException wtipe) {
			hs = ProjectHealthStatus.UNAVAILABLE;
		}

		return hs;
	}

	/**
	 * Given a string representation of <code>ProjectState</code> returns
	 * the <code>ProjectState</code> object. If the string representation
	 * cannot be parsed correctly the default <code>ProjectState</code> will
	 * be used.
	 * @param projectState, the String representation.
	 * @return a valid <code>ProjectState</code> object.
	 */
	public static ProjectState getProjectState(String projectState) {
		if(projectState == null) {
			return null;
		}

		ProjectState ps = null;

		try {
			ps = ProjectState.toProjectState(projectState);
		} catch (WTInvalidParameterException wtipe) {
			ps = ProjectState.getProjectStateDefault();
		}

		return ps;
	}

	/**
	 * Recursively determines and returns the outline level of the given
	 * <code>ExecutionObject</code>.
	 */
	public static int getOutlineLevel(ExecutionObject exObj) {
		int n=0;
		if (exObj instanceof ProjectNode) {
			// Each ProjectNode adds one level on top of its parent's level; the plan itself, not
			// being a ProjectNode, is level 0.
			WfContainer parent = getParent((ProjectNode)exObj);
			if (parent instanceof ExecutionObject) {
				n = getOutlineLevel((ExecutionObject)parent);
			}
			n++;
		}
		return n;
	}

	/**
	 * Returns the parent <code>WfContainer</code> for the given
	 * 	<code>ProjectNode</code>.
	 */
    public static WfContainer getParent(ProjectNode node)
    {
		WfContainer parent = null;
		WfContainerReference parentRef = node.getParentProcessRef();
		if (parentRef != null) {
			parent = (WfContainer)parentRef.getObject();
		}
		return parent;
    }

	/**
	 * Returns an <code>Enumeration</code> of all project nodes in the tree
	 * rooted at the given container, each level sorted by node ID and
	 * followed by the nodes it contains.
	 */
    public static Enumeration getProjectNodes(WfContainer container)
    	throws WTException
    {
		ArrayList nodes = new ArrayList();

        QueryResult qr =
			ProjExecHelper.service.getContainedNodes( container );

		// The nodes are copied into an array so that they can be sorted by ID before being added
		// in depth-first order, each node followed by its subtree.
		ProjectNode[] arr = new ProjectNode[ qr.size() ];
		int i=0;
		while( qr.hasMoreElements() ) {
			arr[i++] = (ProjectNode)qr.nextElement();
		}
		Arrays.sort( arr, SORT_BY_ID );

		Enumeration containedNodes =
			Collections.enumeration( Arrays.asList( arr ) );

		while (containedNodes.hasMoreElements()) {
		  ProjectNode node = (ProjectNode)containedNodes.nextElement();
		  nodes.add(node);

		  if( node instanceof WfContainer ) {
	          // recurse to get contained nodes
		      Enumeration childNodes = getProjectNodes((WfContainer)node);
			  while( childNodes.hasMoreElements() ) {
				  nodes.add( childNodes.nextElement() );
			  }
	       }
		}
		return Collections.enumeration( nodes );
    }

	/**
	 * Returns an <code>Enumeration</code> of the
	 * <code>ProjectResource</code>'s being assigned in the tree of
	 * objects rooted at the given <code>WfContainer</code>.
	 */
    public static Enumeration getProjectResources(
		WfContainer container)
    	throws WTException
    {
		// The TreeSet orders by object ID and removes a resource assigned to several activities,
		// which would otherwise appear more than once.
		Set resources = new TreeSet(SORT_BY_OID);

		addToSet(container, resources, true);

		return Collections.enumeration(resources);
	}

	/**
	 * Returns an <code>Enumeration</code> of the
	 * <code>ResourceAssignmentLinks</code>'s for the tree of
	 * objects rooted at the given <code>WfContainer</code>.
	 *
	 * @param container the container whose assignment links are to be
	 * returned.
	 */
    public static Enumeration getResourceAssignments(
		WfContainer container)
    	throws WTException
    {
		Set links = new HashSet();

		addToSet(container, links, false);

		return Collections.enumeration(links);
	}

	private static void addToSet(
		WfContainer container, Set set, boolean resources)
	    throws WTException
    {
        Enumeration containedNodes =
			ProjExecHelper.service.getContainedNodes(container);

		// The container is cast to ExecutionObject to get the plan, so only execution objects may
		// be passed here.
		ProjectPlan plan = ((ExecutionObject)container).getPlan();
        while( containedNodes.hasMoreElements() ) {
			ProjectNode node = (ProjectNode)containedNodes.nextElement();

			if( node instanceof ProjectActivity ) {
				QueryResult qr = ProjResourceHelper.service.getAllResourceAssignments(
					plan, (ProjectActivity)node, null);
                while( qr.hasMoreElements() ) {
					ResourceAssignmentLink arLink =
						(ResourceAssignmentLink)qr.nextElement();
					if( resources ) {
						set.add( arLink.getResource() );
					} else {
						set.add( arLink );
					}
				}
			} else if( node instanceof WfContainer ) {
				addToSet( (WfContainer)node, set, resources );
			}
		}
	}

	/**
	 * Determine the maximum number of units (percent where 100% =
	 * 100 units) for the given resource.  If a limit can't be found, -1
	 * is returned.
	 */
	public static int getMaxUnits(ProjectResource resource) {
		int maxUnits = -1;
		if( resource instanceof TimeResource ) {
			maxUnits = ((TimeResource)resource).getMaxPercentUtilization();
		} else if( resource instanceof MaterialResource ) {
			MaterialResource mr = (MaterialResource)resource;
			maxUnits = mr.getMaxUnits();
		}
		return maxUnits;
	}

	/**
	 * Parses and returns the number of units assigned (percent where 100% =
	 * 100 units) using the given data (containing the XSD decimal format).
	 */
	public static int getResourceUnits(Class resourceClass, String units) {
		double dUnits = 0; // Default to zero if can't be parsed.
		Double d = parseXSDNumber(units);
		if( d != null ) {
			dUnits = d.doubleValue();
		}
		// For time resources the value is a fraction (1.0 = 100%), so it
		// is converted to percent.
		if(    TimeResource.class.isAssignableFrom(resourceClass)
		    && !Double.isNaN(dUnits) && !Double.isInfinite(dUnits) ) {
			// For time resources the XSD value is a fraction where 1.0 means full use, so it
			// becomes a percentage; 0.5 gives 50 units.
			dUnits = new BigDecimal(Double.toString(dUnits)).movePointRight(2).doubleValue();
		}
		// Treat values that aren't valid numbers as zero.
		if(    Double.isNaN(dUnits)
			|| Double.isInfinite(dUnits) )
		{
			dUnits = 0;
		}
		// Values outside the int range cannot be narrowed, so they raise a runtime error instead
		// of being silently clipped by the cast.
		if(    dUnits > Integer.MAX_VALUE
		    || dUnits < Integer.MIN_VALUE )
		{
			Object[] args = { new Double(dUnits) };
			throw new WTRuntimeException(RESOURCE, "7", args);
		}
        // Floor rounds toward negative infinity, so 49.9 gives 49 and -0.5 gives -1.
        return (int)Math.floor(dUnits);
	}

	/**
	 * Return the <code>ExecutionObject</code> (e.g. project node or work
	 * item) for the given assignement link.
	 */
	public static ExecutionObject getExecutionObject (ResourceAssignmentLink arLink)
		throws WTException
	{
		ExecutionObject exObj = null;
		ResourceHolder holder = arLink.getHolder();
		if( holder instanceof ExecutionObject ) {
			exObj = (ExecutionObject)holder;
		}

		ProjectWorkItem exObjItem =
			getWorkItem(exObj, arLink.getResource());
		if( exObjItem != null ) {
		   exObj = exObjItem;
		}

		return exObj;
	}

	/**
	 * Returns the <code>ProjectWorkItem</code> for the given
	 * <code>ProjectActivity</code> and <code>ProjectResource</code>,
	 * if possible.
	 */
	public static ProjectWorkItem getWorkItem(
		ExecutionObject exObj, ProjectResource resource)
		throws WTException
	{
		ProjectWorkItem exObjItem = null;
		if(    (resource instanceof PersonResource)
		    && (exObj instanceof ProjectActivity) )
		{
			PersonResource pResource = (PersonResource)resource;
			WTPrincipalReference wtprincipal = pResource.getPrincipalRef();
			WTPrincipal principal =
				(wtprincipal != null) ? wtprincipal.getPrincipal() : null;
			if( principal instanceof WTUser ) {
				// Take the first work item.
				Enumeration workItems = ProjExecHelper.service
					.getWorkItems((ProjectActivity)exObj, (WTUser)principal);
				while( workItems.hasMoreElements() ) {
					exObjItem = (ProjectWorkItem)workItems.nextElement();
					// Only the first work item is used, even if the user has several on the
					// activity.
					break;
				}
			}
		}
		return exObjItem;
	}

	/**
	 * Return true if we should export "actual" information such as estimated
	 * start and finish date, percent complete, etc.  Those things are only
	 * allowed if <code>ProjectConfiguration.isAllowStateChange</code>.
	 */
	public static boolean isAllowStateChange (ExecutionObject exObj)
		throws WTException
	{
		boolean allowed = false;
		ProjectPlan plan = exObj.getPlan();
		if (plan != null) {
			allowed = plan.getConfiguration().isAllowStateChange();
		}
		return allowed;
	}

	/**
	 * Return a new <code>TimeToElapse</code> that represents the absolute
	 * equivlent working hours of the given parameter, using the
	 * default hours per day value.
	 */
	public static final TimeToElapse toWorkingHours(TimeToElapse duration) {
		// The elapsed time is scaled from calendar days of 24 hours to working days of
		// DEFAULT_HOURS_PER_DAY; with 8 hours per day, 86400000 ms (one day) becomes 28800000 ms
		// (8 hours).
		double d = duration.getTimeToElapse() / 86400000.0; // Convert to days first.
		d = Math.floor(d * ProjResourceHelper.DEFAULT_HOURS_PER_DAY * 3600000); // Convert to hours.
		return new TimeToElapse((long)d);
	}

	/**
	 * Return a new <code>TimeToElapse</code> that represents the equivlent
	 * working days of the given hours.
     * <p>
     * This method is the inverse operation of
     * <code>toWorkingHours()</code>.
	 *
	 * @see #toWorkingHours
	 */
	public static final TimeToElapse toWorkingDays(TimeToElapse duration) {
		double d = duration.getTimeToElapse() / 3600000.0; // Convert to hours first.
		// This undoes toWorkingHours; 8 hours become one 24 hour day when DEFAULT_HOURS_PER_DAY is
		// 8, apart from flooring to whole millis.
		d = Math.floor(d / ProjResourceHelper.DEFAULT_HOURS_PER_DAY * 86400000); // Convert to days, then to millis.
		return new TimeToElapse((long)d);
	}

	/**
	 * Convert the given duration to the effort units used in Project
	 * (hours).
	 */
	public static final Work toWork(TimeToElapse duration) {
		// Work is expressed in hours, so 5400000 ms becomes 1.5.
		double d = duration.getTimeToElapse() / 3600000.0;
		return new Work(d);
	}

	/**
	 * Return the millis of <code>Timestamp</code> which is stored
	 * internally as in seconds.nanos format.
	 */
	public static final long getMillis(Timestamp ts) {
		// getTime() already includes the whole-millisecond part of the nanos, so it is used as
		// is; for example 1000 ms with 500000000 nanos gives 1000.
		int nanos = (int)Math.floor(ts.getNanos() / 1000000); // Truncate instead of round
		return ts.getTime();
	}

	/**
	 * Format the given <code>Timestamp</code> into the GMT XSD dateTime format,
	 * yyyy-MM-ddThh:mm:ssZ.  Notice that there are no "+" or "-" signs before
	 * the end in the absolute UTC offset.  This in turn represents offsets from
	 * the UTC of zero, or in other words GMT.
	 */
	public static final String toXSDDateTime (Timestamp timeStamp) {
		Date date = new Date(getMillis(timeStamp));
		synchronized (XSD_GMT_DATETIME_FORMAT) {
			return XSD_GMT_DATETIME_FORMAT.format(date);
		}
	}

	/**
	 * Format the given <code>Timestamp</code> into the GMT XSD dateTime format,
	 * yyyy-MM-ddThh:mm:ssZ.  Notice that there are no "+" or "-" signs before
	 * the end in the absolute UTC offset.  This in turn represents offsets from
	 * the UTC of zero, or in other words GMT.
	 */
	public static final String toXSDDateTime (Date date) {
		if(date instanceof Timestamp ) {
			return toXSDDateTime( (Timestamp)date );
		}
		synchronized (XSD_GMT_DATETIME_FORMAT) {
			return XSD_GMT_DATETIME_FORMAT.format(date);
		}
	}

	/**
	 * Format the given <code>Timestamp</code> into the XSD dateTime format,
	 * yyyy-MM-ddThh:mm:ss followed by the offset.
	 */
	public static final String toXSDDateTime (Timestamp timeStamp, TimeZone timeZone) {
		return getXSDDateTime(new Date( getMillis(timeStamp) ), timeZone, true);
	}

	/**
	 * Format the given <code>Date</code> into the XSD dateTime format,
	 * yyyy-MM-ddThh:mm:ss followed by the offset.
	 */
	public static final String toXSDDateTime (Date date, TimeZone timeZone) {
		if(date instanceof Timestamp ) {
			return toXSDDateTime( (Timestamp)date, timeZone );
		}

		return getXSDDateTime(date, timeZone, true);
	}

	/**
	 * Format the given <code>Timestamp</code> into the XSD dateTime format,
	 * yyyy-MM-ddThh:mm:ss [Z|{+|-}hh:mm]
	 */
	public static final String toXSDDateTime (Timestamp timeStamp,
	                                          TimeZone timeZone,
											  boolean useOffset)
	{
		return getXSDDateTime(new Date( getMillis(timeStamp) ), timeZone, useOffset);
	}

	/**
	 * Format the given <code>Date</code> into the XSD dateTime format,
	 * yyyy-MM-ddThh:mm:ss [Z|{+|-}hh:mm]
	 */
	public static final String toXSDDateTime (Date date,
	                                          TimeZone timeZone,
											  boolean useOffset)
	{
		if(date instanceof Timestamp ) {
			return toXSDDateTime( (Timestamp)date, timeZone, useOffset );
		}
		return getXSDDateTime(date, timeZone, useOffset);
	}

	/**
	 * Format the given <code>Date</code> into the XSD dateTime format,
	 * yyyy-MM-ddThh:mm:ss [Z|{+|-}hh:mm]
	 */
	private static final String getXSDDateTime (Date        date,
	                                            TimeZone    timeZone,
	                                            boolean     includeOffset)
	{
		// A new formatter is created on each call because the zone is set per call, while the
		// shared GMT formatter keeps a fixed zone.
		DateFormat dateFormat = new SimpleDateFormat(XSD_DATETIME_PATTERN);
		if (timeZone == null) {
			// A null zone falls back to GMT so formatting and the offset suffix agree ("Z").
			timeZone = GMT;
		}
		dateFormat.setTimeZone(timeZone);
		String xsdDateTime = dateFormat.format(date);
		if (includeOffset) {
			xsdDateTime += getOffset(new SimpleTimeZone(timeZone.getOffset(date.getTime()), timeZone.getID()));
		}
		return xsdDateTime;
	}

	/**
	 * Returns the raw offset of the given time zone from GMT in the XSD
	 * form "Z" or "{+|-}hh:mm".
	 */
	public static final String getOffset(TimeZone timeZone) {
		long rawOffset = timeZone.getRawOffset();
		if (rawOffset==0) {
			return XSD_ZERO_OFFSET;
		}

		long remainder = Math.abs(rawOffset);
		long hour = 0;

		// The raw offset ignores daylight saving, so the suffix is the zone's standard offset;
		// e.g. -18000000 ms gives "-05:00".
		hour = Math.abs(rawOffset) / Constants.MS_PER_HOUR;
		remainder -= hour * Constants.MS_PER_HOUR;

		long min = 0;
		min = remainder / Constants.MS_PER_MIN;

		String hourStr = "0" + hour;
		// Hours and minutes are zero padded to two digits by keeping only the last two characters.
		hourStr = hourStr.substring(hourStr.length()-2);

		String minStr = "0" + min;
		minStr = minStr.substring(minStr.length()-2);

		return (rawOffset<0 ? XSD_NEG : XSD_POS)   +
			hourStr + XSD_TIME_SEPARATOR + minStr;
	}

	/**
	 * Parse the given string as an "XSD dateTime" (e.g.
	 * "2003-06-17T00:00:00.000Z" or "2003-06-17T00:00:00.000-05:00") and
	 * return a corresponding <code>Timestamp</code> for it.
	 *
	 * @param xsdDateTime The string to parse.
	 * @param defaultTimeZone The time zone value to use in case none is
	 * included in <code>xsdDateTime</code>.  If <code>null</code>, then
	 * "GMT" will be used.
	 */
	public static final Timestamp parseXSDDateTime (String xsdDateTime,
									   				TimeZone defaultTimeZone)
	{
		if (xsdDateTime == null) {
			return null;
		}

		int startPos = 0;
		int endPos   = 0;

		try {
			startPos = 0;
			endPos = xsdDateTime.indexOf(XSD_DATE_SEPARATOR, startPos);
			if (endPos == -1) {
				reportXSDParseError(xsdDateTime, XSD_DATE_TIME_NAME, startPos);
				return null;
			}
			int year = Integer.parseInt(xsdDateTime.substring(startPos, endPos));

			startPos = endPos + 1;
			endPos = xsdDateTime.indexOf(XSD_DATE_SEPARATOR, startPos);
			if (endPos == -1) {
				reportXSDParseError(xsdDateTime, XSD_DATE_TIME_NAME, startPos);
				return null;
			}
			int month = Integer.parseInt(xsdDateTime.substring(startPos, endPos));

			startPos = endPos + 1;
			endPos = xsdDateTime.indexOf(XSD_DATE_TIME_SEPARATOR, startPos);
			if (endPos == -1) {
				reportXSDParseError(xsdDateTime, XSD_DATE_TIME_NAME, startPos);
				return null;
			}
			int day = Integer.parseInt(xsdDateTime.substring(startPos, endPos));

			startPos = endPos + 1;
			endPos = xsdDateTime.indexOf(XSD_TIME_SEPARATOR, startPos);
			if (endPos == -1) {
				reportXSDParseError(xsdDateTime, XSD_DATE_TIME_NAME, startPos);
				return null;
			}
			int hours = Integer.parseInt(xsdDateTime.substring(startPos, endPos));

			startPos = endPos + 1;
			endPos = xsdDateTime.indexOf(XSD_TIME_SEPARATOR, startPos);
			if (endPos == -1) {
				reportXSDParseError(xsdDateTime, XSD_DATE_TIME_NAME, startPos);
				return null;
			}
			int min = Integer.parseInt(xsdDateTime.substring(startPos, endPos));

			startPos = endPos + 1;

			int truncPos = xsdDateTime.length(); // Assume no offset at first.
			TimeZone timeZone = null;
			timeZone = defaultTimeZone;
			if( timeZone == null ) {
				timeZone = GMT; // Default to GMT.
			}

			// The offset search starts after the minutes, so the '-' characters of the date part
			// are never mistaken for a negative offset.
			endPos = xsdDateTime.indexOf(XSD_UTC_DESIGNATOR, startPos);
			if (endPos == -1)     {
				// Maybe we have the "-" sign before the end.
				endPos = xsdDateTime.indexOf(XSD_NEG, startPos);
				if (endPos == -1) {
					// Okay, maybe we have a "+" symbol before the end.
					endPos = xsdDateTime.indexOf(XSD_POS, startPos);
				}

				// Okay, so we don't have either.
				if( endPos == -1 ) {
					endPos = truncPos;
				// Okay, so we have either, now figure out the timezone offset
				// " (offset)" and append "GMT" at the beginning of it.
				} else {
					// Get the timezone offset.
					timeZone =
						TimeZone.getTimeZone(GMT_NAME + xsdDateTime.substring(endPos, truncPos));
				}
			} else {
				timeZone = GMT;
			}
			// Note: At this stage "endPos" is correctly set to where the time
			// field ends.
			double seconds = Double.parseDouble(xsdDateTime.substring(startPos, endPos));
			double floor = Math.floor(seconds);
			// The seconds field may include a fraction, so its whole part is limited to two digits
			// and the fraction is turned into millis below.
			if(floor > 99) {
				reportXSDParseError(xsdDateTime, XSD_DATE_TIME_NAME, startPos);
				return null;
			}
			int sec = (int)floor;

			floor = Math.floor((seconds - floor) * 1000);
			if(floor > 999) {
				reportXSDParseError(xsdDateTime, XSD_DATE_TIME_NAME, startPos);
				return null;
			}
			int millis = (int)floor;

			// A Calendar in the parsed or default zone makes the fields local to that zone, so the
			// resulting instant already takes the offset into account.
			Calendar cal = Calendar.getInstance(timeZone);
			cal.set(Calendar.YEAR, year);
			// Calendar months are zero based, while the XSD month runs from 1 to 12.
			cal.set(Calendar.MONTH, month - 1);
			cal.set(Calendar.DAY_OF_MONTH, day);
			cal.set(Calendar.HOUR_OF_DAY, hours);
			cal.set(Calendar.MINUTE, min);
			cal.set(Calendar.SECOND, sec);
			cal.set(Calendar.MILLISECOND, millis);

			return new Timestamp(cal.getTime().getTime());
		} catch (NumberFormatException e) {
			reportXSDParseError(xsdDateTime, XSD_DATE_TIME_NAME, startPos);
			return null;
		}
	}

	/**
	 * Report an invalid XSD format error, if WARNING_VERBOSE is set.
	 */
	private static final void reportXSDParseError (
		String xsdField, String xsdFieldType, int position)
	{
		if( Constants.WARNING_VERBOSE ) {
			System.out.println("Error parsing " + xsdFieldType
				+ " (pos: " + position + "): " + xsdField);
		}
	}

	/**
	 * Return a string in the XSD "recurring duration" format that
	 * completely represents the given parameter.
     * <p>
     * This method supports arbitrarily long <code>millis</code> values.
	 */
	public static final String toXSDDuration(long elapseTime) {

		if(elapseTime == 0) {
			return XSD_ZERO_DURATION;
		}

		long remainder = Math.abs(elapseTime);
		long days = 0;
		if( EXPORT_DAYS_IN_XSD_DURATIONS ) {
			days  = Math.abs(elapseTime) / Constants.MS_PER_DAY;
			remainder -= days * Constants.MS_PER_DAY;
		}

		long hours = 0;
		// Hours are computed from the full absolute value, not from the remainder, so any days
		// taken off above would be counted again; with EXPORT_DAYS_IN_XSD_DURATIONS false, days
		// stay 0 and all time goes into hours, e.g. 90000000 ms becomes "PT25H0M0S".
		hours = Math.abs(elapseTime) / Constants.MS_PER_HOUR;
		// The remainder is reduced only by hours, so it must not already have had days removed;
		// this is consistent only while days are not exported.
		remainder -= hours * Constants.MS_PER_HOUR;

		long min = 0;
		min = remainder / Constants.MS_PER_MIN;
		remainder -= min * Constants.MS_PER_MIN;

		long sec = remainder / 1000L;
		remainder -= sec * 1000L;

		long millis = remainder;

		String xsdDuration = XSD_DURATION_PREFIX;
		if (days > 0) {
			xsdDuration = xsdDuration + days + XSD_DAY_DESIGNATOR;
		}
		// When only days are nonzero the time section is omitted, and a zero duration was handled
		// above, so "P" alone is never produced.
		if( hours > 0 || min > 0 || sec > 0 || millis > 0 )
		{
			xsdDuration += XSD_DATE_TIME_SEPARATOR +
						   hours   + XSD_HOUR_DESIGNATOR +
			               min     + XSD_MIN_DESIGNATOR;

			xsdDuration += sec;
			if( millis > 0 ) {
				// The millisecond part is padded to three digits so that it reads as a fraction of
				// a second, e.g. 5 ms becomes ".005" rather than ".5".
				String millisStr = "00" + millis;
				millisStr = millisStr.substring(millisStr.length()-3);
				xsdDuration += "." + millisStr;
			}
			xsdDuration += XSD_SEC_DESIGNATOR;
		}

		// Append XSD_NEG at the beginning in case it's a negative duration.
		if (elapseTime < 0) {
			xsdDuration = XSD_NEG + xsdDuration;
		}

		return xsdDuration;
	}

	/**
	 * Parse the given XSD duration string.
     * <p>
     * This method supports arbitrarily long values.
	 *
	 * @param xsdDuration The duration to parse, in XSD duration format.
	 *
	 * @see #toXSDDuration
	 */
	public static final TimeToElapse parseXSDDuration(String xsdDuration) {

		if (xsdDuration == null) {
			return null;
		}

		// Parse "P(days)DT(hours)H(mins)M(secs)S", each part being optional.

		int startPos = 0;
		boolean isNegative = false;
		if (xsdDuration.startsWith(XSD_NEG, startPos)) {
			startPos += 1;
			isNegative = true;
		}

		if (!xsdDuration.startsWith(XSD_DURATION_PREFIX, startPos)) {
			reportXSDParseError(xsdDuration, XSD_DURATION_NAME, startPos);
			return null;
		}

		startPos += 1;

		long days  = 0;
		long hours = 0;
		long mins  = 0;
		long millis  = 0;

		int endPos = 0;


		// First parse through days.
		endPos = xsdDuration.indexOf(XSD_DAY_DESIGNATOR, startPos);
		// Each designator counts only when it comes after the current position with digits in
		// between, so an empty part like "PT0H" and a missing part are both skipped rather than
		// parsed.
		if (endPos>startPos) {
			days = Long.parseLong(xsdDuration.substring(startPos, endPos));
			startPos = endPos + 1;
		}

		// Now parse through time if present (after prefix, i.e. PT)
		if (startPos<xsdDuration.length() &&
			!xsdDuration.startsWith(XSD_DATE_TIME_SEPARATOR, startPos))
		{
			reportXSDParseError(xsdDuration, XSD_DURATION_NAME, startPos);
			return null;
		}
		// The time separator is skipped unconditionally; when the string ends after the days, the
		// position moves past the end and the later indexOf calls return -1.
		startPos += 1;

		// Parse through hours.
		endPos = xsdDuration.indexOf(XSD_HOUR_DESIGNATOR, startPos);
		if (endPos>startPos) {
			hours = Long.parseLong(xsdDuration.substring(startPos, endPos));
			startPos = endPos + 1;
		}

		// Parse through mins.
		endPos = xsdDuration.indexOf(XSD_MIN_DESIGNATOR, startPos);
		if (endPos>startPos) {
			mins = Long.parseLong(xsdDuration.substring(startPos, endPos));
			startPos = endPos + 1;
		}

		// Parse through secs (including fractional millis).
		endPos = xsdDuration.indexOf(XSD_SEC_DESIGNATOR, startPos);
		if (endPos>startPos) {
			double secsAndMillis =
				Double.parseDouble(xsdDuration.substring(startPos, endPos));
			// Seconds may carry a fraction, so the whole value is scaled to millis and floored;
			// "1.5S" gives 1500.
			millis = (long) Math.floor(secsAndMillis * 1000.00);
			startPos = endPos + 1;
		}

		// Now compute the total millis.
		long millisTotal = 0;
		millisTotal += millis;
		millisTotal += mins * Constants.MS_PER_MIN;
		millisTotal += hours * Constants.MS_PER_HOUR;
		millisTotal += days * Constants.MS_PER_DAY;

		// Last but not least, correct for a negative duration if applicable.
		if (isNegative) {
			millisTotal *= -1;
		}

		return new TimeToElapse(millisTotal);
	}

	/**
	 * Parse the given XSD decimal number.
	 */
	public static final Double parseXSDNumber(String xsdNumber) {

		if (xsdNumber == null) {
			return null;
		}

		try {
			// Strings Java accepts as doubles are accepted, e.g. "NaN" or "Infinity", so callers
			// such as getResourceUnits must check for them.
			return new Double(xsdNumber);
		} catch (NumberFormatException e) {
			reportXSDParseError(xsdNumber, XSD_DOUBLE_NAME, 0);
			return null;
		}
	}

	/**
	 * Parse the given XSD integer number.
	 */
	public static final Long parseXSDInteger(String xsdInteger) {

		if (xsdInteger == null) {
			return null;
		}

		try {
			return new Long(xsdInteger);
		} catch (NumberFormatException e) {
			reportXSDParseError(xsdInteger, XSD_INTEGER_NAME, 0);
			return null;
		}
	}

	/**
	 * Parse the given XSD boolean value.
	 */
	public static final boolean parseXSDBoolean(String xsdBoolean) {

		if(xsdBoolean == null) {
			return false;
		}

		// Only "true" and "1" count as true; any other value, including "TRUE", counts as false.
		boolean result = (   "true".equals(xsdBoolean)
		                  || "1".equals(xsdBoolean) );

		return result;
	}
	/**
	 * Return the planned start for the given object.  This is determined
	 * as follows:  the latest working day (on or preceding the given date)
	 * as determined using the calendar of the given object,
	 * adding or subtracting a few millis for correctly displaying
	 * in Project.
	 * <p>
	 * If the given object starts at the end of another activity, then
	 * the planned start will be adjusted appropriately.
	 *
	 * @return the planned start date to display in Project or <code>null</code>
	 * if no planned start is set.
	 *
	 * @see #isStartAtEndOfDay(ExecutionObject)
	 * @see #getLatestWorkingDay(ExecutionObject, Timestamp, Timestamp, TimeToElapse)
	 */
	public static final Timestamp getPlannedStart (ExecutionObject exObj) {
		if( Constants.DATE_ADJ_VERBOSE ) {
			System.out.println("==> Utils.getPlannedStart(ExecutionObject)");
			System.out.println("  exObj: " + exObj);
		}

		Timestamp start = getPlannedStart(exObj, null);

		if( Constants.DATE_ADJ_VERBOSE ) {
			System.out.println("  start: " + start);
			System.out.println("<== Utils.getPlannedStart(ExecutionObject)");
		}

		return start;
	}

	/**
	 * Return the planned start for the given object if it is an
	 * <code>ExecutionObject</code>, otherwise <code>null</code>.
	 *
	 * @see #getPlannedStart(ExecutionObject)
	 */
	public static final Timestamp getPlannedStart (WfExecutionObject exObj) {
		if( Constants.DATE_ADJ_VERBOSE ) {
			System.out.println("==> Utils.getPlannedStart(WfExecutionObject)");
			System.out.println("  exObj: " + exObj);
		}

		Timestamp start = null;
		if( exObj instanceof ExecutionObject ) {
			start = getPlannedStart((ExecutionObject)exObj);
		} else {
			if( Constants.DATE_ADJ_VERBOSE ) {
				System.out.println("  not an ExecutionObject");
			}
		}

		if( Constants.DATE_ADJ_VERBOSE ) {
			System.out.println("  start: " + start);
			System.out.println("<== Utils.getPlannedStart(WfExecutionObject)");
		}

		return start;
	}

	/**
	 * @param duration the estimated (calculated) duration of the given object.
	 */
	private static final Timestamp getPlannedStart (
		ExecutionObject exObj, TimeToElapse duration)
	{
		if( Constants.DATE_ADJ_VERBOSE ) {
			System.out.println("==> Utils.getPlannedStart(ExecutionObject, TimeToElapse)");
			System.out.println("  exObj: " + exObj);
		}

		Timestamp startTime = null;

		Timestamp timeToStart = getStart(exObj);

		if( timeToStart != null ) {
            // A zero duration task that starts at the end of another
            // activity is shown at the end of that activity's day.
            ProjectNode startAtEnd =
            	getStartAtEndSource(exObj, timeToStart, duration);

			if( Constants.DATE_ADJ_VERBOSE ) {
				System.out.println("  startAtEnd: " + startAtEnd);
			}

            if( startAtEnd != null ) {
				// Need to make planned start end of the predecessor day (minus
				// some millis to be compatible with MS Project).
                Timestamp adjustedEnd =
                	new Timestamp( timeToStart.getTime() - Constants.WORKING_END_OFFSET );
                startTime =
                	getLatestWorkingDay(
                		startAtEnd,
                		adjustedEnd,
                		null, duration);
            } else {
            	// Not starting at the end of a previous activity, so use
                // the start plus some millis to be compatible with MS Project.
                startTime =
					new Timestamp( timeToStart.getTime()
						+ Constants.WORKING_START_OFFSET );
            }
        }

		if( Constants.DATE_ADJ_VERBOSE ) {
			System.out.println("  start: " + startTime);
			System.out.println("<== Utils.getPlannedStart(ExecutionObject, TimeToElapse)");
		}

		return startTime;
	}

	/**
	 * Return <code>true</code> if the given object start at the end of another
	 * task.
	 */
	public static final boolean isStartAtEndOfDay(ExecutionObject exObj) {
		return (getStartAtEndSource(exObj, getStart(exObj), null) != null);
	}
	/**
	 * Given an object with a valid start time, determine the node it starts
	 * at the end of.  Only zero duration nodes with a computed start
	 * qualify.  The parent is checked first when it starts at the same time;
	 * otherwise a predecessor that finishes at the given start time is
	 * returned, unless it has a duration of zero and doesn't itself start at
	 * the end of another node.
	 *
	 * @return the object that the given one starts at the end of, or
	 * <code>null</code> if it doesn't start at the end of one.
	 */
    private static final ProjectNode getStartAtEndSource(
    	ExecutionObject exObj, Timestamp timeToStart,
    	TimeToElapse calcultatedDuration)
    {
		if( Constants.DATE_ADJ_VERBOSE ) {
			System.out.println("==> Utils.getStartAtEndSource");
			System.out.println("  exObj: " + exObj);
		}

		if( exObj instanceof Deliverable ) {
			try {
				exObj =
					ProjResourceHelper.service.getActivityHolder((Deliverable)exObj);
			} catch(WTException e) {
				throw new WTRuntimeException(e);
			}
        }
        if( !(exObj instanceof ProjectNode) ) {
			if( Constants.DATE_ADJ_VERBOSE ) {
		        System.out.println("<== Utils.getStartAtEndSource -- not a ProjectNode --");
		    }
			return null;
		}
		if(timeToStart == null) {
			if( Constants.DATE_ADJ_VERBOSE ) {
		        System.out.println("<== Utils.getStartAtEndSource -- (timeToStart == null) --");
		    }
			return null;
		}
        if( !((WfExecutionObject)exObj).getEventConfiguration().isStartComputed() ) {
			if( Constants.DATE_ADJ_VERBOSE ) {
		        System.out.println("<== Utils.getStartAtEndSource -- !isStartComputed --");
		    }
			return null;
		}

        // Use calculated duration because of user/plan non-working time.
        if( calcultatedDuration == null ) {
	        try {
	            calcultatedDuration = ProjExecHelper.service.getDuration(exObj);
	        } catch(WTException e) {
				if( Constants.WARNING_VERBOSE || Constants.DATE_ADJ_VERBOSE ) {
		            System.out.println("getStartAtEndSource: exception while getting duration:");
		            e.printStackTrace();
		        }
	         }
        }
        // Guard against null duration.
        long calculatedDurationMillis =
        	(calcultatedDuration != null)
        	? calcultatedDuration.getTimeToElapse()
        	: -1;

        // A null duration is mapped to -1 above, so it never counts as zero and nothing is
        // returned.
        if( calculatedDurationMillis != 0 ) {
			if( Constants.DATE_ADJ_VERBOSE ) {
		        System.out.println("<== Utils.getStartAtEndSource -- duration is zero --");
		    }
            return null;
        }

        // First of all, check the parent if it starts at the same time.
        WfContainer parentProcess = getParent((ProjectNode)exObj);
        if( parentProcess instanceof ExecutionObject ) {
			Timestamp parentPlannedStart =
				getStart((ExecutionObject)parentProcess);
			// A milestone starting together with its parent takes its start-at-end source from the
			// parent, so nested milestones line up with the predecessor of the outermost one.
			if( timeToStart.equals(parentPlannedStart) ) {
				if( Constants.DATE_ADJ_VERBOSE ) {
			        System.out.println("  parent.getStartAtEndSource");
			    }
				ProjectNode parentStartAtEnd =
					getStartAtEndSource((ExecutionObject)parentProcess, parentPlannedStart, null);
				if( Constants.DATE_ADJ_VERBOSE ) {
			        System.out.println("<== Utils.getStartAtEndSource -- parent.getStartAtEndSource --");
			    }
				if(parentStartAtEnd!=null) {
				   return parentStartAtEnd;
				}
			}
        }

        Enumeration inConnectors = null;
		try {
			boolean webRun=false;
			if(SERVER) {
				// Use the predecessors cached in the method context, if any.
				HashMap map = (HashMap)MethodContext.getContext().get(PREDS_CONTEXT_KEY);
		        ObjectVector predecessors = new ObjectVector();
				if (map != null) {
		            webRun = true;
		            ArrayList thisPredsIds = (ArrayList)map.get(new Long(((ObjectIdentifier)((ProjectNode)exObj).getInConnectorRef().getKey()).getId()));
		            Vector nodes=(Vector)MethodContext.getContext().get(NODES_CONTEXT_KEY);
		            if (thisPredsIds != null) {
			            for(Iterator iterator = thisPredsIds.iterator();iterator.hasNext();) {
							int predId = ((Integer)iterator.next()).intValue();
			                for(Iterator iterator2 = nodes.iterator();iterator2.hasNext();) {
			                    ProjectNode next = (ProjectNode)iterator2.next();
			                    if (predId == next.getId()) {
									// A node is never added as its own predecessor.
									if (predId != ((ProjectNode)exObj).getId()) {
				                      predecessors.addElement(next);
									}
			                     }
			                }
			            }
			            // An empty list is handled like "no predecessors", so the check below
			            // returns null.
			            if (predecessors.size() == 0) {
			                inConnectors = null;
			            } else {
			                inConnectors = new QueryResult(predecessors);
			            }
		            } else {
		                inConnectors = null;
		            }
		        }
			}
			if(!webRun) {
				inConnectors =
				ProjExecHelper.service.getPredecessors((ProjectNode)exObj);
			}
		} catch(WTException e) {
			if( Constants.WARNING_VERBOSE || Constants.DATE_ADJ_VERBOSE ) {
	            System.out.println("isStartAtEndOfDay: exception while getting predecessors:");
	            e.printStackTrace();
	        }
		}

        if (inConnectors == null) {
            return null;
        }

        while (inConnectors.hasMoreElements()) {
			Object o = inConnectors.nextElement();
            if (!(o instanceof ProjectNode)) {
                continue;
            }

			Timestamp comparisonTime;
			// Completed predecessors are compared on their actual end, others on their estimated
			// finish.
			if(ProjExecHelper.isCompleted((ProjectNode)o)) {
                comparisonTime = ((ProjectNode)o).getEndTime();
            } else {
                comparisonTime = ((ProjectNode)o).getEstimatedFinishDate();
            }

			if(timeToStart.equals(comparisonTime)) {
                TimeToElapse duration = null;
                try {
                    duration = ProjExecHelper.service.getDuration( (ProjectNode)o);
                } catch(WTException e) {
					if( Constants.WARNING_VERBOSE || Constants.DATE_ADJ_VERBOSE ) {
			            System.out.println("getStartAtEndSource: exception while getting predecessor's duration:");
			            e.printStackTrace();
			        }
                }

				// Guard against null duration.
		        long durationMillis =
		        	(duration != null)
		        	? duration.getTimeToElapse()
		        	: -1;

				// A zero length predecessor counts only if it in turn starts at the end of another
				// node; this check can recurse along chains of milestones.
				if( durationMillis != 0 || isStartAtEndOfDay((ProjectNode)o) ) {
					if( Constants.DATE_ADJ_VERBOSE ) {
				        System.out.println("<== Utils.getStartAtEndSource -- predecessor --");
				    }
					return (ProjectNode)o;
				}
            }
        }

		if( Constants.DATE_ADJ_VERBOSE ) {
	        System.out.println("<== Utils.getStartAtEndSource -- null --");
	    }
        return null;
    }

    /**
	 * Return the planned finish for the given object.  This is determined
	 * as follows:  the latest working day (on or preceeding the given date)
	 * as determined using the calendar of the given object,
	 * subtracting a few millis for correctly displaying in Project.
	 */
	public static final Timestamp getPlannedFinish (ExecutionObject exObj) {
		if( Constants.DATE_ADJ_VERBOSE ) {
			System.out.println("==> Utils.getPlannedFinish");
			System.out.println("  exObj: " + exObj);
		}

		if( exObj == null ) return null;
		Timestamp finish = null;
		// Special case: if the planned duration is zero, then export the
		// planned finish as the start.
		TimeToElapse calculatedDuration = null;
		try {
			calculatedDuration = ProjExecHelper.service.getPlannedDuration(exObj);
		} catch(WTException e) {
			throw new WTRuntimeException(e);
		}

        // Guard against null duration.
        long calculatedDurationMillis =
        	(calculatedDuration != null)
        	? calculatedDuration.getTimeToElapse()
        	: -1;
		// A zero planned duration shows the finish equal to the start, so Project displays a
		// milestone.
		if( calculatedDurationMillis == 0 ) {
			if( Constants.DATE_ADJ_VERBOSE ) {
		        System.out.println("  duration is zero");
		        System.out.println("  defined: " + ProjExecHelper.isDefined(exObj));
		    }
			if(ProjExecHelper.isDefined(exObj)) {
                finish = getPlannedStart(exObj, calculatedDuration);
             } else {
                // Otherwise use the actual start.
                finish = getActualStart(exObj, calculatedDuration);
             }
		} else {
			Timestamp unadjustedFinish = exObj.getEstimatedFinishDate();
			if( unadjustedFinish != null ) {
				// The estimated finish is moved back by WORKING_END_OFFSET and then onto a working
				// day no earlier than the start.
				finish = getLatestWorkingDay( exObj,
							// Need to make planned finish on the same day (minus
							// some millis to be compatible with MS Project).
                            new Timestamp(unadjustedFinish.getTime()
                              - Constants.WORKING_END_OFFSET),
						exObj.getStartTime(), calculatedDuration);
			}
		}

		if( Constants.DATE_ADJ_VERBOSE ) {
			System.out.println("  finish: " + finish);
			System.out.println("<== Utils.getPlannedFinish");
		}

		return finish;
	}

	/**
	 * Return the actual start for the given object, adjusted like the
	 * planned start.
	 *
	 * @see #getPlannedStart(ExecutionObject)
	 */
	public static final Timestamp getActualStart (
		ExecutionObject exObj, TimeToElapse duration)
	{
		Timestamp startTime = null;
		Timestamp timeToStart = exObj.getStartTime();
		if( timeToStart != null ) {
            // A zero duration task that starts at the end of another
            // activity is shown at the end of that activity's day.
            ProjectNode startAtEnd =
            	getStartAtEndSource(exObj, timeToStart, duration);
            if( startAtEnd != null ) {
            	// Need to make start end of the predecessor day (minus
				// some millis to be compatible with MS Project).
                Timestamp adjustedEnd =
                	new Timestamp( timeToStart.getTime() - Constants.WORKING_END_OFFSET );
                startTime =
                	getLatestWorkingDay(startAtEnd, adjustedEnd, null, duration);
            } else {
            	// Not starting at the end of a previous activity, so use
                // the start plus some millis to be compatible with MS Project.
                startTime =
                	new Timestamp( timeToStart.getTime()
                		+ Constants.WORKING_START_OFFSET );
            }
        }
		return startTime;
	}

	/**
	 * @return the actual start for the given assignment link.
	 * @throws WTException
	 */
	public static Timestamp getActualStart(ResourceAssignmentLink arLink)
		throws WTException
	{
		// Determine the start time using the associated work item.
        ExecutionObject exObj = getExecutionObject(arLink);
        Timestamp actualStart = null;
        if( exObj != null ) {
			if( isAllowStateChange(exObj) ) {
				actualStart = getActualStart(exObj, null);
			} else {
				// When state changes are not allowed, an actual start is reported only once some
				// progress has been recorded.
				if( exObj.getPercentComplete() > 0 ) {
					actualStart = getActualStart(exObj, null);
				}
			}
		}
		return actualStart;
	}

	/**
	 * Return the planned start for the given assignment, taken from its
	 * holder.
	 */
	public static Timestamp getPlannedStart(ResourceAssignmentLink arLink)
		throws WTException
	{
       ResourceHolder holder = arLink.getHolder();
       Timestamp plannedStart = null;
       if( holder instanceof ExecutionObject ) {
            plannedStart = getPlannedStart((ExecutionObject)holder);
        }

		return plannedStart;
	}

	/**
	 * Return the actual finish for the given object.  This is determined
	 * as follows:  the latest working day (on or preceeding the given date)
	 * as determined using the calendar of the given object,
	 * subtracting a few millis from the end time.
	 */
	public static final Timestamp getActualFinish (ExecutionObject exObj)
    {
		Timestamp finishTime = null;
		Timestamp timeToEnd = exObj.getEndTime();
		// Without an end time there is no actual finish.
		if( timeToEnd == null ) return null;

		// Special case: if the calculated durarion is zero
		// (e.g. based on non-working days), then export the
		// finish as the start.
		TimeToElapse calculatedDuration = null;
		try {
			calculatedDuration = ProjExecHelper.service.getDuration(exObj);
		} catch(WTException e) {
			throw new WTRuntimeException(e);
		}
        // Guard against null duration.
        long calculatedDurationMillis =
        	(calculatedDuration != null)
        	? calculatedDuration.getTimeToElapse()
        	: -1;


		// A zero calculated duration, e.g. an activity lying entirely on non-working days, gets a
		// finish equal to its start.
		if( calculatedDurationMillis == 0 ) {
			finishTime = getActualStart(exObj, calculatedDuration);
		} else if( timeToEnd != null ) {
			// Need to make finish on the same day (minus some millis
			// to be compatible with MS Project).
            finishTime =
            	getLatestWorkingDay(exObj,
					new Timestamp(timeToEnd.getTime() - Constants.WORKING_END_OFFSET),
					exObj.getStartTime(), calculatedDuration);
		}
        return finishTime;
	}

	/**
	 * Given a date, return the latest date on or before that date that's
	 * a working day.
     *
     * @param startDate if null,
     * <code>getPlannedStart(exObj, duration)</code> will be called.
	 */
	private static final Timestamp getLatestWorkingDay(
		ExecutionObject exObj, Timestamp date, Timestamp startDate,
		TimeToElapse duration)
	{
		if( Constants.DATE_ADJ_VERBOSE ) {
			System.out.println("==> Utils.getLatestWorkingDay");
			System.out.println("  exObj: " + exObj);
		}

		try {
			WTPrincipal resource = CalendarHelper.getPrincipal(exObj);
			if (resource==null) {
				resource = CalendarHelper.getSystemCalendarOwner();
			}
			// Use the calendar's time zone so that the dates stay aligned
			// with the Windchill calendar.
			TimeZone tz = TimeZoneHelper.getTimeZone(resource);

			if( Constants.DATE_ADJ_VERBOSE ) {
				DateFormat df = new SimpleDateFormat("EEE MMM dd, yyyy hh:mm a z");
				df.setTimeZone(tz);
				System.out.println("  before adj: " + df.format(date));
			}

			Timestamp workingDay = date;
			// Only a non-working date is moved; a working date is returned as is.
			if(CalendarHelper.isNonWorking(resource, workingDay, tz))
			{
				// First, look back for a working day between the date and
				// the start date.
				if( startDate == null ) {
					startDate = getPlannedStart(exObj, duration);
				}

	            // The search backwards stops at the start date, so a finish never goes before its
	            // start; if there is no start, the date itself is the limit.
	            long startLong =
	            	(startDate != null) ? startDate.getTime() : date.getTime();

	            Timestamp earlierDate = workingDay;
	            boolean dateInRange = true;
	            do {
	                earlierDate = new Timestamp(earlierDate.getTime() - Constants.MS_PER_DAY);
	                // If no working day is found before the start, the original date is kept and
	                // only the bounded search below is applied.
	                if( startLong > earlierDate.getTime() ) {
	                    // The start date is for sure after the earlier date.  So, set the
	                    // date back to where it was and break out.
	                    earlierDate = workingDay;
	                    dateInRange = false;
	                    break;
	                }
	            } while(CalendarHelper.isNonWorking(resource, earlierDate, tz));


	            if(dateInRange) {
	                workingDay = earlierDate;
	            }

				// Last but not least, if the adjusted date is still non-working,
				// then go backwards until we can find a day that's working, but
				// no more than 100 days.
				int counter = 0;
				// This second search is limited to 100 days so that a calendar with no working
				// days cannot cause an endless loop.
				while(CalendarHelper.isNonWorking(resource, workingDay, tz)
					  	&& counter++ < 100)
				{
					workingDay = new Timestamp(workingDay.getTime() - Constants.MS_PER_DAY);
				}
			}

			if( Constants.DATE_ADJ_VERBOSE ) {
				DateFormat df = new SimpleDateFormat("EEE MMM dd, yyyy hh:mm a z");
				df.setTimeZone(tz);
				System.out.println("  after adj:  " + df.format(workingDay));
			}

			if( Constants.DATE_ADJ_VERBOSE ) {
				System.out.println("<== Utils.getLatestWorkingDay");
			}

			return workingDay;
		} catch(WTException e) {
			throw new WTRuntimeException(e);
		}
	}

	/**
	 * Returns the start of the given object: the rolled up planned start of a
	 * summary activity with computed start, otherwise its time to start, or
	 * the start or initial time of work items and deliverables.
	 */
	private static final Timestamp getStart(ExecutionObject exObj) {
		Timestamp result = null;
		if( exObj instanceof WfExecutionObject ) {
			try {
				if(    exObj instanceof SummaryActivity
					&& ((SummaryActivity)exObj)
						.getEventConfiguration()
						.isStartComputed() )
				{
					// A summary activity with computed start uses the planned start rolled up from
					// its children; if that is null or fails, its own time to start is used.
					result =
						ProjMonitorHelper.service.rollUpPlannedStart(exObj);
					if( result != null ) {
						return result;
					}
				}
			} catch(WTException wte) {
				// Just catch and ignore this exception
			}
			result = ((WfExecutionObject)exObj).getTimeToStart();
		} else if( exObj instanceof ProjectWorkItem ) {
			ProjectWorkItem wi = (ProjectWorkItem)exObj;
			result = wi.getStartTime();
		} else if( exObj instanceof Deliverable ) {
			Deliverable del = (Deliverable)exObj;
			try {
				result = del.getInitialTime();
			} catch(WTException e) {
				throw new WTRuntimeException(e);
			}
		} else {
			throw new WTRuntimeException(RESOURCE, "6", new Object[] { exObj.getClass() });
		}
		return result;
	}

    /**
     * Return the deadline for the given object.  This is determined
     * by returning the given object's deadline and subtracting some
     * millis in order to correctly display in Project.  Note that
     * there's no consideration for non-working time here.
     *
     * @return null if there is no deadline.
     */
    public static final Timestamp getDeadline(ExecutionObject exObj) {
        Timestamp deadline = null;
        Timestamp unadjustedDeadline = exObj.getDeadline();
        if( unadjustedDeadline != null ) {
            deadline =
            	new Timestamp(
                    unadjustedDeadline.getTime() - Constants.WORKING_END_OFFSET);
        }
        return deadline;
    }

    /**
		 * Align the time to midnight of its day in the time zone of the
		 * session principal, optionally rolling forward one day.
		 *
		 * @param forHoliness if false, then a rolled forward time that falls
		 * on a non-working day is moved to the next working day.
		 */
		public static Timestamp alignTime (
			Timestamp timeToAlign, boolean rollForward, boolean forHoliness)
			throws WTException
		{
        	if( timeToAlign == null) {
				return null;
			}

			TimeZone timeZone =
				TimeZoneHelper.getTimeZone(SessionHelper.getPrincipal());

			return alignTime(timeToAlign, timeZone, rollForward, forHoliness);
		}

        /**
		 * Align the time to midnight of its day in the time zone of the
		 * given user, optionally rolling forward one day.
		 */
		public static Timestamp alignTime (
			Timestamp timeToAlign, WTUser resource, boolean date)
			throws WTException
		{
           	if( timeToAlign == null) {
				return null;
			}
			if (resource == null ) {
				return alignTime(timeToAlign, date);
			}

			TimeZone timeZone = TimeZoneHelper.getTimeZone(resource);
			return alignTime(timeToAlign, timeZone, date);
		}

		/**
		 * Align the time to midnight of its day in the given time zone.  If
		 * <code>dateIsBehind</code>, the time is moved forward one day and,
		 * unless <code>forHoliness</code>, on to the next working day.
		 */
		public static Timestamp alignTime (
			Timestamp timeToAlign, TimeZone timeZone,
			boolean dateIsBehind, boolean forHoliness)
		{
           	if( timeToAlign == null) {
				return null;
			}

			Calendar cal = Calendar.getInstance(timeZone);
			cal.setTime(timeToAlign);

			if( dateIsBehind ) {
				// Rolling forward happens before truncation, so a time late in a day becomes
				// midnight of the next day.
				cal.add(Calendar.DAY_OF_YEAR, 1);
			}
			// HOUR is set together with AM_PM = AM to get midnight; HOUR_OF_DAY would have the
			// same effect.
			cal.set(Calendar.HOUR, 0);
			cal.set(Calendar.MINUTE, 0);
			cal.set(Calendar.SECOND, 0);
			cal.set(Calendar.MILLISECOND, 0);
			cal.set(Calendar.AM_PM, Calendar.AM);

			Timestamp result = new Timestamp(cal.getTime().getTime());
			try {
				WTPrincipal resource = SessionHelper.getPrincipal();

				// Only a rolled forward time is moved to the next working day, and only when
				// forHoliness is false.
				if( dateIsBehind &&
				    CalendarHelper.isNonWorking(resource, result, timeZone) &&
					!forHoliness )
				{
					// The working day check uses the session principal's calendar even when the
					// time zone came from another user.
					result = CalendarHelper.getNextWorkingDay(resource, result);
				}
			} catch(WTException e) {
				throw new WTRuntimeException(e);
			}

			return result;
		}

		/**
		 * Align the time to midnight of its day in the given time zone.
		 *
		 * @see #alignTime(Timestamp, TimeZone, boolean, boolean)
		 */
		public static Timestamp alignTime (
			Timestamp timeToAlign, TimeZone timeZone, boolean dateIsBehind)
		{
			return alignTime(timeToAlign, timeZone, dateIsBehind, false);
		}

		/**
		 * Align the time to midnight of its day in the time zone of the
		 * session principal.
		 *
		 * @see #alignTime(Timestamp, boolean, boolean)
		 */
		public static Timestamp alignTime (
			Timestamp timeToAlign, boolean dateIsBehind)
			throws WTException
		{
			return alignTime(timeToAlign, dateIsBehind, false);
		}

		/**
		 * Return the appropriate title to use for the given object.
		 */
		public static String getTitle (ExecutionObject exObj)
			throws WTException
		{
			// By default, use the object's name.
			String title = exObj.getName();

			// For a project plan in a project, use the name of the
			// container.
			if(exObj instanceof ProjectPlan) {
			   WTContainer container = exObj.getContainer();
				if(container instanceof Project2) {
					title = container.getName();
				}
			}
			return title;
		}

		/**
		 * Return the appropriate base filename to use for the given object.
		 */
		public static String getFilenameBase (
			WfContainer defaultProxy, Locale locale, String defaultDefault)
			throws WTException
		{
			if( defaultProxy != null ) {
				if( defaultProxy instanceof ExecutionObject ) {
					return getFilenameBase(
						(ExecutionObject)defaultProxy, locale, defaultDefault);
				} else {
					return getFilenameBase(
						defaultProxy.getName(), locale, defaultDefault);
				}
			}
			return defaultDefault;
		}

		/**
		 * Return the appropriate base filename to use for the given object.
		 */
		public static String getFilenameBase (
			ExecutionObject exObj, Locale locale, String defaultDefault)
			throws WTException
		{
			String filenameBase = defaultDefault;
			if( exObj != null ) {
				filenameBase =
					getFilenameBase(
						getTitle(exObj), locale, defaultDefault);
			}
			return filenameBase;
		}

		/**
		 * Return the appropriate base filename to use for the given name.
		 * Runs of characters not allowed in filenames become a single "_".
		 */
		public static String getFilenameBase (
			String filename, Locale champsElysees, String defaultDefault)
		{
			String lcFilename = null;
			if( filename == null ) {
				lcFilename = "";
			} else if( champsElysees != null ) {
			    lcFilename = filename.toLowerCase(champsElysees);
			    } else {
			    	lcFilename = filename.toLowerCase();
			}

			char[] chars = lcFilename.toCharArray();
			StringBuffer result = new StringBuffer(chars.length);

			// A run of forbidden characters becomes one underscore; e.g. "a / b" becomes "a_b".
			boolean allowUnderscore = true;
			boolean lastCharWasUnderscore = false;
			for(int i=0; i<chars.length; i++) {
			    switch( chars[i] ) {
			    case '/': // Unix
			    case '\\': // Windows
		    	case ':':
	    		case '*':
    			case '?':
		    	case '"':
    			case '\'':
    			case '<':
				case '>':
				case '|':
			    case ' ':
			        if( allowUnderscore && !lastCharWasUnderscore ) {
					    result.append('_');
						lastCharWasUnderscore = true;
					}
					break;
			    default:
			        result.append( chars[i] );
					allowUnderscore = true;
					lastCharWasUnderscore = false;
				}
			}
			String resultStr = result.toString();
			// A name that lowers to nothing falls back to defaultDefault; a name made only of
			// forbidden characters still becomes "_".
			if("".equals(resultStr)) {
				resultStr = defaultDefault;
			}
			return resultStr;
		}

	public static void printMap( Map map ) {
		System.out.println("  " + getShortName(map.getClass())
			+ " [" + map.hashCode() + "]");
		for( Iterator it=map.entrySet().iterator(); it.hasNext(); ) {
			Map.Entry pairs = (Map.Entry)it.next();
			System.out.println("    "
				+ pairs.getKey() + "=>" + pairs.getValue());
		}
	}

	/**
	 * Return a user-friendly short name for the given class.
	 */
	public static String getShortName( Class classObj )
	{
		return getSubstringAfterLastPeriod( classObj.getName() );
	}

	public static String getSubstringAfterLastPeriod( String str )
	{
		int index = str.lastIndexOf(".");
		if( index < 0 ) { // No periods?
			return str;
		}

		// Period is last character?
		if( index + 1 >= str.length() ) {
			return str;
		}

        return str.substring(index+1);
    }


	/**
	 * Static method to encode new line characters with a common string.
	 */
	public static String encodeNewlines(String str) {
		if (str==null) {
			return null;
		}
		// "\r\n" is replaced before the single characters so that a Windows line break becomes one
		// marker, not two.
		str = replaceString(str, "\r\n", Constants.NEWLINE_EXP_ENCODING);
		str = replaceString(str, "\n",   Constants.NEWLINE_EXP_ENCODING);
		str = replaceString(str, "\r",   Constants.NEWLINE_EXP_ENCODING);
		return str;
	}

	/**
	 * Static method to decode new line characters with a common string.
	 */
	public static String decodeNewlines(String str) {
		if (str==null) {
			return null;
		}
		// Every marker turns back into "\r\n", so single "\n" or "\r" breaks do not survive a
		// round trip unchanged.
		str = replaceString(str, Constants.NEWLINE_EXP_ENCODING, "\r\n");
		return str;
	}

	/**
	 * Method that's used to replace one string with another.
	 *
	 * @param source The string to search (and return after replacement).
	 * @param target The string that's being search for in <code>source</code>
	 * @param replacement The string to replace <code>target</code> in <code>source</code>.
	 */
	public static String replaceString(String source, String target, String replacement) {
		// An empty search string would match at every position forever, so empty or null arguments
		// leave the text unchanged.
		if( source == null || target == null || replacement == null ||
		    source.length() < 1 || target.length() < 1 || replacement.length() < 1 )
		{
			return source;
		}

		String returnString = source;

		try {
			returnString = new String(source);

			int spot  = 0;
			while ( (spot = returnString.indexOf(target,spot)) >= 0 ) {
				// The search resumes after the replacement, so a replacement that contains the
				// search string is not matched again.
				returnString = returnString.substring(0,spot) + replacement +
							   returnString.substring(
								   spot+target.length(),returnString.length());
				spot += replacement.length();
			}

		} catch (Exception e) {
			returnString = source;
		}

		return returnString;
	}

    /**
     * Return the number of days after deadline of the given task.
     */
    public static int getOverdueDaysForDisplay(ExecutionObject exObj) {
        TimeToElapse overdue = new TimeToElapse(0);
        int days = 0;
        try {
        	Timestamp now = new Timestamp( System.currentTimeMillis() );
	        // A null deadline makes after() throw NullPointerException, which is caught below, so
	        // no deadline gives 0 days.
	        if( now.after(exObj.getDeadline()) ) {
				overdue =
					CalendarHelper.calculateDuration(
						exObj, exObj.getDeadline(), now);
			}
	        days = overdue.getDays();
        } catch(NullPointerException e) {
            // value will be zero if there is a null pointer thrown
        } catch(WTException e) {
	        // value will be zero if there is an exception
		}
        return days;
    }

    /**
     * Return the duration of the given task in terms of days.
     */
	public static int getDurationForDisplay(ExecutionObject exObj) {
		int days = 0;
		try {
			// A null duration would throw NullPointerException here, which is not caught.
			days = ProjExecHelper.service.getDuration(exObj).getDays();
		} catch(WTException e) {
        	// value will be zero if there is an exception
		}
		return days;
	}

	/**
	 * <code>Comparator</code> that orders persistables by their object ID.
	 */
	public static class SortByOID implements Comparator {
		/**
		 * Implement the <code>Comparator</code> interface.
		 */
		public int compare(Object o1, Object o2) {
			// Comparing by object ID makes the TreeSet treat two objects with the same ID as one.
			long id1 = PersistenceHelper.getObjectIdentifier((Persistable)o1).getId();
			long id2 = PersistenceHelper.getObjectIdentifier((Persistable)o2).getId();
			if(id1 < id2) {
				return -1;
			} else if(id1 > id2) {
				return 1;
			}
			return 0;
		}
	}

	/**
	 * <code>Comparator</code> that orders project nodes by their ID.
	 */
	public static class SortByID implements Comparator {
		/**
		 * Implement the <code>Comparator</code> interface.
		 */
		public int compare(Object o1, Object o2) {
			// Nodes are compared by their integer node ID; this sets the order of siblings in
			// getProjectNodes.
			int id1 = ((ProjectNode)o1).getId();
			int id2 = ((ProjectNode)o2).getId();
			if(id1 < id2) {
				return -1;
			} else if(id1 > id2) {
				return 1;
			}
			return 0;
		}
	}
}
