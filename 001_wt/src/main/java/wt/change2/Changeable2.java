package wt.change2;

import wt.fc.Persistable;

/**
 * An object that change objects can affect or produce; it tells whether a change is pending on it.
 */
public interface Changeable2 extends Persistable {

    /**
     * The property is hasPendingChange; the is prefix makes this its bean getter.
     */
    public boolean isHasPendingChange();
}
