package wt.maturity;

import wt.fc.Persistable;

/**
 * An object that can be promoted to a more mature life cycle state through a promotion notice;
 * the notice lists it by its name.
 */
public interface Promotable extends Persistable {

    /**
     * This is the name a promotion notice lists the object by.
     */
    public String getName();
}
