/*
 * IOException that hands its message, localization and cause to a private WTException built in
 * each constructor, so it can be thrown where an IOException is required. The cause is held only
 * by that inner exception, and getNestedThrowable reads it from there. toString and
 * printStackTrace build the same kind of chain as WTException, with the cause indented by a tab.
 */
package wt.util;

import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.Locale;

public class WTIOException extends IOException implements LocalizableMessage {

    private static final long serialVersionUID = 7690847261243179281L;
    private static final String versionID = "$Header: /Windchill/current/wt/util/WTIOException.java 5     12/16/98 8:07p Dev $";

    /**
     * Built in each constructor and never replaced; every message and cause query goes through it.
     */
    private final WTException wte;

    public WTIOException(String message) {
        super(message);
        wte = new WTException(message);
    }

    /**
     * IOException's own message stays null here, but getMessage is overridden to read the inner
     * exception's message.
     */
    public WTIOException(String key, String message, Object args[]) {
        wte = new WTException(key, message, args);
    }

    public WTIOException(String key, String message, Object args[], Throwable throwable) {
        wte = new WTException(throwable, key, message, args);
    }

    public WTIOException(String message, Throwable throwable) {
        super(message);
        wte = new WTException(throwable, message);
    }

    public String getLocalizedMessage() {
        return getLocalizedMessage(true);
    }

    public String getLocalizedMessage(Locale locale) {
        return wte.getLocalizedMessage(locale);
    }

    public String getLocalizedMessage(Locale locale, boolean nestRequest) {
        return wte.getLocalizedMessage(locale, nestRequest);
    }

    public String getLocalizedMessage(boolean nestRequest) {
        return wte.getLocalizedMessage(nestRequest);
    }

    /**
     * For the key constructors this is the "Message:  Resource bundle/Message key = ..." text that
     * WTException builds.
     */
    public String getMessage() {
        return wte.getMessage();
    }

    public Throwable getNestedThrowable() {
        return wte.getNestedThrowable();
    }

    public void printStackTrace() {
        printStackTrace(System.err);
    }

    public void printStackTrace(PrintStream printstream) {
        Throwable nested = getNestedThrowable();
        if (nested == null) {
            // Without a cause, Throwable prints this exception's trace, headed by toString(),
            // which is toString(true).
            super.printStackTrace(printstream);
        } else {
            synchronized (printstream) {
                String msg = toString(false);
                // The introducer depends on how msg ends: ':' gives none, '.' gives key 1 and
                // anything else gives key 2; the cause's trace follows on the next line after a
                // tab.
                printstream.println(msg + WTException.getNestedExceptionString(msg));
                printstream.print('\t');
                nested.printStackTrace(printstream);
            }
        }
    }

    public void printStackTrace(PrintWriter printwriter) {
        Throwable nested = getNestedThrowable();
        if (nested == null) {
            super.printStackTrace(printwriter);
        } else {
            synchronized (printwriter) {
                String msg = toString(false);
                printwriter.println(msg + WTException.getNestedExceptionString(msg));
                printwriter.print('\t');
                nested.printStackTrace(printwriter);
            }
        }
    }

    public String toString() {
        return toString(true);
    }

    public String toString(boolean nestRequest) {
        String s = getClass().getName();
        // Localized text without the cause, which is appended below if requested.
        String msg = getLocalizedMessage(false);
        if (msg != null && msg.length() != 0) {
            s = s + ": " + msg;
        }
        if (nestRequest) {
            try {
                Throwable nested = getNestedThrowable();
                if (nested != null) {
                    // If the bundle lookup fails, message "x" with a cause java.io.IOException "y"
                    // gives "wt.util.WTIOException: x Nested exception is:", then a line break, a
                    // tab and "java.io.IOException: y".
                    s = s + WTException.getNestedExceptionString(s) + WTException.TOSTRING_LINE_SEPARATOR + nested.toString();
                }
            } catch (VirtualMachineError err) {
            }
        }
        return s;
    }

}
