package wt.ixb.bac;

import wt.facade.ixb.IxbElement;
import wt.util.WTException;
import wt.util.WTMessage;

/**
 * Gives the identity by which BAC matches an object of one kind across systems: from the object
 * itself and from its exported element. Registered per kind (selector) in service.properties.
 */
public interface BACIdentityDelegate {

    /**
     * Matching compares this string with the one from getIdentityFromObject, so for one object
     * both must give the same identity.
     */
    public String getIdentityFromElement(IxbElement element) throws WTException;

    public String getIdentityFromObject(Object obj) throws WTException;

    public WTMessage getIdentityMessageFromObject(Object obj) throws WTException;
}
