package wt.pds;

import wt.fc.ObjectIdentifier;

/**
 * Holds the identifier of an object read from a result set, without the object itself.
 */
public interface OidHolder {

    /**
     * May be null: RawOidHolder returns null for an id that is not a number.
     */
    ObjectIdentifier getObjectId();
}
