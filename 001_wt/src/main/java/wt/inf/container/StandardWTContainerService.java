/*
 * Serves container queries over the persistence layer. It finds the one site container by querying
 * ExchangeContainer and finds organization containers by matching organization object ids. It
 * resolves "/class=name" paths and walks parent references for administrator checks, namespaces
 * and scoped lookups. It creates containers, passing team-managed ones through a registered
 * creator and then activating them. At startup it registers a pre-store listener that copies an
 * iteration's container reference onto its uncontained master, then logs the site container. Most
 * lookups read every stored container of a class through findAll and filter in memory, and
 * settings come from the server properties through setting.
 */
package wt.inf.container;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Vector;

import org.apache.log4j.Logger;

import wt.fc.IdentificationObject;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectVector;
import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.inf.team.AbstractContainerTeamManagedCreator;
import wt.inf.team.ContainerTeamHelper;
import wt.inf.team.ContainerTeamManaged;
import wt.log4j.LogR;
import wt.method.MethodContext;
import wt.org.DirectoryContextProvider;
import wt.org.OrganizationServicesHelper;
import wt.org.WTGroup;
import wt.org.WTOrganization;
import wt.org.WTPrincipal;
import wt.org.WTUser;
import wt.project.Role;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.services.ManagerException;
import wt.services.ac.DefaultServices;
import wt.services.applicationcontext.ServiceNotFoundException;
import wt.services.StandardManager;
import wt.util.WTException;
import wt.util.WTProperties;

/**
 * The container service over the persistence layer: the site container (the one stored
 * ExchangeContainer), the organization containers, paths of containers ("/class=name/..."),
 * administrators of containers and lookups up the container hierarchy.
 */
public class StandardWTContainerService extends StandardManager implements WTContainerService, Serializable {

    static final long serialVersionUID = 1L;

    private static final String CLASSNAME = StandardWTContainerService.class.getName();
    private static final Logger logger = LogR.getLogger(CLASSNAME);

    /** The path of the classic container (the one for objects made outside any other), when there is one. */
    private static final String CLASSIC_PATH_PROPERTY = "wt.inf.container.classicContainerPath";
    /** Prefix of the settings that name the administrators role of a container class ("...<simple class name>"). */
    private static final String ADMIN_ROLE_PROPERTY = "wt.inf.container.adminRole.";

    /**
     * Made on the first getContextProvider call and returned for every container after that; being
     * transient, it is null again after deserialization and is then rebuilt on the next call.
     */
    private transient DirectoryContextProvider contextProvider;

    @Override
    public String getConceptualClassname() {
        return CLASSNAME;
    }

    /**
     * The constructor alone does not call initialize, so this factory returns a service that is
     * already initialized.
     */
    public static StandardWTContainerService newStandardWTContainerService() throws WTException {
        StandardWTContainerService instance = new StandardWTContainerService();
        instance.initialize();
        return instance;
    }

    @Override
    protected synchronized void performStartupProcess() throws ManagerException {
        // A new iteration that lives in a container puts its master (when that is contained and
        // has no container yet) in the same container, before the masters are stored.
        getManagerService().addEventListener(new wt.services.ServiceEventListenerAdapter(getConceptualClassname()) {
            // Receives the batch about to be stored and visits only its Iterated persistables. A
            // master is moved only when both it and its iteration are WTContained, the master has
            // no container and the iteration has one, so a master already placed keeps its
            // container.
            public void notifyVetoableMultiObjectEvent(Object event) throws WTException {
                wt.fc.collections.WTCollection objects = (wt.fc.collections.WTCollection) ((wt.fc.PersistenceManagerEvent) event).getEventTarget();
                for (java.util.Iterator it = objects.persistableIterator(wt.vc.Iterated.class, true); it.hasNext();) {
                    Object iteration = it.next();
                    Object master = ((wt.vc.Iterated) iteration).getMaster();
                    if (iteration instanceof WTContained && master instanceof WTContained
                            && ((WTContained) master).getContainerReference() == null
                            && ((WTContained) iteration).getContainerReference() != null) {
                        try {
                            ((WTContained) master).setContainerReference(((WTContained) iteration).getContainerReference());
                        } catch (wt.util.WTPropertyVetoException e) {
                            // The veto is rethrown as a WTException, so it propagates out of the
                            // listener into the store that raised the event.
                            throw new WTException(e);
                        }
                    }
                }
            }
        }, wt.fc.PersistenceManagerEvent.generateEventKey("PRE_STORE"));
        // Access control is bypassed so that the site container can be read whatever the caller's
        // rights; the try-with-resources ends the bypass when the block exits.
        try (MethodContext.AccessControlByPass suppressor = new MethodContext.AccessControlByPass()) {
            WTContainerRef exchange = getExchangeRef();
            // A missing site is only logged, because during installation no ExchangeContainer is
            // stored yet and startup must still finish.
            if (exchange == null)
                logger.error("No site container is stored (ok if installation)");
            else
                logger.info("Site container: " + exchange.getName());
        } catch (WTException e) {
            // Read failures are logged rather than thrown, so the manager still starts.
            logger.error("Cannot read the site container (ok if installation)", e);
        }
    }

    // ------------------------------------------------------------------ the site

    public ExchangeContainer getExchangeContainer() throws WTException {
        WTContainerRef ref = getExchangeRef();
        // Unlike getExchangeRef, which returns null, this raises ClassicContainerNotFoundException
        // when no site container is stored.
        if (ref == null)
            throw new ClassicContainerNotFoundException("The site container has not been made");
        return (ExchangeContainer) ref.getContainer();
    }

    /**
     * The nearest container, from the given one up through its parents, that is a namespace
     * (WTContainerNamespace) resolves to its namespace; without one, the site container.
     */
    public WTContainer getNamespace(Class objectClass, WTContainer container) throws WTException {
        // Walks up from the given container. The walk stops at a null parent or at a container
        // that is its own parent, which keeps the site from looping forever. For example, a
        // product inside an organization whose namespace reference points at X returns X. When no
        // container on the way has a namespace reference, the site container is returned.
        for (WTContainer c = container; c != null; c = c.getContainer()) {
            if (c instanceof WTContainerNamespace && ((WTContainerNamespace) c).getNamespaceReference() != null)
                return ((WTContainerNamespace) c).getNamespaceReference().getReferencedContainer();
            if (c.getContainer() == c)
                break;
        }
        return getExchangeContainer();
    }

    /**
     * Stores the new container. A team-managed one is made by the creator registered for its class
     * (AbstractContainerTeamManagedCreator in service.properties; else the plain one), which gives
     * it its team information and cabinets, and is then activated (its team made).
     */
    public WTContainer create(WTContainer container) throws WTException {
        // Containers that are not team-managed skip the creator and activation and are simply
        // stored.
        if (!(container instanceof ContainerTeamManaged))
            return (WTContainer) PersistenceHelper.manager.store(container);
        AbstractContainerTeamManagedCreator creator;
        try {
            // The creator is looked up for the container's class. When none is registered, an
            // anonymous subclass with the default steps of AbstractContainerTeamManagedCreator is
            // used.
            creator = (AbstractContainerTeamManagedCreator) DefaultServices.getService(container, AbstractContainerTeamManagedCreator.class, null);
        } catch (ServiceNotFoundException e) {
            creator = new AbstractContainerTeamManagedCreator() {};
        }
        // The creator may return a different instance from the one passed in; only that returned
        // container is activated and returned.
        container = creator.create(new WTContainerCreateRequest(container));
        return (WTContainer) ContainerTeamHelper.service.activate((ContainerTeamManaged) container);
    }

    /** The reference to the stored site container; null before one is made. */
    public WTContainerRef getExchangeRef() throws WTException {
        // Reads every stored ExchangeContainer and takes the first; returns null when there is
        // none.
        QueryResult result = PersistenceHelper.manager.find(new QuerySpec(ExchangeContainer.class));
        return result.hasMoreElements() ? WTContainerRef.newWTContainerRef((WTContainer) result.nextElement()) : null;
    }

    // ------------------------------------------------------------------ organizations

    public OrgContainer getOrgContainer(WTOrganization organization) throws WTException {
        // A null or unsaved organization has no object identifier to match, so it yields no
        // container.
        if (organization == null || !PersistenceHelper.isPersistent(organization))
            return null;
        // Containers are few: they are read and matched here, which also serves container types
        // (interfaces) whose attributes the query layer cannot name.
        ObjectIdentifier id = PersistenceHelper.getObjectIdentifier(organization);
        // Returns the first organization container whose organization reference has the same
        // object id, or null when none matches.
        QueryResult result = findAll(OrgContainer.class);
        while (result.hasMoreElements()) {
            OrgContainer container = (OrgContainer) result.nextElement();
            if (container.getOrganizationReference() != null && id.equals(container.getOrganizationReference().getObjectId()))
                return container;
        }
        return null;
    }

    /** The nearest organization container up the object's containers, else that of its organization. */
    public OrgContainer getOrgContainer(WTContained object) throws WTException {
        // An organization container is its own organization container.
        if (object instanceof OrgContainer)
            return (OrgContainer) object;
        WTContainerRef last = null;
        // Starts at the object's container, not the object itself. The walk ends at a null
        // reference or when a parent equals the reference just visited, as the site's does.
        for (WTContainerRef ref = object.getContainerReference(); ref != null && !ref.equals(last); ref = ref.getParentRef()) {
            WTContainer container = ref.getContainer();
            if (container instanceof OrgContainer)
                return (OrgContainer) container;
            // The first container on the way that has an organization decides. For example, an
            // object in product P owned by organization Acme yields Acme's container without
            // walking further up.
            if (container != null && container.getOrganization() != null)
                return getOrgContainer(container.getOrganization());
            last = ref;
        }
        return null;
    }

    /**
     * A null user has no organization container, so the result is null.
     */
    public OrgContainer getOrgContainer(WTUser user) throws WTException {
        return (user == null) ? null : getOrgContainer(user.getOrganization());
    }

    public WTContainerRef getOrgContainerRef(WTContained object) throws WTException {
        return toRef(getOrgContainer(object));
    }

    public WTContainerRef getOrgContainerRef(WTOrganization organization) throws WTException {
        return toRef(getOrgContainer(organization));
    }

    private static WTContainerRef toRef(WTContainer container) throws WTException {
        return (container == null) ? null : WTContainerRef.newWTContainerRef(container);
    }

    // ------------------------------------------------------------------ administrators

    /** Whether the principal administers the container or one of the containers above it. */
    public boolean isAdministrator(WTContainerRef container, WTPrincipal principal) throws WTException {
        return isAdministrator(container, principal, true);
    }

    /**
     * With inherited false only the given container is checked; otherwise its parents are checked
     * up to the site.
     */
    public boolean isAdministrator(WTContainerRef container, WTPrincipal principal, boolean inherited) throws WTException {
        if (principal == null)
            return false;
        WTContainerRef last = null;
        for (WTContainerRef ref = container; ref != null && !ref.equals(last); ref = ref.getParentRef()) {
            WTContainer c = ref.getContainer();
            // A reference whose container cannot be read has no administrators group, so that
            // level never matches.
            WTGroup administrators = (c == null) ? null : WTContainerServerHelper.getAdministratorsReadOnly(c);
            // The principal matches when it is the administrators group itself or a member of it.
            if (administrators != null && (administrators.equals(principal) || administrators.isMember(principal)))
                return true;
            if (!inherited)
                break;
            last = ref;
        }
        return false;
    }

    /**
     * True only for the administrators group of the organization container the group is stored in;
     * a group stored anywhere else is never an organization administrator.
     */
    public boolean isOrgAdministrator(WTGroup group) throws WTException {
        WTContainer container = (group == null) ? null : group.getContainer();
        if (!(container instanceof OrgContainer))
            return false;
        WTGroup administrators = WTContainerServerHelper.getAdministratorsReadOnly(container);
        return group.equals(administrators);
    }

    public Role getAdminRole(Class containerClass) throws WTException {
        // Walks the superclass chain, not interfaces. For a class with simple name Foo, the
        // setting wt.inf.container.adminRole.Foo is read first, then the one for its superclass,
        // up to Object; the first setting found gives the role.
        for (Class c = containerClass; c != null; c = c.getSuperclass()) {
            String name = setting(ADMIN_ROLE_PROPERTY + c.getSimpleName());
            if (name != null)
                return Role.toRole(name);
        }
        throw new WTException("No administrators role is set for " + containerClass.getName() + " (" + ADMIN_ROLE_PROPERTY
                + containerClass.getSimpleName() + " in wt.properties)");
    }

    // ------------------------------------------------------------------ finding containers

    /** Follows the path "/class=name/class=name..." down from the top; null when a step finds nothing. */
    public WTContainerRef getByPath(String path) throws WTException {
        // A null path has no container.
        if (path == null)
            return null;
        WTContainerRef ref = null;
        // Splitting "/A=x/B=y" gives "", "A=x" and "B=y". Empty steps are skipped, so leading or
        // doubled slashes are ignored.
        for (String step : path.split("/")) {
            if (step.length() == 0)
                continue;
            int eq = step.indexOf('=');
            if (eq < 0)
                throw new ContainerPathException("Not a container path: " + path);
            Class containerClass;
            try {
                // The part before '=' must be a fully qualified class name that Class.forName can
                // load.
                containerClass = Class.forName(step.substring(0, eq));
            } catch (ClassNotFoundException e) {
                throw new ContainerPathException("Not a container class in the path " + path + ": " + e.getMessage());
            }
            // The first step may start below the site; every later one lies in the container before it.
            String name = step.substring(eq + 1);
            WTContainer found = null;
            QueryResult result = findAll(containerClass);
            // In the first step, any container of the class with the name matches, whatever its
            // parent. In "/A=x/B=y", for example, the second step then needs a B named y whose
            // parent id equals x's id. When several containers match, the first one read wins.
            while (found == null && result.hasMoreElements()) {
                WTContainer container = (WTContainer) result.nextElement();
                WTContainerRef parent = container.getContainerReference();
                if (name.equals(container.getName()) && (ref == null || (parent != null && ref.getObjectId().equals(parent.getObjectId()))))
                    found = container;
            }
            // One step that matches nothing makes the whole path resolve to null.
            if (found == null)
                return null;
            ref = WTContainerRef.newWTContainerRef(found);
        }
        return ref;
    }

    public QueryResult getContainers(ContainerSpec spec) throws WTException {
        Vector containers = new Vector();
        List<Class> classes = spec.getContainerClasses();
        // An empty class list means every WTContainer. Results of several classes are merged, and
        // equal containers are kept only once.
        for (Class containerClass : classes.isEmpty() ? List.<Class>of(WTContainer.class) : classes) {
            QueryResult result = findAll(containerClass);
            while (result.hasMoreElements()) {
                Object container = result.nextElement();
                if (!containers.contains(container))
                    containers.add(container);
            }
        }
        // The spec's search containers are appended after the class results, skipping unreadable
        // containers and ones already present.
        for (WTContainerRef ref : spec.getSearchContainers()) {
            WTContainer container = ref.getContainer();
            if (container != null && !containers.contains(container))
                containers.add(container);
        }
        return new QueryResult(new ObjectVector(containers));
    }

    /** The container at the path set in wt.inf.container.classicContainerPath; there is none when it is unset or not found. */
    public WTContainerRef getClassicRef() throws WTException {
        // An unset setting and a path that resolves to nothing both end in
        // ClassicContainerNotFoundException.
        String path = setting(CLASSIC_PATH_PROPERTY);
        WTContainerRef ref = (path == null) ? null : getByPath(path);
        if (ref == null)
            throw new ClassicContainerNotFoundException("The classic container has not been made (" + CLASSIC_PATH_PROPERTY + ")");
        return ref;
    }

    /**
     * Runs the query in the container and then in each container above it, up to the end point:
     * the first container with matches gives the result, or, unless first match only, all are
     * gathered, dropping a match overridden by an equal one of a nearer container.
     */
    public QueryResult lookup(LookupSpec spec) throws WTException {
        Vector matches = new Vector();
        WTContainerRef last = null;
        for (WTContainerRef ref = spec.getContainer(); ref != null && !ref.equals(last); ref = ref.getParentRef()) {
            // The query is cloned at each level, so the container condition added below never
            // builds up across levels or reaches the caller's spec.
            QuerySpec query = (QuerySpec) spec.getQuerySpec().clone();
            // appendAnd is needed only when the query already has conditions; otherwise the
            // container condition stands alone.
            if (query.getConditionCount() > 0)
                query.appendAnd();
            // Index 0 applies the container condition to the first class selected by the query.
            query.appendWhere(WTContainerHelper.getWhereContainerIs(ref), new int[] { 0 });
            QueryResult result = PersistenceHelper.manager.find(query);
            List found = new ArrayList();
            while (result.hasMoreElements())
                found.add(result.nextElement());
            // With first match only, the nearest container that has any match gives the whole
            // result, and containers above it are not queried.
            if (spec.isFirstMatchOnly() && !found.isEmpty())
                return new QueryResult(new ObjectVector(new Vector(found)));
            // With override filtering, a match is dropped when the comparator finds it equal to
            // one already gathered. These may come from nearer containers or from earlier matches
            // of this same container.
            for (Object match : found)
                if (!spec.isFilterOverrides() || !overridden(match, matches, spec.getOverrideComparator()))
                    matches.add(match);
            // The end point is checked after its own matches are gathered, so the end point is
            // included in the search.
            if (spec.getEndPoint() != null && spec.getEndPoint().equals(ref))
                break;
            last = ref;
        }
        return new QueryResult(new ObjectVector(matches));
    }

    private static boolean overridden(Object match, List nearer, Comparator comparator) {
        // Without a comparator, no match counts as overridden.
        if (comparator == null)
            return false;
        for (Object other : nearer)
            if (comparator.compare(match, other) == 0)
                return true;
        return false;
    }

    // ------------------------------------------------------------------ directory contexts and identity

    /** The principals of all containers are kept in the one store of the organization service. */
    public DirectoryContextProvider getContextProvider(WTContainer container) throws WTException {
        // Passing null for both arrays leaves the provider's settings to the organization service;
        // the same provider is then returned for every container.
        if (contextProvider == null)
            contextProvider = OrganizationServicesHelper.manager.newDirectoryContextProvider((String[]) null, (String[]) null);
        return contextProvider;
    }

    public DirectoryContextProvider getContextProvider(WTContainerRef containerRef) throws WTException {
        return getContextProvider((containerRef == null) ? null : containerRef.getContainer());
    }

    public DirectoryContextProvider[] getPublicContextProviders(PrincipalSpec spec) throws WTException {
        // The result always holds exactly one provider, the one for the spec's container.
        return new DirectoryContextProvider[] { getContextProvider(spec.getContainer()) };
    }

    public String getInternetDomain(WTContainer container) throws WTException {
        WTOrganization organization = container.getOrganization();
        // A container without an organization has no internet domain, so null is returned.
        return (organization == null) ? null : organization.getInternetDomain();
    }

    public IdentificationObject getIdentificationObject(WTContainer container) throws WTException {
        return WTContainerIdentity.newWTContainerIdentity(container);
    }

    public String getInternalGroupType(WTGroup group) throws WTException {
        // An internal group's type is its name; every other group, and null, gives null.
        return (group != null && group.isInternal()) ? group.getName() : null;
    }

    /**
     * TRUE maps to the groups that are members of the container's "Profile Groups" groups and
     * FALSE to those of the disabled ones. The values are Enumerations, which can be read only
     * once, so each caller needs a fresh map.
     */
    public java.util.Map getProfileGroups(WTContainer container) throws WTException {
        java.util.Map<Boolean, java.util.Enumeration> profiles = new java.util.HashMap<Boolean, java.util.Enumeration>();
        WTContainerRef ref = WTContainerRef.newWTContainerRef(container);
        profiles.put(Boolean.TRUE, members(groupsIn(ref, WTContainerHelper.PROFILE_GROUPS, false)));
        profiles.put(Boolean.FALSE, members(groupsIn(ref, WTContainerHelper.DISABLED_PROFILE_GROUPS, false)));
        return profiles;
    }

    public boolean isProfileGroup(WTGroup group) throws WTException {
        WTContainer container = (group == null) ? null : group.getContainer();
        if (container == null)
            return false;
        // Fetches a new map and checks both the enabled and the disabled profiles, so either kind
        // counts as a profile group.
        for (Object profiles : getProfileGroups(container).values())
            for (java.util.Enumeration e = (java.util.Enumeration) profiles; e.hasMoreElements();)
                if (group.equals(e.nextElement()))
                    return true;
        return false;
    }

    public WTPrincipal[] getInternalGroups(PrincipalSpec spec, DirectoryContextProvider provider) throws WTException {
        String set = spec.getInternalGroupSet();
        // An unset set or "ALL" selects every internal group of the container; any other value
        // selects only internal groups with that name.
        List<WTGroup> groups = groupsIn(spec.getContainer(), (set == null || "ALL".equals(set)) ? null : set, true);
        String[] names = spec.getInternalGroups();
        List<WTPrincipal> result = new ArrayList<WTPrincipal>();
        // Without a name list, every group passes the name check. A group passes the repository
        // check when there is no provider or the group has no repository. It also passes when its
        // repository is the provider's primary service or one of its supporting services.
        for (WTGroup group : groups)
            if ((names == null || java.util.Arrays.asList(names).contains(group.getName()))
                    && (provider == null || group.getRepository() == null || group.getRepository().equals(provider.getPrimaryService())
                        || java.util.Arrays.asList(provider.getSupportingServices()).contains(group.getRepository())))
                result.add(group);
        return result.toArray(new WTPrincipal[result.size()]);
    }

    /** The groups stored in the container (internal ones only, when asked), of the name when one is given. */
    private static List<WTGroup> groupsIn(WTContainerRef container, String name, boolean internalOnly) throws WTException {
        QuerySpec spec = new QuerySpec(WTGroup.class);
        // Every query selects groups by the id of the container they are stored in; the name and
        // internal flag below narrow it further.
        spec.appendWhere(new SearchCondition(WTGroup.class, WTContained.CONTAINER_ID, SearchCondition.EQUAL,
                container.getObjectId().getId()), new int[] { 0 });
        if (name != null) {
            spec.appendAnd();
            spec.appendWhere(new SearchCondition(WTGroup.class, WTGroup.NAME, SearchCondition.EQUAL, name), new int[] { 0 });
        }
        if (internalOnly) {
            spec.appendAnd();
            // Only groups whose internal flag is true are kept.
            spec.appendWhere(new SearchCondition(WTGroup.class, WTGroup.INTERNAL, SearchCondition.IS_TRUE), new int[] { 0 });
        }
        List<WTGroup> groups = new ArrayList<WTGroup>();
        for (QueryResult qr = PersistenceHelper.manager.find(spec); qr.hasMoreElements();)
            groups.add((WTGroup) qr.nextElement());
        return groups;
    }

    /** The member groups of the groups. */
    private static java.util.Enumeration members(List<WTGroup> groups) throws WTException {
        Vector<WTGroup> members = new Vector<WTGroup>();
        for (WTGroup group : groups)
            for (java.util.Enumeration e = OrganizationServicesHelper.manager.members(group, false); e.hasMoreElements();) {
                Object member = e.nextElement();
                // Member users and other principals are dropped, and only groups are kept. A group
                // that is a member of two of the groups appears twice.
                if (member instanceof WTGroup)
                    members.add((WTGroup) member);
            }
        return members.elements();
    }

    /** The stored containers of the type; none when no concrete class of the program has that type. */
    private static QueryResult findAll(Class containerClass) throws WTException {
        // Querying a type that no concrete stored class implements fails with
        // ClassNotConcreteException. That failure is turned into an empty result, so callers can
        // ask for interfaces such as WTContainer.
        try {
            return PersistenceHelper.manager.find(new QuerySpec(containerClass));
        } catch (WTException e) {
            // The cause may be nested at any depth: WTException chains are followed through
            // getNestedThrowable and other throwables through getCause. Any other failure is
            // rethrown unchanged.
            for (Throwable t = e; t != null; t = (t instanceof WTException) ? ((WTException) t).getNestedThrowable() : t.getCause())
                if (t instanceof wt.pds.ClassNotConcreteException)
                    return new QueryResult();
            throw e;
        }
    }

    /**
     * Reads the server's wt.properties and returns null for an unset name; an IOException while
     * loading them is wrapped as WTException.
     */
    private static String setting(String name) throws WTException {
        try {
            return WTProperties.getServerProperties().getProperty(name);
        } catch (IOException e) {
            throw new WTException(e);
        }
    }
}
