package wt.inf.container;

import wt.services.ServiceFactory;
import wt.util.WTException;

/**
 * Entry point to the container service.
 */
public class WTContainerHelper {

    /** The container service. */
    public static final WTContainerService service = ServiceFactory.getService(WTContainerService.class);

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
        while (ref != null) {
            WTContainer container = ref.getContainer();
            if (container == null) {
                break;
            }
            path.insert(0, '/' + container.getClass().getName() + '=' + container.getName());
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

    /** The query condition that selects the objects living in the container. */
    public static wt.query.SearchCondition getWhereContainerIs(WTContainer container) throws WTException {
        return new wt.query.SearchCondition(WTContained.class, WTContained.CONTAINER_ID, wt.query.SearchCondition.EQUAL,
                wt.fc.PersistenceHelper.getObjectIdentifier(container));
    }
}
