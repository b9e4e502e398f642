package wt.lifecycle;

import wt.fc.ObjectToObjectLink;

/**
 * Links a life cycle managed object (role A) to a LifeCycleHistory record of it (role B).
 */
public class ObjectHistory extends ObjectToObjectLink {
    /**
     * Java serialization checks this; changing it makes stored streams unreadable.
     */
    static final long serialVersionUID = 1;
}
