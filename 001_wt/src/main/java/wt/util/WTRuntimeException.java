package wt.util;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.Serializable;
import java.util.Locale;

/**
 * WTRuntimeException extends RuntimeException so that it can be
 * translated according to the client's locale and the WT
 * message bundle framework.
 */
public class WTRuntimeException extends RuntimeException implements LocalizableMessage, Serializable {
    private static final long serialVersionUID = 1944408123252235131L;

    /** Internal WTException instance. All localization methods and data are delegated to this instance. */
    private final WTException wte;

    /**
     * @see java.lang.Throwable#getLocalizedMessage()
     */
    @Override
    public String getLocalizedMessage(final Locale locale) {
        return wte.getLocalizedMessage(locale);
    }

    /**
     * WTRuntimeException constructor.
     *
     * @param theMessage the detail message of the exception
     */
    public WTRuntimeException(final String theMessage) {
        // The superclass keeps its own copy of the message, but getMessage and the
        // getLocalizedMessage variants are overridden to read from wte instead.
        super(theMessage);
        wte = new WTException(theMessage);
    }

    /**
     * WTRuntimeException constructor.
     *
     * @param theMessage  the detail message of the exception
     * @param defaultText the default text to display
     * @param arguments   optional arguments
     */
    public WTRuntimeException(final String theMessage, final String defaultText, final Object[] arguments) {
        // The implicit superclass constructor has no message; the text comes from wte.
        wte = new WTException(theMessage, defaultText, arguments);
    }

    /**
     * WTRuntimeException constructor with a throwable.
     *
     * @param throwable Throwable
     */
    public WTRuntimeException(final Throwable throwable) {
        // The throwable is stored only in wte; getCause and initCause below are redirected to it.
        wte = new WTException(throwable);
    }

    /**
     * WTRuntimeException constructor with a throwable.
     *
     * @param throwable Throwable
     * @param message   the detail message of the exception
     */
    public WTRuntimeException(final Throwable throwable, final String message) {
        wte = new WTException(throwable, message);
    }

    /**
     * WTRuntimeException constructor with a nested throwable.
     *
     * @param throwable   nested Throwable
     * @param theMessage  the detail message of the exception
     * @param defaultText the default text to display
     * @param arguments   optional arguments
     */
    public WTRuntimeException(final Throwable throwable, final String theMessage, final String defaultText, final Object[] arguments) {
        wte = new WTException(throwable, theMessage, defaultText, arguments);
    }

    /**
     * @see java.lang.Throwable#getCause()
     */
    @Override
    public Throwable getCause() {
        // The cause lives in wte, so the superclass cause field is not consulted here.
        return wte.getCause();
    }

    /**
     * @see java.lang.Throwable#initCause(java.lang.Throwable)
     */
    @Override
    public Throwable initCause(final Throwable t) {
        // The cause is set on wte, and this exception is returned so the call chains as
        // Throwable.initCause does.
        wte.initCause(t);
        return this;
    }

    /**
     * @return the localized message associated with the exception, using the current locale
     * @see #getMessage()
     */
    @Override
    public String getLocalizedMessage() {
        // Delegates to the nested-inclusive variant, so the message includes text from nested
        // exceptions.
        return getLocalizedMessage(true);
    }

    /**
     * This is a variant of the <code>getLocalizedMessage()</code> method, which contains an
     * argument to indicate whether we should return a separate message for a nested
     * exception.
     * <p>
     * The <code>getLocalizedMessage(true)</code> method is
     * identical in behavior to <code>getLocalizedMessage()</code>.
     * <p>
     * The <code>getLocalizedMessage(false)</code> method will return the
     * constructor-specified message for this exception only and ignore any nested
     * message.
     *
     * @param locale      the Locale to be used for the requested localized message
     * @param nestRequest true to include the message for a nested exception (if any),
     *                    otherwise false
     * @return a localized message using the specified Locale
     * @see #getMessage()
     */
    public String getLocalizedMessage(final java.util.Locale locale, final boolean nestRequest) {
        return wte.getLocalizedMessage(locale, nestRequest);
    }

    /**
     * <p>
     * Creates and returns a localized message for this exception.
     * <p>
     * Concatenates and returns one or more messages: the first message
     * will be for this exception. If this exception has a nested exception
     * and the <code>nestRequest</code> argument is true, then the message(s)
     * for the nested exception will also be added to the returned message.
     * Note that this nesting is recursive and so messages for nested
     * exceptions will all be included. If you do not want a nested message to
     * be added, then pass an argument value of false.
     *
     * @param nestRequest If true, then messages for nested exceptions will also be
     * appended to the returned message.
     * @return message for this exception
     */
    public String getLocalizedMessage(final boolean nestRequest) {
        return wte.getLocalizedMessage(nestRequest);
    }

    /**
     * @return the message text associated with the exception.
     * @see #getLocalizedMessage()
     */
    @Override
    public String getMessage() {
        return wte.getMessage();
    }

    public Throwable getNestedThrowable() {
        return wte.getNestedThrowable();
    }

    /**
     * Print the stack trace of this exception to the standard error stream,
     * including the stack trace(s) for any nested Throwables.
     */
    public void printStackTrace() {
        printStackTrace(System.err);
    }

    /**
     * Print the stack trace of this exception to a specified print stream,
     * including the stack trace(s) for any nested Throwables.
     *
     * @param ps the print stream
     */
    @Override
    public void printStackTrace(final PrintStream ps) {
        // Without a nested throwable this is the standard trace; with one, this exception's header
        // is printed and the nested trace follows on the same stream.
        final Throwable throwable = getNestedThrowable();

        if (throwable == null) {
            super.printStackTrace(ps);
        } else {
            // Holding the stream's lock keeps the header line and the nested trace together when
            // other threads write to the same stream.
            synchronized (ps) {
                // false keeps the nested throwable out of the header because its full trace is
                // printed right after.
                final String s = toString(false);
                ps.println(s + WTException.getNestedExceptionString(s));
                ps.print('\t');
                throwable.printStackTrace(ps);
            }
        }
    }

    /**
     * Print the stack trace of this exception to a specified print writer,
     * including the stack trace(s) for any nested Throwables.
     *
     * @param pw the print writer
     */
    @Override
    public void printStackTrace(final PrintWriter pw) {
        // Same layout as the PrintStream variant, written to a PrintWriter.
        final Throwable throwable = getNestedThrowable();

        if (throwable == null) {
            super.printStackTrace(pw);
        } else {
            synchronized (pw) {
                final String s = toString(false);
                pw.println(s + WTException.getNestedExceptionString(s));
                pw.print('\t');
                throwable.printStackTrace(pw);
            }
        }
    }

    /**
     * @return a short description of the exception.
     */
    @Override
    public String toString() {
        return toString(true);
    }

    /**
     * Get a string describing this exception.
     *
     * @param nestRequest request for nested throwable, if any, be assembled into the
     *                    string
     * @return a string describing this throwable
     */
    public String toString(final boolean nestRequest) {
        // Format is "ClassName: message", and the colon is left out when the message is null or
        // empty.
        String s = getClass().getName();
        String message = getLocalizedMessage(false);

        if ((message != null) && (message.length() != 0)) {
            s = s + ": " + message;
        }

        if (nestRequest) {
            // A VirtualMachineError thrown while building the nested part is dropped and the
            // string built so far is returned.
            try {
                final Throwable nest = getNestedThrowable();

                if (nest != null) {
                    s = s + WTException.getNestedExceptionString(s) + WTException.TOSTRING_LINE_SEPARATOR + nest.toString();
                }
            } catch (VirtualMachineError virtmchnerr_) {
            }
        }

        return s;
    }
}
