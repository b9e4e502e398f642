package wt.identity;

import wt.util.LocalizableMessage;

/**
 * An object that tells users what it is: its display type, identifier and identity.
 */
public interface DisplayIdentification {

    /**
     * The identity of the object as a whole, as shown to users.
     */
    public DisplayIdentity getDisplayIdentity();

    public LocalizableMessage getDisplayType();

    public LocalizableMessage getDisplayIdentifier();
}
