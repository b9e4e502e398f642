package wt.pom;

import java.util.Locale;

import org.apache.log4j.Logger;

import wt.fc.Persistable;
import wt.identity.IdentityFactory;
import wt.log4j.LogR;
import wt.method.RemoteMethodServer;
import wt.util.WTContext;
import wt.util.WTException;
import wt.util.WTMessage;

/**
 * Signals an error in persistent object management.
 * <p>
 * This is the base class for all exceptions thrown by Persistence
 * Manager processing.  The root exception may be accessed by calling {@link
 * wt.util.WTException#getNestedThrowable()}.
 *
 * @see wt.util.WTException
 */
public class PersistenceException extends WTException {

    private static final Logger LOGGER
        = LogR.getLogger("wt.pds.exception");
	private static final String RESOURCE = 
		"wt.pom.pomResource";

    /** Whether this exception has already been logged; not serialized. */
    private transient volatile boolean logged=false;

	/**
	 * Builds a PersistenceException with no message.
	 */
	protected PersistenceException() {
		super();
	}

	/**
	 * Builds a PersistenceException with the specified message.
	 *
	 * @param msg Message
	 */
	public PersistenceException(String msg) {
		super(msg);
	}

	/**
	 * Builds a PersistenceException with specified root exception and the
	 * default end user message.
	 *
	 * @param ex Root exception
	 */
	public PersistenceException(Exception ex) {
		super(ex, RESOURCE, "0", null);
	}

	/**
	 * Builds a PersistenceException with specified root exception and end
     * user message.
	 *
	 * @param ex Root exception
     * @param endUserMsg End user message
	 */
	public PersistenceException(Exception ex, String endUserMsg) {
		super(ex, endUserMsg);
	}

	/**
	 * Builds a PersistenceException with specified root exception,
     * localizable message resource bundle, resource
	 * key, and message parameters.
	 *
	 * @param ex Root exception
     * @param resourceClass Localizable message resource bundle
     * @param key Localizable message resource key
	 * @param parms Message parameters
	 */
	public PersistenceException(Exception ex, String resourceClass, String key, Object[] parms) {
		super(ex, resourceClass, key, parms);
	}

	/**
	 * Builds a PersistenceException with specified localizable message 
     * resource bundle, resource key, and message parameters.
	 *
     * @param resourceClass Localizable message resource bundle
     * @param key Localizable message resource key
	 * @param parms Message parameters
	 */
	public PersistenceException(String resourceClass, String key, Object[]
      parms) {
		super(resourceClass, key, parms);
	}

    /**
     * Builds a PersistenceException with message parameters.
     *
     * @param parms Message parameters
     */
    public PersistenceException(Object[] parms) {
        super(parms);
    }

    /**
     * Builds a PersistenceException with a root exception and message
     * parameters.
     *
     * @param cause Root exception
     * @param parms Message parameters
     */
    public PersistenceException(Exception cause, Object[] parms) {
        super(cause, parms);
    }

	/**
	 * Builds a PersistenceException with specified localizable message 
     * resource bundle, resource key, and message parameters.
	 *
     * @param resourceClass Localizable message resource bundle
     * @param key Localizable message resource key
	 * @param parms Message parameters
	 * @param localeParm Message locale parameter
	 */
	public PersistenceException(String resourceClass, String key, Object[]
      parms, Object[] localeParm) {
		super(resourceClass, key, parms, localeParm);
	}

    /**
	 * Gets a representation of the persistent object for inclusion
     * in an exception message.
     *
	 * @param p Persistent Object
     * @return Display identity of the persistent object
     */
    public static Object getObjectDisplay(Persistable p) {
        return IdentityFactory.getDisplayIdentity(p);
    }

    /**
     * Determines if this exception is propagated to the GUI to allow end
     * user to take corrective action.  Exception's that are
     * operator/administrator directed should not be passed to the GUI as
     * the user has no corrective action. 
     *
     * @return boolean True if exception is end user message.
     */
    public boolean isEndUserMessage() {
        return !isSecureInformation(this);
    }

	/**
	 * Returns the localized <CODE>detail</CODE> message from this 
     * <CODE>PersistenceException</CODE>. This uses the context locale, or
     * the default locale if there is no context. If this exception or its
     * nested throwable holds secure information, a generic message is
     * returned instead.
	 *
	 * @return The localized message.
	 */
	@Override
	public String getLocalizedMessage() {
        // A null result means the message is not suppressed, so the normal localized message is
        // used.
        String msg = getMessage(getLocale());
        if (msg == null) {
		    msg = super.getLocalizedMessage();
        }
        return msg;
	}

	/**
	 * Returns the localized <CODE>detail</CODE> message from this 
     * <CODE>PersistenceException</CODE>. This uses the passed in locale.
     * If this exception or its nested throwable holds secure information,
     * a generic message is returned instead.
	 *
     * @param locale Locale
	 * @return The localized message.
	 */
	@Override
	public String getLocalizedMessage(Locale locale) {
        String msg = getMessage(locale);
        if (msg == null) {
		    msg = super.getLocalizedMessage(locale);
        }
        return msg;
	}

	/**
	 * Returns a simple <CODE>String</CODE> representation of this 
     * <CODE>PersistenceException</CODE>. If this exception or its nested
     * throwable holds secure information, a generic message is returned
     * instead.
	 *
	 * @return The message.
	 */
	@Override
	public String toString() { 
        String msg = getMessage(getLocale());
        if (msg == null) {
		    msg = super.toString();
        }
		return msg; 
	}

    private String getMessage(Locale locale) {
        String msg = null;
        // Exceptions that are not end-user messages, or that wrap exactly a DatastoreException,
        // show a generic text so data store details do not reach the user.
        if (!isEndUserMessage() || isSecureInformation(getNestedThrowable())) {
            // Logs the full exception once, only on the server, the first time its message is
            // suppressed.
            if (RemoteMethodServer.ServerFlag  && !isLogged()) {
                logged = true;
                LOGGER.error("Suppressing internal message",this); 
            }
            msg = WTMessage.getLocalizedMessage(
                RESOURCE,
                "50",
                null,
                locale);
        }

        return msg;
    }

    private boolean isLogged() {
        if (logged) {
            return true;
        }
        // Checks nested PersistenceExceptions recursively so a wrapped one already logged is not
        // logged again.
        Throwable t = getNestedThrowable();
        if(t instanceof PersistenceException ) {
                return ((PersistenceException) t).isLogged();
        }
        return false;
    }

    private static Locale getLocale() {
        WTContext wtcon = WTContext.findContext();
        if (wtcon != null) {
            return wtcon.getLocale();
        } else {
            return Locale.getDefault();
        }
    }

    /**
	 * Indicates if a throwable is exactly a <code>DatastoreException</code>,
     * which is treated as secure information. Such exceptions may contain
     * data store specific information such as table names, constraints,
     * object references, etc. The detail message from
     * <code>PersistenceException</code>s' thrown from here will not 
     * contain the nested throwable message (if it is of type 
     * <code>DatastoreException</code>).
     *
     * @param e The root throwable.
     * @return boolean Is a secure information.
     */
    public static boolean isSecureInformation(Throwable e) {
        boolean isSecure = false;
        if (e != null) {
            // Compares exact class names, so subclasses of DatastoreException do not count as
            // secure.
            isSecure = e.getClass().getName().equals(DatastoreException.class.getName());
        }
        return isSecure;
    }

    /**
     * Generates or retrieves a persistence exception based on the
     * type and content of the parameter.
     * <ul>
     * <li> If the parameter is null, a generic PersistenceException is
     * generated and returned.
     * <li> If the parameter is a PersistenceException, it is returned as is.
     * <li> If the parameter's nested exception is a WTException, this processing
     * is performed recursively.
     * <li> If the parameter's nested exception is an Exception, then a generic
     * PersistenceException wrapping the nested exception is generated and
     * returned.
     * <li> In all other cases, a generic PersistenceException wrapping the 
     * parameter as its nested exception is generated and returned.
     * </ul>
     * @param we the exception to work with
     * @return a PersistenceException representing the input WTException
     */
    public static PersistenceException getPersistenceException(WTException we) {
        PersistenceException pe = null;
        if (we == null) {
            // Null input gives a generic exception using the same message key "50" shown for
            // suppressed messages.
            pe = new PersistenceException(RESOURCE, "50", null);
        } else if (we instanceof PersistenceException) {
            pe = (PersistenceException) we;
        } else {
            Throwable nested = we.getNestedThrowable();
            // Recursion unwraps nested WTExceptions until a PersistenceException or a
            // non-WTException is reached.
            if (nested instanceof WTException) {
                pe = getPersistenceException((WTException) nested);
            } else if (nested instanceof Exception) {
                pe = new PersistenceException((Exception) nested);
            } else {
                pe = new PersistenceException(we);
            }
        }
        return pe;
    }
}
