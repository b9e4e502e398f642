package wt.pom;

import wt.util.WTException;

/**
 * Listener told of each persistence operation of a transaction. The object passed is what the
 * operation worked on: a persistable, a list of persistables, object identifiers, class names or
 * a statement, as the operation has it.
 */
public interface POMOperationListener {

    public void notifyCreate(Object obj) throws WTException;

    /**
     * Subclasses of POMOperationListenerAdapter get this as notifyUpdate(obj, false).
     */
    public void notifyUpdate(Object obj) throws WTException;

    /**
     * @param isRefresh true when the update only refreshes the objects
     */
    public void notifyUpdate(Object obj, boolean isRefresh) throws WTException;

    public void notifyDelete(Object obj) throws WTException;

    public void notifyLock(Object obj) throws WTException;

    public void notifyRefresh(Object obj) throws WTException;
}
