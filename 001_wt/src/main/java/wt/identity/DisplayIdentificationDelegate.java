package wt.identity;

import wt.util.LocalizableMessage;

/**
 * Tells how an object of some class is named to users: initialized with the object, it gives
 * the object's display type, identifier and identity.
 */
public interface DisplayIdentificationDelegate {

    LocalizableMessage getDisplayType();

    LocalizableMessage getDisplayIdentifier();

    DisplayIdentity getDisplayIdentity();

    /** The names of the attributes that identify an object of the class. */
    String[] getAttributes();

    /** Takes the object to describe. */
    void initialize(Object primaryObject);
}
