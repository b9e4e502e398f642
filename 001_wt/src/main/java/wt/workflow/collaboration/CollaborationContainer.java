package wt.workflow.collaboration;

import java.util.Vector;
import wt.fc.Persistable;
import wt.notify.Notifiable;
import wt.notify.NotificationSubscription;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

/**
 * A container of collaboration objects (a discussion or a notebook folder) whose children can be listed.
 */
public interface CollaborationContainer extends Persistable, Notifiable {

    /**
     * Returns the children directly below the container: its folders first, then its other
     * entries.
     */
    public Vector getChildren() throws WTException;

    /**
     * Returns the container this one is filed in; a top level container answers itself or null.
     */
    public CollaborationContainer getParent() throws WTException;

    /**
     * Fills in the subscription made when someone subscribes to the container and returns it.
     */
    public NotificationSubscription populateSubscription(NotificationSubscription subscription) throws WTException;

    /**
     * Returns the type of the event sent to subscribers when something is added to the
     * container.
     */
    public String getEventKey();

    /**
     * Sets the collaboration template the container is built from.
     */
    public void setDefinition(CollaborationTemplate definition) throws WTPropertyVetoException, WTException;
}
