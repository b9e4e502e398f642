package wt.vc.wip;

import java.io.Serializable;
import java.util.ArrayList;

import wt.conflict.ConflictElement;
import wt.conflict.ConflictException;
import wt.conflict.ConflictHolder;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.util.WTPropertyVetoException;

/**
 * This is a subclass of the WTException, which allows access to
 * the conflict elements that may be causing problems with this
 * work-in-progress action.
 *
 * @see wt.util.WTException
 * @see wt.conflict.ConflictHolder
 * @see wt.conflict.ConflictElement
 **/
public class WorkInProgressException extends WTException
implements ConflictHolder, Serializable {
    private static final String RESOURCE = "wt.vc.wip.wipResource";
    private static final String CLASSNAME = WorkInProgressException.class.getName();

    private ConflictElement[] conflictElements;

    /**
     * Default constructor.
     **/
    public WorkInProgressException() {
        super();
    }

    /**
     * Constructor specifying the message.
     *
     * @param messageKey The message to display.
     **/
    public WorkInProgressException(String messageKey) {
        super(messageKey);
    }

    /**
     * Constructor specifying the resource bundle, the message key and
     * optional arguments.
     *
     * @param rbName The class of the resource bundle to use.
     * @param messageKey The key of the localized message to display.
     * @param params The arguments to merge into the localized message.
     **/
    public WorkInProgressException(String rbName, String messageKey, Object[] params) {
        super(rbName, messageKey, params);
    }

    /**
     * Constructor wrapping another exception.
     *
     * @param cause The exception to wrap.
     **/
    public WorkInProgressException(Exception cause) {
        super(cause);
    }

    /**
     * Constructor wrapping another exception, and specifying
     * the message to use.
     *
     * @param cause The exception to wrap.
     * @param messageKey The message to display.
     **/
    public WorkInProgressException(Exception cause, String messageKey) {
        super(cause, messageKey);
    }

    /**
     * Constructor wrapping another exception, and specifying the
     * resource bundle, the message key, and the message arguments.
     *
     * @param cause The exception to wrap.
     * @param resourceName The class of the resource bundle to use.
     * @param messageKey The key of the localized message to display.
     * @param messageParams The arguments to merge into the localized message.
     **/
    public WorkInProgressException(Exception cause,
                                   String resourceName,
                                   String messageKey,
                                   Object[] messageParams) {
        super(cause, resourceName, messageKey, messageParams);
    }

    /**
     * Constructor specifying the resource bundle, the message key and
     * two sets of arguments.
     *
     * @param rbName The class of the resource bundle to use.
     * @param messageKey The key of the localized message to display.
     * @param params The arguments to merge into the localized message.
     * @param causeParams Additional arguments.
     **/
    public WorkInProgressException(String rbName,
                                   String messageKey,
                                   Object[] params,
                                   Object[] causeParams) {
        super(rbName, messageKey, params, causeParams);
    }

    /**
     * Constructor specifying the message directly.
     *
     * @param message The complete message to display.
     **/
    public WorkInProgressException(WTMessage message) {
        super(message);
    }

    /**
     * Constructor specifying an array of conflict elements.
     *
     * @param causes The conflict elements.
     **/
    public WorkInProgressException(ConflictElement[] causes) {
        // The superclass message comes from the conflict messages, then is replaced by resource
        // key 25 after the elements are stored.
        super(ConflictException.getConflictMessages(causes));
        try {
            setConflictElements(ConflictException.
                    getAllConflictElements(causes));
            // Still runs after setting elements, since setConflictElements never throws in this
            // class.
            setLocalizedMessage(RESOURCE, "25", null);
        }
        catch (WTPropertyVetoException e) {
            //should never happen
        }
    }

    /**
     * Constructor specifying the message arguments.
     *
     * @param params The arguments to merge into the localized message.
     **/
    public WorkInProgressException(Object params[]) {
        super(params);
    }

    /**
     * Gets the conflict elements.
     *
     * @see wt.conflict.ConflictHolder
     **/
    public ConflictElement[] getConflictElements() {
        return conflictElements;
    }

    /**
     * Sets the conflict elements.
     *
     * @param conflictElements The conflict elements to set.
     * @exception wt.util.WTPropertyVetoException Thrown if the change is
     * rejected.
     **/
    public void setConflictElements(ConflictElement[] conflictElements)
            throws WTPropertyVetoException {
        this.conflictElements = conflictElements;
    }

    /**
     * Gets all conflicting objects.
     **/
    public Object[] getAllConflictingObjects() {
        // Null unless set, which only the ConflictElement constructor or a direct call does; then
        // this loop throws NullPointerException.
        ConflictElement[] conflictElements = getConflictElements();
        ArrayList resultingList = new ArrayList();
        for (int i = 0; i < conflictElements.length; i++) {
            // Objects shared by several elements appear once per element; no duplicates are
            // removed.
            resultingList.addAll(conflictElements[i].getObjectCollection());
        }
        return resultingList.toArray();
    }

}
