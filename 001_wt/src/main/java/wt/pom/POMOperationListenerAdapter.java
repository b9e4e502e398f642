package wt.pom;

import wt.util.WTException;

/**
 * Base for operation listeners that care for some of the operations only: each method here
 * ignores its operation, and a subclass overrides the ones it needs. notifyUpdate(Object) is
 * passed on as a plain (non-refresh) update.
 */
public abstract class POMOperationListenerAdapter implements POMOperationListener {

    @Override
    public void notifyCreate(Object obj) throws WTException {
    }

    @Override
    public void notifyUpdate(Object obj) throws WTException {
        // So a subclass that overrides only the two-argument form gets both kinds of call; one
        // that overrides this form without calling super loses that.
        notifyUpdate(obj, false);
    }

    @Override
    public void notifyUpdate(Object obj, boolean isRefresh) throws WTException {
    }

    @Override
    public void notifyDelete(Object obj) throws WTException {
    }

    @Override
    public void notifyLock(Object obj) throws WTException {
    }

    @Override
    public void notifyRefresh(Object obj) throws WTException {
    }
}
