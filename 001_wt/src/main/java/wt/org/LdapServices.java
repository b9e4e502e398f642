/*
 * Connects principals (users, groups, organizations) and directory nodes to one or more LDAP
 * directory services by building parameterised Task requests from configured task paths and
 * invoking them. Every read goes through queryPrincipalsTask, which adds the service, base, scope,
 * filter and attribute parameters, invokes the task and returns it; callers then read the named
 * output group and turn its elements into DN strings, attribute values or, through reflected
 * factory methods, principal objects. The create, delete, rename and update operations invoke
 * their own tasks. Create, the three-argument delete and rename also register a
 * TransactionListener whose rollback handler reverses the LDAP change, because the directory is
 * not part of the database transaction. Static state is shared by every instance: task paths read
 * once at class load, lazily built caches of service names and context providers, and sets of
 * principal names already notified.
 */
package wt.org;

import com.infoengine.SAK.Task;
import com.infoengine.exception.IEPartialResultsException;
import com.infoengine.object.IeGroup;
import com.infoengine.object.factory.Element;
import com.infoengine.object.factory.Group;
import com.infoengine.util.IEException;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.naming.NameNotFoundException;
import javax.naming.directory.AttributeInUseException;
import javax.naming.directory.NoSuchAttributeException;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

import wt.admin.AdministrativeDomainHelper;
import wt.fc.PersistenceHelper;
import wt.fc.collections.WTHashSet;
import wt.federation.FederationUtilities;
import wt.federation.PrincipalManager.DirContext;
import wt.log4j.LogR;
import wt.pom.TransactionListener;
import wt.services.StandardManager;
import wt.session.SessionServerHelper;
import wt.util.WTException;
import wt.util.WTProperties;
import wt.util.WTPropertyVetoException;
import wt.util.WTStringUtilities;

/**
 * Implements the LdapServicesManager interface by invoking IE tasks
 * to communicate with an LDAP server.
 *
 * @see OrganizationServicesHelper
 */
public final class LdapServices
extends StandardManager
implements LdapServicesManager {

    private static final long        serialVersionUID = 1L;

    /**
     * Both loggers hang off the class name. The ".verbose" one carries the START/END debug tracing
     * used throughout, and the ".performance" one only times getPrincipalCount.
     */
    private static final String  CLASSNAME        = LdapServices.class.getName();
    private static final Logger  logger               = LogR.getLogger( CLASSNAME + ".verbose" );
    private static final Logger  PERFORMANCE_LOGGER   = LogR.getLogger( CLASSNAME + ".performance" );

    /**
     * Resource bundle passed with message key "55" when a duplicate organization identifier is
     * found.
     */
    private static final String RESOURCE = "wt.org.orgResource";

    /**
     * Task document paths, each filled once by the static block from local properties, with a
     * built-in default path when the property is absent.
     */
    private static String CREATE_PRINCIPAL_TASK;
    private static String DELETE_PRINCIPALS_TASK;
    private static String NOTIFY_PRINCIPAL_DISABLED_TASK;
    private static String NOTIFY_PRINCIPAL_REPAIR_TASK;
    private static String QUERY_PRINCIPALS_TASK;
    private static String RENAME_PRINCIPAL_TASK;
    private static String UPDATE_PRINCIPAL_TASK;

    /**
     * Parameter names given to Task.addParam. TASK_ATTRIBUTE and TASK_FIELD may be added more than
     * once on one task to pass several values under the same name.
     */
    protected static String TASK_SERVICE_INSTANCE = "instance";
    protected static String TASK_SEARCH_BASE = "base";
    protected static String TASK_SEARCH_SCOPE = "scope";
    protected static String TASK_SEARCH_FILTER = "searchFilter";
    protected static String TASK_ATTRIBUTE = "attribute";
    protected static String TASK_SIZE_LIMIT = "sizelimit";
    protected static String TASK_GROUP_OUT = "group_out";
    protected static String TASK_OBJECT = "object";
    protected static String TASK_FIELD = "field";
    protected static String TASK_MYDN = "myDN";
    protected static String TASK_OBJECTDN = "objectDN";
    protected static String TASK_NEWDN = "newDN";
    protected static String TASK_NAME = "name";
    protected static String TASK_PRINCIPAL_TYPE = "principalType";
    protected static String TASK_DESCRIPTION = "description";
    protected static String TASK_OID = "oid";
    protected static String TASK_MODIFICATION = "modification";

    /**
     * Values sent as the TASK_MODIFICATION parameter by updatePrincipalFromLdap; addMembersToLdap
     * sends UPDATE_ADD and removeMembersFromLdap sends UPDATE_DELETE.
     */
    protected static final String UPDATE_ADD = "add";
    protected static final String UPDATE_DELETE = "delete";
    protected static final String UPDATE_REPLACE = "replace";

    /**
     * DEFAULT_SUBTREE_CLASS is the fallback object class for the "subtree.objectClass" mapping in
     * queryNodesFromLdap and createPrincipalTask.
     */
    private static final String DEFAULT_USER_CLASS = "inetOrgPerson";
    private static final String DEFAULT_ORG_CLASS = "ptcOrganization";
    private static final String DEFAULT_GROUP_CLASS = "groupOfUniqueNames";
    private static final String DEFAULT_SUBTREE_CLASS = "ptcSubtree";

    /**
     * Output group names. Each query passes one of these as group_out and then reads the result
     * back with task.getGroup using the same name, so the two must match.
     */
    protected static final String GROUP_OUT_PRINCIPAL = "principal";
    protected static final String GROUP_OUT_PRINCIPALS = "principals";
    protected static final String GROUP_OUT_PARENTS = "parents";
    protected static final String GROUP_OUT_SUBORDINATES = "subordinates";
    protected static final String GROUP_OUT_NODES = "nodes";
    protected static final String GROUP_OUT_GROUP = "group";

    /**
     * Static factories on the principal classes, each taking three Strings (name, DN, service) as
     * in createNewPrincipalInstanceIfNecessary. They are chosen by getObjectMethod and handed to
     * LdapServicesServerHelper.mapPrincipal.
     */
    private static Method groupFactoryMethod = null;
    private static Method orgFactoryMethod = null;
    private static Method userFactoryMethod = null;

    /**
     * DIRECTORY_SERVICES is an optional comma-separated list of service names; when it is null,
     * getAllServices uses every configured adapter. VM_NAME, when set, is passed as the service
     * instance of the notification tasks.
     */
    private static String DIRECTORY_SERVICES;
    private static String VM_NAME;
    /**
     * The static block replaces this initial value with the "wt.org.LdapQueryLimit" property,
     * default "0". The result is the size limit sent by the chunked queryPrincipalsFromLdap.
     */
    private static String LDAP_QUERY_LIMIT = "wt.org.ldapquerylimit";

    /**
     * Initialize properties and reflect factory methods.
     */
    static {
      // Any failure here, whether reading properties or finding a factory method, is logged and
      // rethrown as ExceptionInInitializerError, so the class fails to load rather than running
      // with null task paths or factories.
      try {
        WTProperties localProperties = WTProperties.getLocalProperties();

        CREATE_PRINCIPAL_TASK = localProperties.getProperty( "wt.federation.task.createPrincipal", "/wt/federation/CreatePrincipal.xml" );
        NOTIFY_PRINCIPAL_DISABLED_TASK = localProperties.getProperty( "wt.federation.task.notifyPrincipalDisabled", "/wt/federation/NotifyPrincipalDisabled.xml" );
        NOTIFY_PRINCIPAL_REPAIR_TASK = localProperties.getProperty( "wt.federation.task.notifyPrincipalRepair", "/wt/federation/NotifyPrincipalRepair.xml" );
        DELETE_PRINCIPALS_TASK = localProperties.getProperty( "wt.federation.task.deletePrincipals", "/wt/federation/DeletePrincipals.xml" );
        QUERY_PRINCIPALS_TASK = localProperties.getProperty( "wt.federation.task.queryPrincipals", "/wt/federation/QueryPrincipals.xml" );
        RENAME_PRINCIPAL_TASK = localProperties.getProperty( "wt.federation.task.renamePrincipal", "/wt/federation/RenamePrincipal.xml" );
        UPDATE_PRINCIPAL_TASK = localProperties.getProperty( "wt.federation.task.updatePrincipal", "/wt/federation/UpdatePrincipal.xml" );
        DIRECTORY_SERVICES = localProperties.getProperty( "wt.federation.org.directoryServices" );
        VM_NAME = localProperties.getProperty( "wt.federation.ie.VMName" );
        LDAP_QUERY_LIMIT = localProperties.getProperty( "wt.org.LdapQueryLimit", "0" );

        // getMethod needs the exact parameter list, so all three factories must declare three
        // String parameters or class loading fails.
        Class[] argTypes = { String.class, String.class, String.class };

        groupFactoryMethod = WTGroup.class.getMethod("newWTGroup",argTypes);
        orgFactoryMethod = WTOrganization.class.getMethod("newWTOrganization",argTypes);
        userFactoryMethod = WTUser.class.getMethod("newWTUser",argTypes);
      } catch ( Throwable throwable ) {
        logger.error("", throwable);
        throw new ExceptionInInitializerError(throwable);
      }
    }

    /**
     * Filled on the first getAllServices call and returned unchanged after that, so later changes
     * to adapter configuration are not seen until restart.
     */
    private static String[] defaultDirectoryServices = null;
    /**
     * Cache of single-service providers keyed by service name, filled by
     * getDirectoryContextProvider; entries are never removed in this class.
     */
    private static Hashtable serviceDirectoryContextProviders = new Hashtable(2);
    /**
     * Provider covering all services, created on the first request with a null service array.
     */
    private static DirectoryContextProvider defaultDirectoryContextProvider = null;
    /**
     * Names of principals already notified. Set.add returns false when the name is already
     * present, so it works as a test-and-set, and the synchronized wrapper makes that test atomic
     * across threads. Nothing here removes entries, so each name is notified at most once while
     * the JVM runs.
     */
    private static Set recentDisabledNotifications = Collections.synchronizedSet(new HashSet(32));
    private static Set recentRepairNotifications = Collections.synchronizedSet(new HashSet(32));

    /**
     * Factory method to initialize an LdapServices object.
     *
     * @return an initialized LdapServices object.
     * @throws WTException if the initialization fails.
     */
    public static LdapServicesManager newLdapServices() throws WTException {
        // initialize() runs the StandardManager start-up before the instance is handed out;
        // callers should get instances from this factory rather than the constructor.
        LdapServices services = new LdapServices();
        services.initialize();
        return services;
    }

    /**
     * Decides whether the given principal is stored in LDAP or not.
     * All organizations, non-internal users and groups, and internal groups
     * marked as replicate are stored in LDAP.
     *
     * @param principal a WTPrincipal object
     * @return true if the principal is stored in LDAP; false otherwise
     */
    public boolean isStoredInLDAP(WTPrincipal principal) {

        // Organizations are tested first, so they count as stored whatever their internal flag is.
        // An internal group counts only when isReplicate() is true, an internal user never counts,
        // and any other principal type returns false.
        if (principal instanceof WTOrganization) {
            return true;

        } else if (principal instanceof WTGroup &&
            (!principal.isInternal() || ((WTGroup)principal).isReplicate())) {
            return true;

        } else if (principal instanceof WTUser && !principal.isInternal()) {
            return true;

        }
        return false;
    }

    /**
     * Maps a WTPrincipal class type to the corresponding LDAP object class.
     *
     * @param servicename the name of the directory service
     * @param aClass a WTPrincipal class type
     * @return the LDAP object class name
     * @throws WTException if the mapping lookup fails
     */
    public String getLdapObjectClass(String servicename, Class aClass) throws WTException {
        // Each branch reads the service's mapping for that principal kind, falling back to a
        // literal default class. isAssignableFrom lets subclasses match, and the user test runs
        // first. When no branch matches, the result is the empty string, which
        // queryParentsFromLdap treats as "kind not mapped".
        try {
            String className = "";
            if (WTUser.class.isAssignableFrom(aClass)) {
                className = DirContext.getMapping(servicename, "user.objectClass", "inetOrgPerson");
            } else if (WTOrganization.class.isAssignableFrom(aClass)) {
                className = DirContext.getMapping(servicename, "org.objectClass", "ptcOrganization");
            } else if (WTGroup.class.isAssignableFrom(aClass)) {
                className = DirContext.getMapping(servicename,  "group.objectClass", "groupOfUniqueNames");
            }
            return className;
        } catch (Exception e) {
            if (e instanceof WTException) {
                throw (WTException)e;
            } else {
                throw new WTException(e);
            }
        }
    }

    /**
     * All three mapped class names are looked up on every call, and the match ignores case. For
     * example, an entry object class "INETORGPERSON" under the default user mapping yields the
     * user factory. Null means the object class belongs to none of the three kinds.
     */
    private Method getObjectMethod(String objectClass, String service) throws WTException {
        String userClassname = getLdapObjectClass(service, WTUser.class);
        String groupClassname = getLdapObjectClass(service, WTGroup.class);
        String orgClassname = getLdapObjectClass(service, WTOrganization.class);

        if (objectClass.equalsIgnoreCase(userClassname)) {
            return userFactoryMethod;
        } else if (objectClass.equalsIgnoreCase(orgClassname)) {
            return orgFactoryMethod;
        } else if (objectClass.equalsIgnoreCase(groupClassname)) {
            return groupFactoryMethod;
        } else {
            return null;
        }
    }

    /**
     * Retrieves all directory services that ITE is configured to support.
     *
     * @return an array of strings containing the names of each supported
     *         directory service.
     * @throws WTException
     */
    public String[] getAllServices()
    throws WTException {
        try {
            // Builds the service list only on the first call; later calls return the same array
            // instance, so callers must not change it.
            if ( defaultDirectoryServices == null ) {
                ArrayList list = new ArrayList(2);
                if ( DIRECTORY_SERVICES == null ) {
                    // With no explicit configuration, every adapter name reported by DirContext is
                    // used, in its enumeration order.
                    Enumeration e = DirContext.getJNDIAdapterNames();
                    boolean debug = logger.isDebugEnabled();
                    while (e.hasMoreElements() ) {
                        String service = (String) e.nextElement();
                        list.add( service );
                        if ( debug ) {
                            logger.debug( "directory service " + list.size() + ": " + service );
                        }
                    }
                } else {
                    // Each comma-separated token is trimmed and resolved to its primary adapter
                    // name. Tokens that resolve to null are skipped, so " a , b " gives the
                    // primary names of "a" and "b", and an unknown name simply drops out.
                    StringTokenizer stringTokenizer = new StringTokenizer( DIRECTORY_SERVICES, "," );
                    boolean debug = logger.isDebugEnabled();
                    while (stringTokenizer.hasMoreTokens()) {
                        String service = stringTokenizer.nextToken();
                        service = DirContext.getPrimaryName( service.trim() );
                        if ( service == null ) {
                            continue;
                        }
                        list.add( service );
                        if ( debug ) {
                            logger.debug( "directory service " + list.size() + ": " + service );
                        }
                    }
                }
                defaultDirectoryServices = (String[]) list.toArray(new String[list.size()]);
            }
            return defaultDirectoryServices;

        } catch ( Exception e ) {
            if ( e instanceof WTException ) {
                throw (WTException) e;
            }
            throw new WTException( e );
        }
    }

    /**
     * Retrieves a <code>DirectoryContextProvider</code> for an array of
     * configured directory services.
     *
     * @param directoryServices an array of strings containing the names of
     *            the directory services to be associated with the
     *            DirectoryContextProvider being retrieved.
     * @return a DirectoryContextProvider containing the contexts for the
     *         specified directory services.
     * @throws WTException
     */
    public DirectoryContextProvider getDirectoryContextProvider(String[] directoryServices)
    throws WTException {
        // A null array asks for the shared provider over all services, built once from
        // getAllServices.
        if ( directoryServices == null ) {
            if ( defaultDirectoryContextProvider == null ) {
                defaultDirectoryContextProvider = new GenericDirectoryContextProvider( getAllServices() );
            }
            return defaultDirectoryContextProvider;

        } else if ( directoryServices.length == 1 ) {
            DirectoryContextProvider provider = (DirectoryContextProvider)
                serviceDirectoryContextProviders.get( directoryServices[0] );
            if ( provider == null ) {
                provider = new GenericDirectoryContextProvider( new String[] { directoryServices[0] } );
                serviceDirectoryContextProviders.put( directoryServices[0], provider );
            }
            return provider;
        }
        // Two or more services get a new provider on each call; these are not cached.
        return new GenericDirectoryContextProvider( directoryServices );
    }

    /**
     * Retrieves the primary directory service associated with the specified
     * distinguished name (DN).
     *
     * @param dn the distinguished name of an object within a directory service.
     * @return the name of the directory service associated with the
     *            given DN.
     * @throws WTException
     */
    public String getServiceForDn(String dn)
    throws WTException {
        // Maps the DN to its adapter through DirContext and wraps any non-WTException failure in a
        // WTException.
        try {
            return DirContext.getJNDIAdapterForDN( dn );
        } catch ( Exception e ) {
            if ( e instanceof WTException ) {
                throw (WTException) e;
            }
            throw new WTException( e );
        }
    }

    /**
     * Retrieves all direct parents of the object in the directory service
     * associated with the specified distinguished name.
     *
     * @param serviceInstance the directory service which contains the DN of
     *            the object in question.
     * @param dn the distinguished name of an object within a directory service.
     * @return an array of strings containing the distinguished names
     *            of all direct parents of the given object.
     * @throws WTException
     */
    public String[] queryParentsFromLdap(String serviceInstance, String dn)
    throws WTException {
        // Access enforcement is switched off for the search and the previous setting is restored
        // in the finally block, even on failure.
        boolean access = SessionServerHelper.manager.setAccessEnforced( false );
        try {
            if ( logger.isDebugEnabled() ) {
                logger.debug( "START queryParentsFromLdap in " + serviceInstance + " for dn '" + dn + "'" );
            }

            // groupCount records how many of the two kinds (group, organization) have an object
            // class mapped, from 0 to 2. It decides whether an OR wrapper and a shared member test
            // are needed.
            int           groupCount = 0;
            String        groupMemberAttributeName = null;
            String        organizationMemberAttributeName = null;
            boolean       isMemberAttributesSame = false;

            String groupClass = getLdapObjectClass(serviceInstance,WTGroup.class);
            String orgClass = getLdapObjectClass(serviceInstance,WTOrganization.class);

            // An empty class name means the service maps no group class, so no member attribute is
            // looked up for groups.
            if ( !groupClass.equals( "" ) ) {
                groupCount++;
                groupMemberAttributeName = DirContext.getMapping( serviceInstance, "group.uniqueMember" );
            }

            if ( !orgClass.equals( "" ) ) {
                groupCount++;
                organizationMemberAttributeName = DirContext.getMapping( serviceInstance, "org.uniqueMember" );
            }

            // With neither kind mapped the method returns null rather than an empty array, and no
            // search is sent.
            if ( groupCount < 1 ) {
                return null;                        // no group and organization object classes
            }
            StringBuffer sb = new StringBuffer( 128 );
            // The DN goes through escapeFilter and then insertEscapeChars for "*", so it can be
            // embedded as a filter value.
            String encodedDn = WTStringUtilities.insertEscapeChars( FederationUtilities.escapeFilter( dn ), "*" );

            // When both kinds share one member attribute, the member test is placed once in an
            // outer AND. For example, with "uniqueMember" for both and no extra filters, the final
            // filter is (&(uniqueMember=DN)(|(objectClass=G)(objectClass=O))).
            if ( groupCount > 1 ) {
                isMemberAttributesSame = groupMemberAttributeName.equals( organizationMemberAttributeName );
                if ( isMemberAttributesSame ) {
                    sb.append( "(&(" ).append( groupMemberAttributeName ).append( '=' ).append( encodedDn ).append( ')' );
                }
            }

            // Two kinds need an OR so that an entry of either class matches. With only one kind
            // mapped, its clause stands alone; for a group only, that is
            // (&(objectClass=G)(member=DN)).
            if ( groupCount > 1 ) {
                sb.append( "(|" );
            }

            // An inner "(&" is opened only when the clause has more than the objectClass term,
            // meaning either its own member test or an extra configured filter. The matching ")"
            // below uses the same condition, so the parentheses stay balanced.
            if ( !groupClass.equals( "" ) ) {
                String filter = DirContext.getMapping( serviceInstance, "group.filter", null );
                if ( !isMemberAttributesSame || filter != null ) {
                    sb.append( "(&" );
                }
                sb.append( "(objectClass=" ).append( groupClass ).append( ')' );

                if ( !isMemberAttributesSame ) {
                    sb.append( '(' ).append( groupMemberAttributeName ).append( '=' ).append( encodedDn ).append( ')' );
                }

                // A configured filter lacking a leading parenthesis is wrapped, so "cn=a*" becomes
                // "(cn=a*)", while "(cn=a*)" is appended unchanged.
                if ( filter != null ) {
                    if ( filter.startsWith( "(" ) ) {
                        sb.append( filter );
                    } else {
                        sb.append( '(' ).append( filter ).append( ')' );
                    }
                }
                if ( !isMemberAttributesSame || filter != null ) {
                    sb.append( ')' );
                }
            }

            if ( !orgClass.equals( "" ) ) {
                // Same clause building as for groups, using the "org." mappings and the
                // organization member attribute.
                String filter = DirContext.getMapping( serviceInstance, "org.filter", null );
                if ( !isMemberAttributesSame || filter != null ) {
                    sb.append( "(&" );
                }
                sb.append( "(objectClass=" ).append( orgClass ).append( ')' );

                if ( !isMemberAttributesSame ) {
                    sb.append( '(' ).append( organizationMemberAttributeName ).append( '=' ).append( encodedDn ).append( ')' );
                }

                if ( filter != null ) {
                    if ( filter.startsWith( "(" ) ) {
                        sb.append( filter );
                    } else {
                        sb.append( '(' ).append( filter ).append( ')' );
                    }
                }

                if ( !isMemberAttributesSame || filter != null ) {
                    sb.append( ')' );
                }
            }

            // Closes the OR opened when both kinds are mapped.
            if ( groupCount > 1 ) {
                sb.append( ')' );
            }

            // Closes the outer AND opened for the shared member test; these two closes run in
            // reverse order of the two opens above.
            if ( isMemberAttributesSame ) {
                sb.append( ')' );
            }

            // Runs a subtree search from the service's search base, requesting only objectClass,
            // since just the DN of each parent is needed.
            String searchBase = DirContext.getJNDIAdapterSearchBase( serviceInstance );
            String searchFilter = sb.toString();
            Task task = queryPrincipalsTask( getSessionUser(),
                                             serviceInstance,
                                             searchBase,
                                             "subtree",
                                             searchFilter,
                                             "objectClass",
                                             GROUP_OUT_PARENTS,
                                             null,
                                             null );
            Group group = task.getGroup( GROUP_OUT_PARENTS );

            // Each result element's "object" attribute holds that parent's DN, so the array has
            // exactly one entry per element.
            int count = group.getElementCount();
            String[] array = new String[count];
            for ( int i = 0; i < count; i++ ) {
                array[i] = (String)group.getAttributeValue( i, TASK_OBJECT );
            }

            if ( logger.isDebugEnabled() ) {
                logger.debug( "END   queryParentsFromLdap" );
            }
            return array;

        } catch ( IEException ie ) {
            // Only the direct nested cause is checked. A NameNotFoundException yields null, and
            // any other task failure becomes an OrganizationServicesIEException.
            Throwable nestedThrowable = ie.getNestedThrowable();
            if ( nestedThrowable != null && nestedThrowable instanceof NameNotFoundException ) {
                if ( logger.isDebugEnabled() ) {
                    logger.debug( "no parent groups of '" + dn + "' in " + serviceInstance );
                }
                // if you give bogus dn, you get no parent and don't want to throw an exception.
                return null;
            }

            throw new OrganizationServicesIEException( ie );

        } catch ( Exception e ) {
            if ( e instanceof WTException ) {
                throw (WTException) e;
            }
            throw new WTException( e );

        } finally {
            SessionServerHelper.manager.setAccessEnforced( access );
        }
    }

    /**
     * Retrieves all WTUsers present in the given WTGroup object.
     *
     * @param object the WTGroup object which contains WTUsers as members.
     * @return a hash set of distinguished names for all users present in
     *         the given group.
     */
    public HashSet queryGroupMembersFromLDAP(WTGroup object)
    throws WTException {

        if (logger.isDebugEnabled()) {
            logger.debug( "START queryGroupMembersFromLDAP for WTGroup "  + (( object != null )? object.getName(): null ));
        }

        String dn = object.getDn();
        String serviceInstance = object.getRepository();
        HashSet result = new HashSet();

        // Organizations read their members through the "org.uniqueMember" mapping, and every other
        // group through "group.uniqueMember".
        String key = object instanceof WTOrganization ? "org" : "group";

        boolean access = SessionServerHelper.manager.setAccessEnforced( false );
        try {
          // A base-scope search on the group's own DN with a match-all filter returns that one
          // entry, requesting only its member attribute.
          String attribute = DirContext.getMapping( serviceInstance, key + ".uniqueMember" );
          String filter = "(objectclass=*)";
          String scope = "base";
          Task task = queryPrincipalsTask( getSessionUser(),
                                           serviceInstance,
                                           dn,
                                           scope,
                                           filter,
                                           attribute,
                                           GROUP_OUT_GROUP,
                                           null ,
                                           null );
          Group group = task.getGroup( GROUP_OUT_GROUP );
          // Only the first element is read; with no group or no elements the empty set created
          // above is returned. Duplicate member values collapse in the HashSet.
          if ( group != null && group.getElementCount() > 0 ) {
              Element element = group.getElementAt( 0 );
              result = new HashSet( element.getValues( attribute ) );
          }
          if ( logger.isDebugEnabled() ) {
              logger.debug( "END   queryGroupMembersFromLDAP" );
          }
          return result;

        } catch ( IEException ie ) {
            // Apart from the NameNotFoundException case, the nested cause rather than the
            // IEException itself is wrapped in the thrown WTException.
            Throwable throwable = ie.getNestedThrowable();
            if ( throwable != null && throwable instanceof NameNotFoundException ) {
                // if you give bogus group, you get no members within group and don't want to throw an exception.
                return result;
            }

            throw new WTException( throwable );

        } catch ( IOException e ) {
            throw new WTException( e );

        } finally {
            SessionServerHelper.manager.setAccessEnforced( access );
        }
    }

    /**
     * Retrieves all organizations present directly under the specified parent
     * organization matching the given RDN (Relative Distinguished Name).
     *
     * @param serviceInstance the directory service which holds the parent
     *            organization.
     * @param dn the distinguished name of the parent organization.
     * @param rdn the relative distinguished names to search for.
     * @param rdnAttribute the RDN attribute name.
     * @return two dimensional string array containing the distinguished names
     *            and RDNs of all organizations with the given relative
     *            distinguished name.
     * @throws WTException
     */
    public String[][] queryOrganizationSubordinatesFromLdap(String serviceInstance,
                                                            String dn,
                                                            String rdn,
                                                            String rdnAttribute)
    throws WTException {

        if ( logger.isDebugEnabled() ) {
            logger.debug( "START queryOrganizationSubordinatesFromLdap in " + serviceInstance + " for dn '" + dn + "' matching '" + rdn + "'" );
        }
        // The rdn argument is sent as the search filter itself and rdnAttribute as the attribute
        // to return, searching the whole subtree below dn. Unlike the other queries, access
        // enforcement is left as it is.
        Task task = null;
        try {
            task = queryPrincipalsTask(   getSessionUser(),
                                          serviceInstance,
                                          dn,
                                          "subtree",
                                          rdn,
                                          rdnAttribute,
                                          GROUP_OUT_SUBORDINATES,
                                          null ,
                                          null );

        } catch ( IEException ie ) {
            throw new OrganizationServicesIEException( ie );

        } catch ( IOException e ) {
            throw new WTException( e );
        }

        // Results are read outside the try, so only task invocation failures are converted above.
        Group group = task.getGroup( GROUP_OUT_SUBORDINATES );

        // Returns null when the task yields no group. Otherwise each row is {DN, value of
        // rdnAttribute}; for example, a match "o=Sub,o=Top" with rdnAttribute "o" gives the row
        // ["o=Sub,o=Top", "Sub"].
        String[][] array = (String[][])null;
        List li = new ArrayList();
        if ( group != null ) {
            for ( Enumeration en = group.getElements(); en.hasMoreElements(); ) {
                String[] subArray = new String[2];
                Element element = (Element) en.nextElement();
                subArray[0] = (String)element.getValue( TASK_OBJECT );
                subArray[1] = (String)element.getValue( rdnAttribute );
                li.add( subArray );
            }
            array = (String [][]) li.toArray( new String[li.size()][] );
        }

        if ( logger.isDebugEnabled() ) {
            logger.debug( "END   queryOrganizationSubordinatesFromLdap" );
        }

        return array;
    }

    /**
     * Retrieves all ptcSubtrees under domain matching rdn from the ldap server
     * specified by the DirectoryContextProvider
     *
     * @param rdn the distinguished name with which to search for matching ptcSubtrees
     * @param provider the directory service which contains the rdn
     */
    public String[] queryNodesFromLdap(String rdn, DirectoryContextProvider provider)
    throws WTException {

        // Search base and scope come from the provider's primary service, so other services in a
        // multi-service provider are not searched.
        String service = provider.getPrimaryService();
        String searchBase = provider.getSearchBase( service );
        String searchScope = provider.getSearchScope( service );

        if ( logger.isDebugEnabled() ) {
            logger.debug( "START queryNodesFromLdap in " + service + " for dn '" + searchBase + "' matching '" + rdn + "'" );
        }

        try {
            String objectClass = DirContext.getMapping( service, "subtree.objectClass", DEFAULT_SUBTREE_CLASS );
            String rdnAttribute = DirContext.getMapping( service, "subtree.uniqueIdAttribute", "cn" );
            // With default mappings and rdn "node1", the filter is (&(objectClass=<subtree
            // class>)(cn=node1)). The rdn is inserted exactly as given.
            String filter = "(&(objectClass=" + objectClass + ")(" + rdnAttribute + "=" + rdn + "))";

            Group group = queryPrincipalsTask( getSessionUser(),
                                               service,
                                               searchBase,
                                               searchScope,
                                               filter,
                                               rdnAttribute,
                                               GROUP_OUT_NODES,
                                               null ,
                                               null ).getGroup( GROUP_OUT_NODES );
            // No matches gives null rather than an empty array.
            if ( group == null || group.getElementCount() < 1 ) {
                if ( logger.isDebugEnabled() ) {
                    logger.debug( "END   queryNodesFromLdap with zero nodes" );
                }
                return null;
            }
            int count = group.getElementCount();
            List list = new ArrayList();
            for ( int i = 0; i < count; i++ ) {
                // Elements lacking an "object" DN are skipped, so the array can be shorter than
                // the element count.
                String ptcSubtree = (String) group.getAttributeValue( i, TASK_OBJECT );
                if ( ptcSubtree != null ) {
                    list.add( ptcSubtree );
                }
            }
            if ( logger.isDebugEnabled() ) {
                logger.debug( "END   queryNodesFromLdap with " + list.size() + " nodes" );
            }
            return (String[]) list.toArray(new String[list.size()]);

        } catch ( IEException ie ) {
            // Unwraps nested IEExceptions down to the first non-IEException cause; every branch
            // then returns null, so any task failure reads to the caller as "no nodes".
            Throwable e = ie;
            while ( e != null && e instanceof IEException ) {
                e = ((IEException)e).getNestedThrowable();
            }
            if ( e instanceof NameNotFoundException ) {
                return null;
            } else {
                return null;
            }

        } catch ( WTException e ) {
            throw e;

        } catch ( Exception e ) {
            throw new WTException( e );
        }
    }

    /**
     * If a user exists with rdn and matches the name of the given user,
     * return the user's Distinguished Name.
     *
     * @param serviceInstance the directory service to search for the rdn.
     * @param rdn the relative distinguished name to search for users with.
     * @param user the WTUser to compare rdn matches against.
     * @return the Distinguished Name of the found user, otherwise null.
     * @throws WTException
     */
    public String queryUserByRdnAndCheckIfUserNamesMatch(String serviceInstance, String rdn, WTUser user)
    throws WTException {
        if ( logger.isDebugEnabled() ) {
            logger.debug( "START queryUserSubtreeFromLdap in " + serviceInstance + " for RDN '" + rdn + "'" );
        }

        try {
            // The RDN attribute defaults to "uid" when the service has no "user.uniqueIdAttribute"
            // mapping.
            String rdnAttribute = DirContext.getMapping( serviceInstance, "user.uniqueIdAttribute", "uid" );

            // The search base is null here, so no base parameter is added; the rdn string is used
            // as the subtree search filter.
            Group group = queryPrincipalsTask(    getSessionUser(),
                                                  serviceInstance,
                                                  null,
                                                  "subtree",
                                                  rdn,
                                                  rdnAttribute,
                                                  GROUP_OUT_PRINCIPAL,
                                                  null,
                                                  null ).getGroup( GROUP_OUT_PRINCIPAL );

            // Only the first result is examined; a missing group gives null.
            if ( group == null ) {
                return null;
            }

            String dn = (String) group.getAttributeValue( 0, TASK_OBJECT );
            String uid = (String) group.getAttributeValue( 0, rdnAttribute );

            if ( logger.isDebugEnabled() ) {
                logger.debug( "END   queryUserSubtreeFromLdap with '" + dn + " and " + uid + "'" );
            }

            // The DN is returned only when the entry's RDN value equals the user's name ignoring
            // case. For example, a uid of "UserA" matches a name of "usera", while a uid of
            // "UserB" gives null even though the DN was found.
            if ( dn != null ) {
                if ( user.getName().equalsIgnoreCase( uid ) ) {
                    return dn;
                } else {
                    return null;
                }
            }
            return null;

        } catch ( IEException ie ) {
            // Unwraps to the first non-IEException cause. A missing entry is logged at error level
            // and gives null; anything else becomes an OrganizationServicesIEException.
            Throwable e = ie;
            while ( e != null && e instanceof IEException ) {
                e = ((IEException)e).getNestedThrowable();
            }
            if ( e instanceof NameNotFoundException ) {
                logger.error( " Caught NameNotFoundException, user " + rdn + " not found" );
                if ( logger.isDebugEnabled() ) {
                    logger.debug( e.getStackTrace() );
                }
                return null;
            }

            throw new OrganizationServicesIEException( ie );

        } catch ( WTException e ) {
            throw e;
        } catch ( Exception e ) {
            throw new WTException( e );
        }
    }

    /**
     * Retrieves a String array of values for the specified attribute for the
     * object with the given distinguished name.
     *
     * @param serviceInstance the directory service which holds the
     *            object identified by the given DN.
     * @param dn the distinguished name of the object to retrieve attribute
     *            values from.
     * @param attribute the attribute for which to retrieve values.
     * @return array of values of the specified attribute for the given
     *            distinguished name.
     * @throws WTException
     */
    public String[] queryPrincipalsFromLdap(String serviceInstance, String dn, String attribute)
    throws WTException {

        if ( logger.isDebugEnabled() ) {
            logger.debug( "START queryPrincipalsFromLdap in " + serviceInstance + " for dn '" + dn + "'" );
        }
        // Delegates with the match-all filter "(objectclass=*)", so a base-scope search returns
        // the entry at dn if it exists.
        return queryPrincipalsFromLdap( serviceInstance, dn, "(objectclass=*)", attribute );
    }

    /**
     * Retrieves a String array of values for the specified attribute for the
     * distinguished names matching the given filter.
     *
     * @param serviceInstance the directory service to search against.
     * @param dn the search base within the directory service.
     * @param searchFilter the search filter against which to search for the
     *            object matching the given distinguished name.
     * @param attribute the attribute for which to retrieve values.
     * @return array of values of the specified attribute for the object
     *             matching the given distinguished name.
     * @throws WTException
     */
    public String[] queryPrincipalsFromLdap(String serviceInstance, String dn, String searchFilter, String attribute)
    throws WTException {
        if ( logger.isDebugEnabled() ) {
            logger.debug( "START queryPrincipalsFromLdap in " + serviceInstance + " for dn '" + dn + " searchFilter " + searchFilter + "'" );
        }

        try {
            // Base scope means only the entry at dn itself is matched, so at most one element is
            // expected.
            Task task = queryPrincipalsTask(  getSessionUser(),
                                              serviceInstance,
                                              dn,
                                              "base",
                                              searchFilter,
                                              attribute,
                                              GROUP_OUT_PRINCIPAL,
                                              null ,
                                              null );

            Group group = task.getGroup( GROUP_OUT_PRINCIPAL );
            // Null is returned for no group or no first element. Otherwise every value of the
            // attribute on that first entry is returned, and the array is empty when the attribute
            // has no values.
            if ( group == null ) {
                return null;
            }
            List list = new ArrayList();
            Element element = group.getElementAt( 0 );
            if ( element == null ) {
                return null;
            }
            Vector vector = element.getValues( attribute );

            for ( Enumeration en = vector.elements(); en.hasMoreElements(); ) {
                list.add((String)en.nextElement());
            }

            if ( logger.isDebugEnabled() ) {
                logger.debug( "END   queryPrincipalsFromLdap with " + list.size() + " results" );
            }
            return (String[]) list.toArray( new String[list.size()] );

        } catch ( IEException ie ) {
            // Unwraps nested IEExceptions. A missing dn yields null, and other failures become an
            // OrganizationServicesIEException.
            Throwable e = ie;
            while ( e != null && e instanceof IEException ) {
                e = ((IEException)e).getNestedThrowable();
            }
            if ( e instanceof NameNotFoundException ) {
                // if you give bogus dn, you get no such object.
                return null;
            }

            throw new OrganizationServicesIEException( ie );

        } catch ( IOException e ) {
            throw new WTException( e );

        } 
    }

    /**
     * Counts matching entries by running the search with a size limit of "0" and taking the output
     * group's element count. It requests only objectClass, keeping each element small. Zero means
     * no matches or no group, and -1 means the LDAP server cut the result short.
     */
    public long getPrincipalCount(String filter, String scope, String baseDN, String serviceInstance)
        throws WTException {

        long processStartedTimestamp = 0L;
        long processCompletedTimestamp = 0L;
        // Timestamps are taken only when performance logging is on; otherwise both stay 0 and the
        // timing lines below are skipped.
        if ( PERFORMANCE_LOGGER.isInfoEnabled() ) {
            processStartedTimestamp = System.currentTimeMillis();
            PERFORMANCE_LOGGER.info( " PERF:getPrincipalCount processing started at <" +
                                     new Date( processStartedTimestamp ) + ">");
        }

        if ( logger.isDebugEnabled() ) {
            logger.debug( "START getPrincipalCount in " + serviceInstance
                + " at '" + baseDN + "' matching " + filter + " with scope " + scope);
        }

        int count = 0;
        boolean access = SessionServerHelper.manager.setAccessEnforced( false );
        try {
            Task task = queryPrincipalsTask(  getSessionUser(),
                                              serviceInstance,
                                              baseDN,
                                              scope,
                                              filter,
                                              "objectClass",
                                              GROUP_OUT_PRINCIPALS,
                                              "0",
                                              null );

            Group group = task.getGroup( GROUP_OUT_PRINCIPALS );
            if ( group != null ) {
                count = group.getElementCount();
            }

        } catch ( IEPartialResultsException e ) {
            logger.error(
                "An LDAP error prevented getPrincipalCount() operation from obtaining a complete count. " +
                "This is not a critical issue. A negative value for count is being returned. " +
                "Depending on administrative settings within LDAP, a " +
                "javax.naming.SizeLimitExceededException may be raised by LDAP if the number " +
                "of results from the query exceeds the query limit configured in LDAP. " +
                "To avoid this situation, Paging Options may be configured " +
                "within Info*Engine to allow larger results, or else, any administrative " +
                "setting within that LDAP for the query limit must be raised.",
                e
            );
            count = -1;
        } catch ( IEException e ) {
            throw new WTException(e);

        } catch ( IOException e ) {
            throw new WTException(e);

        } finally {
            // Restores the caller's access-enforcement setting whether the count succeeded, was
            // partial or failed.
            SessionServerHelper.manager.setAccessEnforced( access );
        }

        if( PERFORMANCE_LOGGER.isInfoEnabled() ) {
            processCompletedTimestamp = System.currentTimeMillis();
            PERFORMANCE_LOGGER.info(" PERF:getPrincipalCount processing completed at <" +
                 new Date(processCompletedTimestamp) + ">");
            PERFORMANCE_LOGGER.info(" PERF:getPrincipalCount took <" +
                 (processCompletedTimestamp - processStartedTimestamp) + "> milliseconds");
        }

        if( logger.isDebugEnabled() ) {
            logger.debug("END getPrincipalCount. Resulting count is <" + count + ">");
        }

        return count;
    }



    /**
     * Retrieves an Iterator of WTPrincipals matching the given LDAP query parameters.
     *
     * @param filter the filter criteria for the LDAP query.
     * @param scope the scope of the LDAP query.
     * @param baseDN the starting base DN for the LDAP query.
     * @param serviceInstance the directory service on which to perform the query.
     * @param attributes the list of attributes to be retrieved from the LDAP server. 
     * A null value should cause all attributes  to be returned.
     * @param chunkSize the chunk size to be used by the LdapPrincipalSearchResultIterator.
     */
    public Iterator<WTPrincipal[]> queryPrincipalsFromLdap(String filter, String scope, String baseDN,
                                              String serviceInstance, String[] attributes,
                                              int chunkSize)
    throws WTException {

        long startTime = 0L;
        Group group = null;
        // The configured query limit (default "0") is sent as the size limit for this search.
        String sizeLimit = LDAP_QUERY_LIMIT;

        if ( logger.isDebugEnabled() ) {
            startTime = System.currentTimeMillis();
            logger.debug( "START queryPrincipalsFromLdap in " + serviceInstance
                + " at '" + baseDN + "' matching " + filter + " with scope " + scope
                + " and size limit " + sizeLimit + " and chunkSize " + chunkSize );
        }

        // Access enforcement is suspended only while the task runs; the iterator is built after
        // the finally block has restored it.
        boolean access = SessionServerHelper.manager.setAccessEnforced( false );
        try {
            Task task = queryPrincipalsTask(  getSessionUser(),
                                              serviceInstance,
                                              baseDN,
                                              scope,
                                              filter,
                                              "objectClass",
                                              GROUP_OUT_PRINCIPALS,
                                              sizeLimit ,
                                              attributes );
            group = task.getGroup( GROUP_OUT_PRINCIPALS );   

        } catch ( IEPartialResultsException e ) {
            IeGroup ieGroup = e.getCollection().getGroup(GROUP_OUT_PRINCIPALS);
            if (ieGroup != null) {
            	group = new Group(ieGroup);
            }

        } catch ( IEException ie ) {
            // Only the direct nested cause is checked. A NameNotFoundException for the base DN
            // gives a null iterator instead of an error.
            Throwable e = ie.getNestedThrowable();
            if ( e != null && e instanceof NameNotFoundException ) {
                if ( logger.isDebugEnabled() ) {
                    logger.debug( "      queryPrincipalsFromLdap no matches for '" +
                                  filter + "' with scope " + scope + " at '" + baseDN +
                                  "' in " + serviceInstance );
                }
                // if you give bogus baseDN, you get no such object.
                return null;
            }

            throw new OrganizationServicesIEException( ie );

        } catch ( IOException e ) {
            throw new WTException( e );

        } finally {
            SessionServerHelper.manager.setAccessEnforced( access );
        }

        // The LdapPrincipalSearchResultIterator receives this service so it can turn entries into
        // principals in chunks of chunkSize. With no group, null is returned, so callers must test
        // for null before iterating.
        LdapPrincipalSearchResultIterator iterator = null;
        if (group != null) {
            iterator = new LdapPrincipalSearchResultIterator( group, chunkSize, this, serviceInstance );
        }

        if ( logger.isDebugEnabled() ) {
            logger.debug( "      queryPrincipalsFromLdap completed in " +
                          (System.currentTimeMillis() - startTime) + " msec" );
            logger.debug( "END   queryPrincipalsFromLdap" );
        }

        return iterator;
    }

    /**
     * Retrieves a WTPrincipal matching the given distinguished name.
     *
     * @param serviceInstance the directory service from which to retrieve the
     *            WTPrincipal.
     * @param dn the distinguished name for which to search.
     * @param attributes the list of attributes to be retrieved from the LDAP server.
     *
     * @return the WTPrincipal associated with the given distinguished name.
     * @throws WTException
     */
    public WTPrincipal queryPrincipalFromLdap(String serviceInstance, String dn, String[] attributes)
    throws WTException {
        if (logger.isDebugEnabled()) {
          logger.debug( "START queryPrincipalFromLdap in " + serviceInstance + " for dn '" + dn + "'" );
        }

        try {
            // The filter is the service's composite adapter filter criteria, so an entry outside
            // those criteria is not returned even if dn exists. A null or blank value falls back
            // to matching any entry.
            String jndiAdapterFilterCriteria = LdapServicesServerHelper.getCompositeJNDIAdapterFilterCriteria(serviceInstance);
            if (jndiAdapterFilterCriteria == null || jndiAdapterFilterCriteria.trim().isEmpty()) {
               jndiAdapterFilterCriteria = "(objectclass=*)";
            }

            Task task = queryPrincipalsTask(  getSessionUser(),
                                              serviceInstance,
                                              dn,
                                              "base",
                                              jndiAdapterFilterCriteria,
                                              "objectClass",
                                              GROUP_OUT_PRINCIPAL,
                                              null ,
                                              attributes );

            Group group = task.getGroup( GROUP_OUT_PRINCIPAL );
            // No group or no element gives null.
            if ( group == null || group.getElementCount() < 1 ) {
                return null;
            }

            Element element = group.getElementAt( 0 );

            // Object classes are read under the lowercase key "objectclass", and an entry without
            // any gives null.
            Vector ocVector = element.getValues( "objectclass" );
            if ( ocVector == null || ocVector.size() < 1 ) {
                return null;
            }

            Method objectMethod = null;
            // The first object class that maps to a factory wins. For example, values ["top",
            // "inetOrgPerson"] under the default user mapping skip "top" (no factory) and select
            // the user factory.
            for ( int i = 0; i < ocVector.size(); i++ ) {
                String oc = (String) ocVector.elementAt( i );
                objectMethod = getObjectMethod( oc, serviceInstance );
                if ( objectMethod != null ) {
                    break;
                }
            }

            WTPrincipal principal = null;
            if ( objectMethod != null ) {
                // If no object class maps to a factory, principal stays null and null is returned.
                principal = LdapServicesServerHelper.mapPrincipal( objectMethod, element, serviceInstance );
            }

            if ( logger.isDebugEnabled() ) {
                logger.debug( "END   queryPrincipalFromLdap with WTPrincipal '" + (principal != null ? principal.getName() : null) + "'" );
            }

            return principal;

        } catch ( IEException ie ) {
            // Unlike the other single-entry queries, a missing dn is not turned into null: the
            // first non-IEException cause is wrapped in a WTException and thrown.
            Throwable e = ie;
            while ( e != null && e instanceof IEException ) {
                e = ((IEException)e).getNestedThrowable();
            }
            if ( e instanceof NameNotFoundException ) {
                // if you give bogus dn, you get no such object.
                throw new WTException(e);
            }

            throw new OrganizationServicesIEException( ie );

        } catch ( IOException e ) {
            throw new WTException( e );

        }         
    }

    /**
     * Single point through which every search reaches LDAP. It validates the required arguments,
     * builds a fresh Task from the query task path, adds the parameters and invokes it. It returns
     * the task so the caller can read the group named by group_out.
     */
    private Task queryPrincipalsTask(String sessionUser,
                                     String serviceInstance,
                                     String searchBase,
                                     String searchScope,
                                     String searchFilter,
                                     String attribute,
                                     String group_out,
                                     String sizeLimit,
                                     String[] attributes)
    throws WTException, IEException, IOException {
        if ( logger.isDebugEnabled() ) {
            logger.debug( "START queryPrincipalsTask '" + group_out + "' at '" + searchBase + "'" );
            logger.debug( "        in " + serviceInstance + " for user '" + sessionUser + "' matching '" + searchFilter + "'" );
        }

        // searchBase, sizeLimit, attributes and sessionUser may be null; the other five are
        // required, and any null among them throws before a task is built.
        if ( serviceInstance == null ||
             searchScope == null ||
             searchFilter == null ||
             attribute == null ||
             group_out == null ) {
            if ( logger.isEnabledFor(Level.ERROR)) {
                logger.error("Missing required attribute for queryPrincipalsTask");
            }
            throw new WTException("Missing required attribute for queryPrincipalsTask");
        }

        // At trace level the requested attributes and the five innermost stack frames are logged,
        // which shows which caller issued the query.
        if ( logger.isTraceEnabled() ) {
            StringBuffer sb = new StringBuffer();
            sb.append( "        attributes: '" ).append( attribute ).append("'");
            if ( attributes != null ) {
                for ( int i=0; i < attributes.length; i++ ) {
                    sb.append( ", '" ).append( attributes[i] ).append( "'" );
                }
            }
            logger.trace( sb.toString() );
            StackTraceElement[] stackTraceElements = new Exception().getStackTrace();
            for ( int i=0; i < 5; i++ ) {
                logger.trace( "\tat " + stackTraceElements[i] );
            }
        }

        Task task = new Task( QUERY_PRINCIPALS_TASK );

        // With a null session user, no username is set on the task.
        if ( sessionUser != null ) {
            task.setUsername( sessionUser );
        }

        task.addParam( TASK_SERVICE_INSTANCE, serviceInstance );
        if ( searchBase != null ) {
            task.addParam( TASK_SEARCH_BASE, searchBase );
        }
        // Scope is passed as given; callers in this class use "base", "onelevel" and "subtree".
        task.addParam( TASK_SEARCH_SCOPE, searchScope );
        task.addParam( TASK_SEARCH_FILTER, searchFilter );
        // The primary attribute is added first, then each entry of attributes under the same
        // TASK_ATTRIBUTE name, giving one multi-valued parameter.
        task.addParam( TASK_ATTRIBUTE, attribute );
        task.addParam( TASK_GROUP_OUT, group_out );
        if ( sizeLimit != null ) {
            task.addParam( TASK_SIZE_LIMIT, sizeLimit );
        }

        if ( attributes != null ) {
            for ( int i=0; i < attributes.length; i++ ) {
                task.addParam( TASK_ATTRIBUTE, attributes[i] );
            }
        }

        // Results are read afterwards from the returned task with getGroup(group_out); failures
        // surface as IEException or IOException to the caller.
        task.invoke();

        if ( logger.isDebugEnabled() ) {
            logger.debug( "END   queryPrincipalsTask " );
        }
        return task;
    }

    /**
     * Builds one create task for the principal. Its fields are the RDN first, then every distinct
     * "attribute=value" pair from the principal's field map, then the mapped object class, and for
     * users lacking a surname a derived sn value.
     */
    private void createDirectoryEntry(WTPrincipal wtPrincipal) throws WTException {
        if ( logger.isDebugEnabled() ) {
          logger.debug("START createDirectoryEntry for WTPrincipal '"  + (( wtPrincipal != null )? wtPrincipal.getName(): null ) + "'");
        }
        try {

          // The principal is marked inflated before its fields are read for the entry.
          wtPrincipal.setInflated( true );
          String dn = wtPrincipal.getDn();
          String serviceInstance = wtPrincipal.getRepository();
          // attributeMap maps principal field names to LDAP attribute names for this service and
          // principal class; unmapped fields keep their own names.
          HashMap attributeMap = OrganizationServicesHelper.getAttributeMap( serviceInstance, wtPrincipal.getClass() );
          // The RDN derived from the DN is sent as the first TASK_FIELD, which is why matching
          // pairs are skipped below.
          String rdn = OrganizationServicesHelper.getRdnFromDn( dn );

          Task task = new Task( CREATE_PRINCIPAL_TASK );
          task.setUsername( getSessionUser() );
          task.addParam( TASK_SERVICE_INSTANCE, serviceInstance );
          task.addParam( TASK_OBJECT, dn );
          task.addParam( TASK_FIELD, rdn );

          HashMap fieldValueMap = wtPrincipal.getFieldValueMap();
          HashSet ldapAttributeSet = new HashSet( 8 );
          HashSet ldapAttributeNames = new HashSet( 8 );
          for ( Iterator iterator = fieldValueMap.keySet().iterator(); iterator.hasNext(); ) {
              String fieldAttribute = (String) iterator.next();
              String[] fieldValues = (String[]) fieldValueMap.get( fieldAttribute );

              String ldapAttribute = (String) attributeMap.get( fieldAttribute );
              if ( ldapAttribute == null ) {
                  ldapAttribute = fieldAttribute;
              }
              // if ldap property user.o is set, the organization name comes from the service's org adapter.
              if ( ldapAttribute.equals( DirContext.getMapping( serviceInstance, "user.o" ) ) && wtPrincipal instanceof WTUser ) {
                  String orgName = OrganizationServicesHelper.getOrgAdaptorForService( serviceInstance );

                  if ( orgName != null ) {
                      ((WTUser)wtPrincipal).setOrganizationName( orgName );
                      continue;
                  }
              }

              ldapAttributeNames.add( ldapAttribute.toLowerCase() );

              // A field with a null value array contributes no pairs.
              if ( fieldValues == null ) {
                  continue;
              }
              for ( int i = 0; i < fieldValues.length; i++ ) {
                  if ( fieldValues[i] == null ) {
                      continue;
                  }
                  // Each non-null value becomes "attribute=value", so a multi-valued field adds
                  // one pair per value.
                  String item = ldapAttribute + "=" + fieldValues[i];
                  
                  // A pair equal to the RDN ignoring case is skipped. For example, RDN "uid=usera"
                  // and uid value "UserA" give "uid=UserA", which matches, so it is not sent
                  // twice.
                  if ( item.equalsIgnoreCase( rdn ) ) {
                      // the rdn was already added as the first field
                  } else {
                      // Collecting pairs in a HashSet drops exact duplicates; their order in the
                      // task is whatever the set iterates.
                      ldapAttributeSet.add( item );
                  }
              }
          }

          // add the collected attribute values
          for ( Iterator it = ldapAttributeSet.iterator(); it.hasNext(); ) {
              task.addParam( TASK_FIELD, it.next() );
          }

          // The object class comes from the service's mapping for the principal's class.
          task.addParam( TASK_FIELD, "objectClass=" + getLdapObjectClass(serviceInstance, wtPrincipal.getClass()) );

          if ( wtPrincipal instanceof WTUser ) {
            
              String[] fieldValues = (String[]) fieldValueMap.get( "sn" );
              String ldapAttribute = (String) attributeMap.get( "sn" );

              // Runs only when the "sn" field has a mapping and no first value. The surname is
              // then derived from the full name, and "objectClass=person" is added alongside it.
              if ( ldapAttribute != null && (
                    fieldValues == null ||
                    fieldValues.length < 1 ||
                    fieldValues[0] == null ) ) {
                  // sn isn't set yet, try to set it.
                  String surname = OrganizationServicesServerHelper.getSurNameFromFullName( ((WTUser)wtPrincipal).getFullName() );
                  task.addParam( TASK_FIELD, "objectClass=person" );
                  task.addParam( TASK_FIELD, ldapAttribute + "=" + surname );
              }

          }

          task.invoke();
          if ( logger.isDebugEnabled() ) {
              logger.debug( "END createDirectoryEntry " + wtPrincipal.getClass().getName() + " '" + dn + "' in " + serviceInstance );
          }

        } catch ( IEException ie ) {
            // The first non-IEException cause is wrapped in a WTException, so callers see the LDAP
            // error rather than the task wrapper.
            Throwable e = ie;
            while ( e != null && e instanceof IEException ) {
                e = ((IEException)e).getNestedThrowable();
            }
            throw new WTException( e );

        } catch ( IOException e ) {
            throw new WTException( e );

        } catch (WTPropertyVetoException wvte){
            throw new WTException(wvte);
        } 
    }

    /**
     * Creates a bare entry holding only the RDN taken from dn and the subtree object class. It is
     * used for directory nodes and for rollback of a delete made without a principal.
     */
    private void createPrincipalTask(String serviceInstance, String dn) throws WTException {
      if ( logger.isDebugEnabled() ) {
          logger.debug( "START createPrincipalTask in " + serviceInstance + " for dn '" + dn + "'" );
      }
      try {
        Task task = new Task( CREATE_PRINCIPAL_TASK );
        task.setUsername( getSessionUser() );
        task.addParam( TASK_SERVICE_INSTANCE, serviceInstance );
        task.addParam( TASK_OBJECT, dn );
        task.addParam( TASK_FIELD, OrganizationServicesHelper.getRdnFromDn( dn ) );
        task.addParam( TASK_FIELD, "objectClass=" + DirContext.getMapping( serviceInstance, "subtree.objectClass", DEFAULT_SUBTREE_CLASS ) );
        task.invoke();

        if ( logger.isDebugEnabled() ) {
          logger.debug( "END   createPrincipalTask" );
        }
      } catch ( IEException ie ) {
          Throwable e = ie;
          while ( e != null && e instanceof IEException ) {
              e = ((IEException)e).getNestedThrowable();
          }
          throw new WTException( e );

      } catch ( IOException e ) {
          throw new WTException( e );

      }
    }

    /**
     * Creates a WTPrincipal, DirectoryInfrastructureNode, or Subnode object
     * in the directory service specified by its constructor, directory
     * service, or DN.
     *
     * @param object a DirectoryInfrastructureNode or WTPrincipal object to
     *            be created in a specific directory service.
     * @param wtPrincipal the WTPrincipal that corresponds with the given node.
     * @return a WTPrincipal object that was created.
     * @throws WTException
     */
    public WTPrincipal createPrincipalInLdap(DirectoryInfrastructureNode object, WTPrincipal wtPrincipal)
    throws WTException {
        if ( logger.isDebugEnabled() ) {
            logger.debug( "START createPrincipalInLdap for DirectoryInfrastructureNode " + object + " or for WTPrincipal '" + (( wtPrincipal != null )? wtPrincipal.getName(): null ) + "'" );
        }

        // Declared final so the rollback listener below can capture them.
        final String dn;
        final String serviceInstance;
        final DirectoryInfrastructureNode node = object;

        // When both arguments are given, the principal path wins and the node only matters for
        // cache removal on rollback.
        if ( wtPrincipal != null ) {
            // A principal missing its DN or repository is replaced by a fresh instance from the
            // matching factory, which receives the same name, DN and repository values.
            wtPrincipal = createNewPrincipalInstanceIfNecessary(wtPrincipal);

            dn = wtPrincipal.getDn();
            serviceInstance = wtPrincipal.getRepository();

            // if wtPrincipal is WTOrganization instance and organization identifier not null,
            // validate if organization identifier has distinct uniqueIdentifier and codingSystem
            if (wtPrincipal instanceof WTOrganization && ((WTOrganization)wtPrincipal).getOrganizationIdentifier() != null) {
              validateOrganizationIdentifierUniqueness(wtPrincipal);
            }
            // Uniqueness is checked before the entry is created, so a duplicate identifier throws
            // and nothing is written.
            createDirectoryEntry( wtPrincipal );

        } else if ( object != null ) {
            // For a node, the service is found from its DN and a bare subtree entry is created.
            dn = node.getDistinguishedName();
            serviceInstance = getServiceForDn( dn );
            createPrincipalTask( serviceInstance, dn );

        } else {
            throw new WTException( "Missing required input for createPrincipalInLdap" );
        }

        // Registered only after creation succeeded. On rollback the entry is deleted and the node
        // evicted from the cache, with access enforcement suspended. Failures there are logged,
        // not thrown, so a failed undo can leave the entry in LDAP.
        OrganizationServicesHelper.push(new TransactionListener () {
            public void notifyCommit() {}
            public void notifyRollback () {
                if ( logger.isDebugEnabled() ) {
                    logger.debug( "Handling rollback of principal creation for dn: " + dn );
                }
                boolean ratReset = SessionServerHelper.manager.setAccessEnforced( false );
                try {
                    deletePrincipalFromLdap( serviceInstance, dn );
                    if ( node != null ) {
                        OrganizationServicesHelper.manager.removeNodeFromCache( node );
                    }
                } catch ( Exception e ) {
                    if ( logger.isDebugEnabled() ) {
                        logger.debug( "Unable to delete: " + dn);
                    }
                    logger.error( e );
                } finally {
                    SessionServerHelper.manager.setAccessEnforced( ratReset );
                }
            }

        });

        if ( logger.isDebugEnabled() ) {
            logger.debug( "END   createPrincipalInLdap" );
        }
        // May return a different object than was passed in, when a new instance was created above;
        // callers should use the returned value.
        return wtPrincipal;
    }

    /**
     * Removes the specified principal from the directory service specified
     * by its constructor, directory service, or DN.
     *
     * @param serviceInstance the directory service in which to delete the
     *            object.
     * @param dn the distinguished name of the object to be deleted.
     * @throws WTException
     */
    public void deletePrincipalFromLdap(String serviceInstance, String dn)
    throws WTException {
        if ( logger.isDebugEnabled() ) {
          logger.debug( "START deletePrincipalFromLdap in " + serviceInstance + " for dn '" + dn + "'" );
        }
        try {
            // The DN is passed as myDN; the task runs as the session user.
            Task task = new Task( DELETE_PRINCIPALS_TASK );
            task.setUsername( getSessionUser() );
            task.addParam( TASK_SERVICE_INSTANCE, serviceInstance );
            task.addParam( TASK_MYDN, dn );

            if ( logger.isDebugEnabled() ) {
                logger.debug( "delete '" + dn + "' from " + serviceInstance );
            }
            task.invoke();

            if ( logger.isDebugEnabled() ) {
              logger.debug( "END   deletePrincipalFromLdap" );
            }
        } catch ( IEException ie ) {
            // As in the create methods, the first non-IEException cause is wrapped and thrown.
            Throwable e = ie;
            while ( e != null && e instanceof IEException ) {
                e = ((IEException)e).getNestedThrowable();
            }
            throw new WTException( e );

        } catch ( IOException e ) {
            throw new WTException( e );

        }
    }

    /**
     * Removes the given WTPrincipal from the directory service specified
     * by its constructor, directory service, or DN.
     *
     * @param serviceInstance the directory service in which to delete the
     *            object.
     * @param dn the distinguished name of the object to be deleted.
     * @param wtPrincipal the WTPrincipal object to be deleted.
     * @throws WTException
     */
    public void deletePrincipalFromLdap(final String serviceInstance,
                                        final String dn,
                                        final WTPrincipal wtPrincipal)
    throws WTException {
        if ( logger.isDebugEnabled() ) {
          logger.debug( "START deletePrincipalFromLdap in " + serviceInstance + " for dn '" + dn + "'" + " for WTPrincipal : '" + (( wtPrincipal != null )? wtPrincipal.getName(): null ) + "'");
        }

        // The delete runs first; if it throws, no rollback listener is registered.
        deletePrincipalFromLdap( serviceInstance, dn );

        if ( logger.isDebugEnabled() ) {
          logger.debug( "END deletePrincipalFromLdap in " + serviceInstance + " for dn '" + dn + "'" + " for WTPrincipal : '" + (( wtPrincipal != null )? wtPrincipal.getName(): null ) + "'");
        }
        // On rollback the entry is recreated: from the principal's current field values when one
        // was given, otherwise as a bare subtree entry. Errors are logged and not rethrown.
        OrganizationServicesHelper.push( new TransactionListener() {
            public void notifyCommit() {}

            public void notifyRollback() {
                if ( logger.isDebugEnabled() ) {
                    logger.debug( "Handling rollback of group deletion for dn: " + dn );
                }
                boolean ratReset = SessionServerHelper.manager.setAccessEnforced( false );
                try {
                    if ( wtPrincipal != null ) {
                        createDirectoryEntry( wtPrincipal );
                    } else {
                        createPrincipalTask( serviceInstance, dn );
                    }
                } catch ( Exception e ) {
                    if ( logger.isDebugEnabled() ) {
                        logger.debug( "Unable to roll back group deletion for dn: " + dn );
                    }
                    logger.error( e );
                } finally {
                    SessionServerHelper.manager.setAccessEnforced( ratReset );
                }
            }
        });
    }

    /**
     * Updates the principal in the directory service specified by its
     * constructor, directory service, or DN.
     *
     * @param serviceInstance the directory service in which to
     *            update the attributes of the given object.
     * @param dn the distinguished name of the object whose attributes should
     *            be updated.
     * @param modification the method of modification, whether to add, delete,
     *            or replace the specified attributes.
     * @param attributes the array of attributes, ?field="value pairs?
     * @throws WTException
     */
    public void updatePrincipalFromLdap(String serviceInstance, String dn, String modification, String[] attributes)
    throws WTException {
        // The session user is read once and used both for logging and as the task username.
        String sessionUser = getSessionUser();
        if ( logger.isDebugEnabled() ) {
          logger.debug( "START updatePrincipalFromLdap '" + modification + "' in " + serviceInstance + " for user '" + sessionUser + "'" );
          // Password values are masked in the debug log. Each attribute string is expected to be
          // non-null here and in the loop below.
          if ( attributes != null ) {
              for ( int i=0; i < attributes.length; i++ ) {
                 if(attributes[i].startsWith("userPassword=")){
                     // password values are masked in the log
                     logger.debug( "   attributes["+i+"]: 'userPassword=*****'" );
                 }else {
                     logger.debug( "   attributes["+i+"]: '" + attributes[i] + "'" );
                 }
              }
          }
          // Logs the five innermost frames so the caller that requested the update is visible in
          // debug output.
          StackTraceElement[] stackTraceElements = new Exception().getStackTrace();
          for ( int i=0; i < 5; i++ ) {
              logger.debug( "\tat " + stackTraceElements[i] );
          }
        }
        try {

          // Name of the organization unique identifier attribute, default
          // "ptcUniqueOrganizationIdentifier", used to spot identifier changes.
          String orgUniqueId = DirContext.getMapping( serviceInstance, "org.ptcUniqueOrganizationIdentifier", "ptcUniqueOrganizationIdentifier" );
          Task task = new Task( UPDATE_PRINCIPAL_TASK );
          task.setUsername( sessionUser );
          task.addParam( TASK_SERVICE_INSTANCE, serviceInstance );
          task.addParam( TASK_OBJECT, dn );
          task.addParam( TASK_MODIFICATION, modification );

          if ( attributes != null ) {
              for ( int i=0; i < attributes.length; i++ ) {
                  String attribute = attributes[i];
                  // Any attribute string containing that name anywhere is checked for uniqueness
                  // before being added. A duplicate throws before invoke, so no part of the update
                  // is sent.
                  if(attribute.indexOf(orgUniqueId) != -1){
                        validateOrganizationIdentifierUniqueness(serviceInstance, attribute);
                  }
                  
                  task.addParam( TASK_FIELD, attributes[i] );
              }
          }
          task.invoke();

          if ( logger.isDebugEnabled() ) {
            logger.debug( "END   updatePrincipalFromLdap" );
          }
        } catch ( IEException ie ) {
            // A nested NoSuchAttributeException or NameNotFoundException is ignored and the update
            // counts as done; for example, deleting a value that is not present raises no error.
            // Any other failure, or a missing cause, is rethrown.
            Throwable e = ie.getNestedThrowable();
            if ( e == null ||
                 ( !( e instanceof NoSuchAttributeException ) &&
                   !( e instanceof NameNotFoundException  ) ) ) {
                throw new OrganizationServicesIEException( ie );
            }
        } catch ( IOException e ) {
            throw new WTException( e );
        }
    }

    /**
     * Adds the given members to a group.
     *
     * @param serviceInstance the directory service within which to look for
     *            the group.
     * @param dn the distinguished name of the group
     *            to which the members should be added.
     * @param wtGroup the group which should have members added.
     * @param members a hash set of the members to add to the group.
     * @throws WTException
     */
    public void addMembersToLdap(String serviceInstance, String dn, WTGroup wtGroup, WTHashSet members)
    throws WTException {
        if ( logger.isDebugEnabled() ) {
          logger.debug( "START addMembersToLdap in " + serviceInstance + " for dn '" + dn + "'" + " for WTGroup : '" + (( wtGroup != null )? wtGroup.getName(): null ) + "'" );
        }
        try {
           // Internal groups are skipped entirely, so nothing is written for them.
           if ( !wtGroup.isInternal() ) {
                Iterator iter = members.persistableIterator();
                List list = new ArrayList();

                boolean debug = logger.isDebugEnabled();
                while ( iter.hasNext() ) {
                    WTPrincipal member = (WTPrincipal) iter.next();
                    if ( member == null ) {
                        continue;
                    }
                    // Each member becomes "<group.uniqueMember mapping>=<member DN>", and all are
                    // sent in one add request. For example, with "uniqueMember" and member DN
                    // "uid=a,o=x", the value is "uniqueMember=uid=a,o=x".
                    list.add( DirContext.getMapping( serviceInstance, "group.uniqueMember" ) + '=' + member.getDn() );

                    if ( debug ) {
                        logger.debug( "update group '" + wtGroup.getPrincipalIdentifier() + "' to add member '" + member.getPrincipalIdentifier() + "'" );
                    }
                }
                String[] memberArray = (String[])list.toArray(new String[list.size()]);
                // The add is sent even when every member was null, in which case no fields are
                // passed.
                updatePrincipalFromLdap( serviceInstance, dn, UPDATE_ADD, memberArray );
           }

          if ( logger.isDebugEnabled() ) {
            logger.debug( "END   addMembersToLdap" );
          }
        } catch ( WTException wte ) {
            throw wte;

        } catch ( Exception e ) {
            if ( !( e instanceof AttributeInUseException ) ) {
                throw new WTException( e );
            }
        }
    }

    /**
     * Removes the given members from a group.
     *
     * @param serviceInstance the directory service within which to look for
     *            the group.
     * @param dn the distinguished name of the group
     *            from which the members should be removed.
     * @param wtGroup the group which should have members removed.
     * @param members a hash set of the members to remove from the group.
     * @throws WTException
     */
    public void removeMembersFromLdap(String serviceInstance, String dn, WTGroup wtGroup, WTHashSet members)
    throws WTException {
        if ( logger.isDebugEnabled() ) {
          logger.debug( "START removeMembersFromLdap in " + serviceInstance + " for dn '" + dn + "'" + " for WTGroup : '" + (( wtGroup != null )? wtGroup.getName(): null ) + "'" );
        }
        try {

          // Unlike addMembersToLdap there is no internal-group check here, and the
          // "group.uniqueMember" mapping is used for every group.
          Iterator iter = members.persistableIterator();
          List list = new ArrayList();
          boolean debug = logger.isDebugEnabled();
          while ( iter.hasNext() ) {
              WTPrincipal member = (WTPrincipal) iter.next();
              if ( member == null ) {
                  continue;
              }
              list.add( DirContext.getMapping( serviceInstance, "group.uniqueMember" ) + '=' + member.getDn() );

              String memberDN = null;

              // Internal group members are logged by object identifier rather than DN.
              if ( member instanceof WTGroup && ((WTGroup)member).isInternal() ) {
                  memberDN = PersistenceHelper.getObjectIdentifier( member ).toString();
              } else {
                  memberDN = member.getDn();
              }

              if ( debug ) {
                 logger.debug( "update group '" + dn + "' to remove member '" + memberDN + "'" );
              }

           }

          String[] memberArray = (String[])list.toArray(new String[list.size()]);

          // All member values are removed in one delete request.
          updatePrincipalFromLdap( serviceInstance, dn, UPDATE_DELETE, memberArray );

          if ( logger.isDebugEnabled() ) {
              logger.debug( "END   removeMembersFromLdap" );
          }
        } catch ( Exception e ) {
            // A NoSuchAttributeException or NameNotFoundException caught here is ignored; anything
            // else is wrapped in a WTException.
            if ( e == null ||
                   !( ( e instanceof NoSuchAttributeException ) ||
                   ( e instanceof NameNotFoundException ) ) ) {
                throw new WTException( e );
            }
        }
    }

    /**
     * Sends the old and new DNs to the rename task as objectDN and newDN, running as the session
     * user.
     */
    private void renamePrincipalTask(String serviceInstance, String oldDN, String newDN)
    throws WTException {
        if ( logger.isDebugEnabled() ) {
            logger.debug( "START renamePrincipalTask in " + serviceInstance + " for old dn '" + oldDN + "' to new dn : '" + newDN + "'" );
        }
        try {
            Task task = new Task( RENAME_PRINCIPAL_TASK );
            task.setUsername( getSessionUser() );
            task.addParam( TASK_SERVICE_INSTANCE, serviceInstance );
            task.addParam( TASK_OBJECTDN, oldDN );
            task.addParam( TASK_NEWDN, newDN );

            if ( logger.isDebugEnabled() ) {
                logger.debug( "rename '" + oldDN + "' to '" + newDN + "'" );
            }

            task.invoke();

            if ( logger.isDebugEnabled() ) {
                logger.debug( "END   renamePrincipalTask" );
            }
        } catch ( WTException wte ) {
            throw wte;

        } catch ( Exception e ) {
            throw new WTException( e );
        }
    }

    /**
     * Updates the distinguished name of the specified WTPrincipal in the
     * directory service specified by its constructor, directory service,
     * or DN.
     *
     * @param serviceInstance the directory service in which the new DN should
     *            be updated.
     * @param oldDN the old distinguished name of the object who should have its
     *            DN updated.
     * @param newDN the new (modified) distinguished name of the object
     *            whose DN should be updated.
     * @throws WTException
     */
    public void renamePrincipalFromLdap(final String serviceInstance,
                                        final String oldDN,
                                        final String newDN)
    throws WTException {
        if ( logger.isDebugEnabled() ) {
            logger.debug( "START renamePrincipalFromLdap in " + serviceInstance + " for old dn '" + oldDN + "' to new dn : '" + newDN + "'" );
        }
        renamePrincipalTask( serviceInstance, oldDN, newDN );

        if ( logger.isDebugEnabled() ) {
            logger.debug( "END   renamePrincipalFromLdap" );
        }

        // On rollback the rename is reversed by renaming newDN back to oldDN; failures are logged,
        // not thrown.
        OrganizationServicesHelper.push ( new TransactionListener() {
            public void notifyCommit() {}

            public void notifyRollback() {
                if ( logger.isDebugEnabled() ) {
                    logger.debug( "Handling rollback of principal rename for dn: " + oldDN );
                }
                try {
                    renamePrincipalTask( serviceInstance, newDN, oldDN );
                } catch ( Exception e ) {
                    if ( logger.isDebugEnabled() ) {
                        logger.debug( "Unable to rollback principal rename for dn: " + oldDN );
                    }
                    logger.error( e );
                }
            }

        });
    }

    /**
     * Uses an IE task to notify the administrator that the specified
     * WTPrincipal object has been disabled.
     *
     * @param wtPrincipal the WTPrincipal which has been disabled.
     */
    public void notifyPrincipalDisabledTask(WTPrincipal wtPrincipal) {
        if ( logger.isDebugEnabled() ) {
            logger.debug( "START notifyPrincipalDisabledTask for WTPrincipal '" + (( wtPrincipal != null )? wtPrincipal.getName(): null ) + "'" );
        }
        try {

          // The task runs as the administrator rather than the session user, with the principal's
          // name and class name as parameters.
          String name = wtPrincipal.getName();
          Task task = new Task( NOTIFY_PRINCIPAL_DISABLED_TASK );
          task.setUsername( AdministrativeDomainHelper.ADMINISTRATOR_NAME );
          task.addParam( TASK_NAME, name );
          task.addParam( TASK_PRINCIPAL_TYPE, wtPrincipal.getClass().getName() );
          if ( VM_NAME != null ) {
              task.addParam( TASK_SERVICE_INSTANCE, VM_NAME );
          }

          // only want to notify once per server life
          if ( recentDisabledNotifications.add( name ) ) {
              task.invoke();
              if ( logger.isDebugEnabled() ) {
                  logger.debug( "END   notifyPrincipalDisabledTask, notified " + AdministrativeDomainHelper.ADMINISTRATOR_NAME + " that " + name + " needs disabled" );
              }
          }
        } catch ( Exception e ) {
            logger.debug( "", e );
        }
    }

    /**
     * Uses an IE task to notify the administrator that the specified
     * WTPrincipal object needs to be repaired.
     *
     * @param wtPrincipal the WTPrincipal which needs to be repaired.
     * @param objectId a description of the repair that is needed.
     */
    public void notifyPrincipalRepairTask(WTPrincipal wtPrincipal, String objectId) {
        if ( logger.isDebugEnabled() ) {
            logger.debug( "START notifyPrincipalRepairTask for WTPrincipal '" + (( wtPrincipal != null )? wtPrincipal.getName(): null ) + "'" );
        }
        try {

          String name = wtPrincipal.getName();
          Task task = new Task( NOTIFY_PRINCIPAL_REPAIR_TASK );
          task.setUsername( AdministrativeDomainHelper.ADMINISTRATOR_NAME );
          task.addParam( TASK_NAME, name );
          task.addParam( TASK_DESCRIPTION, objectId );
          task.addParam( TASK_PRINCIPAL_TYPE, wtPrincipal.getClass().getName() );

          // The object identifier is added only for a name not yet notified and only when the
          // principal is persistent.
          if ( !recentRepairNotifications.contains( name ) ) {
              if ( PersistenceHelper.isPersistent( wtPrincipal ) ) {
                  task.addParam( TASK_OID, PersistenceHelper.getObjectIdentifier( wtPrincipal ).toString() );
              }
          }

          if ( VM_NAME != null ) {
              task.addParam( TASK_SERVICE_INSTANCE, VM_NAME );
          }

          // Same once-per-name gating as the disabled notification, using its own set, so one
          // principal can receive both kinds of notice.
          if ( recentRepairNotifications.add( name ) ) {
              task.invoke();
              if ( logger.isDebugEnabled() ) {
                  logger.debug( "END   notifyPrincipalRepairTask, notified " + AdministrativeDomainHelper.ADMINISTRATOR_NAME + " that " + name + " needs repair" );
              }
          }
        } catch ( Exception e ) {
            logger.debug( "", e );
        }
    }

    /**
     * True when at least one organization entry directly under searchBase (onelevel scope) matches
     * searchFilter. For example, with organization class O and filter "id=CS$100", the search
     * filter is (&(objectClass=O)(id=CS$100)).
     */
    protected boolean duplicateOrganizationIdentifier(String serviceInstance, String searchBase, String searchFilter)
        throws WTException{

        StringBuffer sb = new StringBuffer( 128 );

        try {
            String objectClass = getLdapObjectClass(serviceInstance, WTOrganization.class);
            sb.append("(&(objectClass=").append(objectClass).append(')');
            sb.append('(').append(searchFilter).append(')').append(')');

            if(logger.isDebugEnabled()){
               logger.debug("==>validateDuplicateOrganizationIdentifier: search filter: " + sb.toString()); 
            }

            String scope = "onelevel";
            String attribute = "objectClass";

            Task task = queryPrincipalsTask(getSessionUser(),
                                            serviceInstance,
                                            searchBase,
                                            scope,
                                            sb.toString(),
                                            attribute,
                                            GROUP_OUT_PRINCIPALS,
                                            null,
                                            null );

            Group group = task.getGroup( GROUP_OUT_PRINCIPALS );
            if ( group != null && group.getElementCount() > 0 ) {
                return true;
            }

            return false;

        } catch ( IEException ie ) {
            throw new OrganizationServicesIEException( ie );

        } catch ( IOException e ) {
            throw new WTException( e );

        }
    }

    /**
     * A new instance is built only when the DN or repository is null; a principal of none of the
     * three kinds is returned unchanged.
     */
    private WTPrincipal createNewPrincipalInstanceIfNecessary(WTPrincipal wtPrincipal) throws WTException {
        String dn = wtPrincipal.getDn();
        String serviceInstance = wtPrincipal.getRepository();
        if ( dn == null || serviceInstance == null ) {
            if ( wtPrincipal instanceof WTUser ) {
                return WTUser.newWTUser( wtPrincipal.getName(), dn, serviceInstance );
            } else if ( wtPrincipal instanceof WTOrganization ) {
                return WTOrganization.newWTOrganization( wtPrincipal.getName(), dn, serviceInstance );
            } else if ( wtPrincipal instanceof WTGroup ) {
                return WTGroup.newWTGroup( wtPrincipal.getName(), dn, serviceInstance );
            }
        }
        return wtPrincipal;
    }

    private void validateOrganizationIdentifierUniqueness(WTPrincipal wtPrincipal)
        throws WTException {
        {

            // The identifier is coding system and unique identifier joined by "$"; for example,
            // coding system "CS" and identifier "100" give "CS$100".
            String orgName = ((WTOrganization)wtPrincipal).getUniqueIdentifier();
            String codingSystem = ((WTOrganization)wtPrincipal).getCodingSystem();

            String uniqueIdentifier = codingSystem + "$" + orgName;
            String serviceInstance = wtPrincipal.getRepository();

            String searchBase = DirContext.getJNDIAdapterSearchBase( serviceInstance );
            String orgUniqueId = DirContext.getMapping( serviceInstance, "org.ptcUniqueOrganizationIdentifier", "ptcUniqueOrganizationIdentifier" );

            // A match under the service's search base throws OrganizationServicesException with
            // key "55", naming the identifier and coding system.
            if(duplicateOrganizationIdentifier(serviceInstance, searchBase, orgUniqueId + "=" + uniqueIdentifier)){
                throw new OrganizationServicesException(null, RESOURCE, "55",
                                                            new Object[] {orgName,codingSystem});
            }
        }
    }

    protected void validateOrganizationIdentifierUniqueness(String serviceInstance,String uniqueIdentifier )
        throws WTException{
        // Expects a string of the form "attribute=coding$name"; a value missing "=" or "$" is not
        // checked at all.
        if(uniqueIdentifier != null &&
                        uniqueIdentifier.indexOf("=") >= 0 && uniqueIdentifier.indexOf("$") >= 0){
            try{
                // Uses the first "=" and first "$". For example, "id=CS$100" gives coding system
                // "CS" and name "100"; the whole string is the search filter.
                String codingSys = uniqueIdentifier.substring(uniqueIdentifier.indexOf("=") + 1,
                                                                uniqueIdentifier.indexOf("$"));
                String orgName = uniqueIdentifier.substring(uniqueIdentifier.indexOf("$") + 1,
                                uniqueIdentifier.length());
                String searchBase = getJNDIAdapterSearchBase( serviceInstance );
                if(duplicateOrganizationIdentifier(serviceInstance, searchBase, uniqueIdentifier)){
                    throw new OrganizationServicesException(null, RESOURCE, "55",
                                                            new Object[] {orgName,codingSys});
                }
            }catch ( IEException ie ) {
                 throw new OrganizationServicesIEException( ie );
            } catch ( IOException e ) {
                throw new WTException( e );
            }
        }
    }

    /**
     * Kept as a protected method so the search base lookup used by the string-based uniqueness
     * check can be overridden.
     */
    protected String getJNDIAdapterSearchBase(String serviceInstance) throws IEException, IOException{
        return DirContext.getJNDIAdapterSearchBase( serviceInstance );
    }

    /**
     * Every task in this class that runs as the session user obtains it here.
     */
    protected String getSessionUser() throws WTException{
        return OrganizationServicesHelper.getSessionUser();
    }
}
