package wt.sandbox;

import java.io.Serializable;

import wt.fc.collections.CollectionsHelper;
import wt.fc.collections.WTCollection;
import wt.services.ManagerServiceFactory;
import wt.util.WTException;

/**
 * Sent around the abandoning of objects that were taken into a project. Both events target the
 * objects whose interoperation state changes to abandoned; listeners may veto the pre event.
 */
public class SandboxServiceAbandonedEvent extends SandboxServiceMultiEvent implements Serializable {
    static final long serialVersionUID = 1;

    private static final String CLASSNAME = SandboxServiceAbandonedEvent.class.getName();

    public static final String PRE_SB_ABANDONED_EVENT = "PRE_SB_ABANDONED_EVENT";

    public static final String POST_SB_ABANDONED_EVENT = "POST_SB_ABANDONED_EVENT";

    private SandboxServiceAbandonedEvent(String eventname, WTCollection objects) {
        super(eventname, objects);
    }

    public static String generateEventKey(String eventname) {
        return generateEventKey(CLASSNAME, eventname);
    }

    static void firePreAbandonObjectEvent(WTCollection objects) throws WTException {
        fireAbandonEvent(PRE_SB_ABANDONED_EVENT, objects);
    }

    static void firePostAbandonObjectEvent(WTCollection objects) throws WTException {
        fireAbandonEvent(POST_SB_ABANDONED_EVENT, objects);
    }

    /**
     * The collection is frozen: listeners read it but do not edit it.
     */
    private static void fireAbandonEvent(String eventname, WTCollection objects) throws WTException {
        if (objects == null || objects.isEmpty()) {
            return;
        }
        SandboxServiceAbandonedEvent event = new SandboxServiceAbandonedEvent(eventname,
            CollectionsHelper.unmodifiableWTCollection(objects));
        ManagerServiceFactory.getDefault().dispatchVetoableMultiObjectEvent(event, event.getEventKey());
    }
}
