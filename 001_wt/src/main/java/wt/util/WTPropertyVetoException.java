package wt.util;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyVetoException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.Locale;

/**
 * WTPropertyVetoException extends PropertyVetoException so that it
 * can be translated according to the client's locale and the WT
 * message bundle framework.
 */
public class WTPropertyVetoException extends PropertyVetoException
        implements LocalizableMessage {

    private static final long serialVersionUID = 9115892190118476423L;

    private static final String versionID =
            "$Header: /Windchill/current/wt/util/WTPropertyVetoException.java 7     12/11/98 11:23a Abc $";

    /** Internal WTException instance. All localization methods and data are delegated to this instance. */
    private final WTException wte;

    /**
     * WTPropertyVetoException constructor.
     *
     * @param message the reason for the veto
     * @param evt     the vetoed event
     */
    public WTPropertyVetoException(final String message,
                                   final PropertyChangeEvent evt) {
        // The superclass keeps its own copy of the message, but getMessage and the
        // getLocalizedMessage variants are overridden to read from wte instead.
        super(message, evt);
        wte = new WTException(message);
    }

    /**
     * WTPropertyVetoException constructor.
     *
     * @param theMessage  the detail message of the exception
     * @param defaultText the default text to display
     * @param arguments   optional arguments
     * @param evt         the vetoed event
     */
    public WTPropertyVetoException(final String theMessage, final String defaultText,
                                   final Object[] arguments, final PropertyChangeEvent evt) {
        // Passing null leaves the superclass message empty; the text shown comes from wte, which
        // also holds the default text and arguments.
        super(null, evt);
        wte = new WTException(theMessage, defaultText, arguments);
    }

    /**
     * WTPropertyVetoException constructor with a nested throwable.
     *
     * @param throwable nested Throwable
     * @param message   the detail message of the exception
     * @param evt       the vetoed event
     */
    public WTPropertyVetoException(final Throwable throwable, final String message,
                                   final PropertyChangeEvent evt) {
        // The nested throwable is stored only in wte, not as the superclass cause, so
        // getNestedThrowable is how it is reached.
        super(null, evt);
        wte = new WTException(throwable, message);
    }

    /**
     * WTPropertyVetoException constructor with a nested throwable.
     *
     * @param throwable   nested Throwable
     * @param theMessage  the detail message of the exception
     * @param defaultText the default text to display
     * @param arguments   optional arguments
     * @param evt         the vetoed event
     */
    public WTPropertyVetoException(final Throwable throwable, final String theMessage,
                                   final String defaultText, final Object[] arguments,
                                   final PropertyChangeEvent evt) {
        super(null, evt);
        wte = new WTException(throwable, theMessage, defaultText, arguments);
    }

    /**
     * @return the localized message associated with the exception, using the current locale
     * @see #getMessage()
     */
    @Override
    public String getLocalizedMessage() {
        return wte.getLocalizedMessage();
    }

    /**
     * @param locale the Locale of the returned message
     * @return a localized message using the specified Locale
     * @see #getMessage()
     */
    @Override
    public String getLocalizedMessage(final java.util.Locale locale) {
        return wte.getLocalizedMessage(locale);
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
    public String getLocalizedMessage(final java.util.Locale locale,
                                      final boolean nestRequest) {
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
     * @return message(s) for this exception and, where applicable, nested exceptions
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
    private String toString(final boolean nestRequest) {
        String s = getClass().getName() + ": " + getPropertyChangeEvent().getPropertyName();
        // false takes only this exception's own message; the nested one is appended separately
        // below when requested.
        String localMessage = getLocalizedMessage(false);

        if ((localMessage != null) && (localMessage.length() != 0)) {
            s = s + "\n\t" + localMessage;
        }

        if (nestRequest) {
            // A VirtualMachineError thrown while building the nested part is dropped and the
            // string built so far is returned.
            try {
                final Throwable nest = getNestedThrowable();

                if (nest != null) {
                    s = s + WTException.getNestedExceptionString(s) + WTException.TOSTRING_LINE_SEPARATOR +
                            nest.toString();
                }
            } catch (VirtualMachineError virtmchnerr_) {
            }
        }

        return s;
    }
}
