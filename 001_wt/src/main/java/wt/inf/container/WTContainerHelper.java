package wt.inf.container;

import wt.services.ServiceFactory;
import wt.util.WTException;

/**
 * Entry point to the container service.
 */
public class WTContainerHelper {

    /** The container service. */
    public static final WTContainerService service = ServiceFactory.getService(WTContainerService.class);

    /** The name of the internal group of a container that holds the members of its organization. */
    public static final String THIS_ORG_NAME = "this_org";

    /** The groups of a container whose members are its enabled, and its disabled, profiles. */
    public static final String PROFILE_GROUPS = "Profile Groups";
    public static final String DISABLED_PROFILE_GROUPS = "Disabled Profile Groups";

    /** The internal groups of the creators of libraries, products and projects, held under CREATORS_NODE_NAME. */
    public static final String LIBRARY_CREATOR_NAME = "LIBRARY CREATOR";
    public static final String PRODUCT_CREATOR_NAME = "PRODUCT CREATOR";
    public static final String PROJECT_CREATOR_NAME = "PROJECT CREATOR";
    public static final String CREATORS_NODE_NAME = "CREATORS";

    /** The method context key set (to TRUE) while a container's configuration is imported into it. */
    public static final String EXTENDABLE_CONTAINER = "EXTENDABLE_CONTAINER";

    /** Sets whether the container's names form a namespace of their own (unique within it). */
    public static void setBusinessNamespace(WTContainer container, boolean businessNamespace) throws WTException, wt.util.WTPropertyVetoException {
        // A veto from the info setter reaches the caller unchanged. setPrivateAccess wraps it
        // instead.
        container.getContainerInfo().setBusinessNamespace(businessNamespace);
    }

    /** Puts the object in the container. */
    public static void setContainer(WTContained object, WTContainerRef container) throws wt.util.WTPropertyVetoException {
        object.setContainerReference(container);
    }

    /** Sets whether only the container's members may see it. */
    public static void setPrivateAccess(WTContainer container, boolean privateAccess) throws WTException {
        try {
            container.getContainerInfo().setPrivateAccess(privateAccess);
        }
        catch (wt.util.WTPropertyVetoException e) {
            // The veto is wrapped so that callers handle a single exception type.
            throw new WTException(e);
        }
    }

    /** The reference to the site container. */
    public static WTContainerRef getExchangeRef() throws WTException {
        return service.getExchangeRef();
    }

    /**
     * The path of a container from the site down, as "/name/name/...": each level is the
     * container type and name ("/wt.inf.container.OrgContainer=Acme/...").
     */
    public static String getPath(WTContainerRef containerRef) throws WTException {
        StringBuilder path = new StringBuilder();
        WTContainerRef ref = containerRef;
        // Walks from the container up to the site and prepends each level, so the string reads
        // from the top down. For example, a container C in organization container O in site S
        // gives "/wt.inf.container.ExchangeContainer=S/wt.inf.container.OrgContainer=O/<class of
        // C>=C".
        while (ref != null) {
            WTContainer container = ref.getContainer();
            if (container == null) {
                // An unresolved level ends the walk, so the path then holds only the levels below
                // it.
                break;
            }
            path.insert(0, '/' + container.getClass().getName() + '=' + container.getName());
            // A missing parent also ends the loop, as does a self-parent.
            WTContainerRef parent = ref.getParentRef();
            // The site is its own parent.
            ref = (parent == null || parent.equals(ref)) ? null : parent;
        }
        return path.toString();
    }

    /** The role of the administrators of containers of the class. */
    public static wt.project.Role getAdminRole(Class containerClass) throws WTException {
        return service.getAdminRole(containerClass);
    }

    /** The reference to the container the object lives in. */
    public static WTContainerRef getContainerRef(WTContained object) throws WTException {
        return object.getContainerReference();
    }

    /** The container the object lives in. */
    public static WTContainer getContainer(WTContained object) throws WTException {
        return object.getContainer();
    }

    /** The query condition that selects the objects living in the container. */
    public static wt.query.SearchCondition getWhereContainerIs(WTContainer container) throws WTException {
        // Uses the container's persisted object id. The condition is built on WTContained, not on
        // a concrete class.
        return new wt.query.SearchCondition(WTContained.class, WTContained.CONTAINER_ID, wt.query.SearchCondition.EQUAL,
                wt.fc.PersistenceHelper.getObjectIdentifier(container).getId());
    }

    /** Whether the container is the classic container. */
    public static boolean isClassicContainer(WTContainer container) throws WTException {
        // A null container is never classic. Otherwise a fresh reference is built and compared by
        // object id.
        return container != null && isClassicRef(WTContainerRef.newWTContainerRef(container));
    }

    /**
     * The container and its ancestors, from the top (the site) down to the container itself.
     */
    public static ContainerIterator getAncestors(WTContainerRef containerRef) throws WTException {
        // A null reference gives an empty iterator.
        java.util.LinkedList refs = new java.util.LinkedList();
        for (WTContainerRef ref = containerRef; ref != null; ref = ref.getParentRef()) {
            // A reference already seen ends the walk, so a site that names itself as its parent is
            // added once.
            if (refs.contains(ref))
                break;
            // Adding at the front puts the site first and the given container last.
            refs.addFirst(ref);
        }
        return new ContainerIterator(refs);
    }

    /** The reference to the classic container; ClassicContainerNotFoundException when there is none. */
    public static WTContainerRef getClassicRef() throws WTException {
        return service.getClassicRef();
    }

    /** Whether the reference points at the exchange (site) container. */
    public static boolean isExchangeRef(WTContainerRef containerRef) {
        // Checks only the referenced class, without fetching the container. Subclasses of
        // ExchangeContainer count too.
        return containerRef != null && ExchangeContainer.class.isAssignableFrom(containerRef.getReferencedClass());
    }

    /** Whether the reference points at the classic container; false when there is none. */
    public static boolean isClassicRef(WTContainerRef containerRef) throws WTException {
        WTContainerRef classic;
        try {
            // With no classic container nothing can match, so its absence answers false instead of
            // failing.
            classic = service.getClassicRef();
        } catch (ClassicContainerNotFoundException e) {
            return false;
        }
        // Matched by object id, so two distinct reference objects to the same container count as
        // equal.
        return containerRef != null && classic != null && classic.getObjectId().equals(containerRef.getObjectId());
    }

    /** The key of the organization container search scope in the method context. */
    private static final String ORG_CONTAINER_SEARCH_SCOPE = WTContainerHelper.class.getName() + ".orgContainerSearchScope";

    /**
     * The condition that selects the objects of the class living in one of the search containers
     * of the spec.
     */
    public static wt.query.WhereExpression getWhereContainerIn(ContainerSpec spec, Class searchClass) throws WTException {
        java.util.List<WTContainerRef> containers = spec.getSearchContainers();
        // An empty list is refused, since it would give a condition with no ids.
        if (containers.isEmpty())
            throw new WTException("The container spec names no container to search");
        long[] ids = new long[containers.size()];
        for (int i = 0; i < ids.length; i++)
            ids[i] = containers.get(i).getObjectId().getId();
        // One container gives an equality test. More give the array form, so three containers put
        // three ids in one condition.
        if (ids.length == 1)
            return new wt.query.SearchCondition(searchClass, WTContained.CONTAINER_ID, wt.query.SearchCondition.EQUAL, ids[0]);
        return new wt.query.SearchCondition(searchClass, WTContained.CONTAINER_ID, ids);
    }

    /**
     * Sets the organization container that the searches of this method call are scoped to (kept
     * in the method context, so it ends with the call).
     */
    public static void setOrgContainerSearchScope(WTContainerRef orgContainerRef) {
        // The key is prefixed with this class's name, which keeps it apart from other entries in
        // the method context.
        wt.method.MethodContext.getContext().put(ORG_CONTAINER_SEARCH_SCOPE, orgContainerRef);
    }

    /** The organization container search scope of this method call, or null. */
    public static WTContainerRef getOrgContainerSearchScope() {
        // Null when no scope was set in this method context.
        return (WTContainerRef) wt.method.MethodContext.getContext().get(ORG_CONTAINER_SEARCH_SCOPE);
    }

    /** The query condition that selects the objects living in the referenced container. */
    public static wt.query.SearchCondition getWhereContainerIs(WTContainerRef containerRef) throws WTException {
        // Same condition as the container overload, but it takes the id from the reference.
        return new wt.query.SearchCondition(WTContained.class, WTContained.CONTAINER_ID, wt.query.SearchCondition.EQUAL,
                containerRef.getObjectId().getId());
    }
}
