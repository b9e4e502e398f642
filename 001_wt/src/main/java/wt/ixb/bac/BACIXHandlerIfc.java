package wt.ixb.bac;

import wt.util.WTException;

/**
 * A class import/export handler that takes part in BAC: it names the selector of the
 * {@link BACIdentityDelegate} that identifies its objects.
 */
public interface BACIXHandlerIfc {

    /**
     * A selector with no registered delegate gets the default delegate in BACIXBHelper.
     */
    public String getSelectorForIdentityDelegate() throws WTException;

    /** The object type that the handler records for its objects in the import report. */
    public String getObjectType() throws WTException;
}
