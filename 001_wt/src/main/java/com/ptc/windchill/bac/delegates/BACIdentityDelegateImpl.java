package com.ptc.windchill.bac.delegates;

import wt.facade.ixb.IxbElement;
import wt.identity.IdentityFactory;
import wt.ixb.bac.BACIXBHelper;
import wt.ixb.bac.BACIdentityDelegate;
import wt.session.SessionHelper;
import wt.util.WTException;
import wt.util.WTMessage;

/**
 * Default identity of an object in BAC: its display identity, the same on the exporting and the
 * importing side (on the importing side it is read from the BAC info of the element, see
 * {@link BACIXBHelper#exportBACInfo}).
 */
public class BACIdentityDelegateImpl implements BACIdentityDelegate {

    /**
     * Reads the identity written into the element at export, so both sides compare the same text.
     */
    public String getIdentityFromElement(IxbElement element) throws WTException {
        return element.getValue(BACIXBHelper.BAC_IDENTITY_TAG);
    }

    public String getIdentityFromObject(Object obj) throws WTException {
        // Must produce the same text that export wrote under BAC_IDENTITY_TAG, or the two sides
        // will not match.
        return IdentityFactory.getDisplayIdentity(obj).toString();
    }

    /**
     * Type and identifier are passed separately so that each is localized for the session locale.
     */
    public WTMessage getIdentityMessageFromObject(Object obj) throws WTException {
        return new WTMessage(com.ptc.windchill.bac.BACResource.class.getName(), com.ptc.windchill.bac.BACResource.OBJECT_IDENTITY,
                new Object[] { IdentityFactory.getDisplayIdentity(obj).getDisplayType().getLocalizedMessage(SessionHelper.getLocale()),
                        IdentityFactory.getDisplayIdentifier(obj).getLocalizedMessage(SessionHelper.getLocale()) });
    }
}
