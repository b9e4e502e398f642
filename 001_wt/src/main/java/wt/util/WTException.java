/*
 * Checked exception whose text can come from a localizable WTMessage, a plain string, an array of
 * additional messages and a cause. getLocalizedMessage joins the standard message, the additional
 * messages and the cause's text with line separators, and it puts an introducer from the
 * wt.util.utilResource bundle before the cause. toString and printStackTrace build the same kind
 * of chain. When no locale is passed, the locale comes from the current WTContext or the JVM
 * default. A property read once at class load can make every constructor print a stack trace to
 * standard output.
 */
package wt.util;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.Locale;
import java.util.ResourceBundle;

public class WTException extends Exception implements LocalizableMessage {

    private static final long serialVersionUID = 7896544294505222289L;
    private static final String RESOURCE = "wt.util.utilResource";
    /**
     * When set, getStandardMessage localizes this instead of Throwable's message, and toString
     * puts its identifier in parentheses before the class name.
     */
    private WTMessage message;
    /**
     * Read once at class load; any failure while reading the property counts as false.
     */
    private static final boolean VERBOSE_CONSTRUCTOR = getVerboseConstructorFlag();

    public static final String LINE_SEPARATOR;
    public static final String SPACE_SEPARATOR = " ";
    public static final String GETMESSAGE_LINE_SEPARATOR = SPACE_SEPARATOR;
    /**
     * A newline followed by a tab; WTIOException.toString places it between the nested introducer
     * and the cause's text.
     */
    public static final String TOSTRING_LINE_SEPARATOR;

    static {
        LINE_SEPARATOR = System.getProperty("line.separator");
        TOSTRING_LINE_SEPARATOR = LINE_SEPARATOR + '\t';
    }

    /**
     * array of additional messages. Users whose exceptions must contain more
     * than one messages should override getAdditionalMessages. This class
     * implements it by returning additionalMessages.
     *
     * @see   #getAdditionalMessageArray()
     * @see   #getAdditionalMessages()
     * @see   #getAdditionalMessages(Locale)
     **/
    private Object[] additionalMessages = null;

    /**
     * Get the nested Throwable from getCause().
     *
     * @return java.lang.Throwable the nested Throwable.
     */
    public Throwable getNestedThrowable() {
        return this.getCause();
    }

    /**
     * Get the message in the specified Locale which best represents this exception.
     *
     * @param locale   the locale requested for message localization; if null,
     *                 the default locale will be used.
     * @return String  this exception's message localized to the specified Locale.
     */
    public String getLocalizedMessage(Locale locale) {
        return getLocalizedMessage(locale, true);
    }

    /**
     * Construct a new exception with a message which is determined when requested based on the current Locale.
     */
    public WTException() {
        super();
        if (VERBOSE_CONSTRUCTOR) {
            constructorTrace();
        }
    }

    /**
     * Construct a new exception with a fully localized WTMessage specified.
     */
    public WTException(WTMessage message) {
        super();
        this.message = message;
        if (VERBOSE_CONSTRUCTOR) {
            constructorTrace();
        }
    }

    /**
     * The array is stored as given and not copied, so later changes to it show up in the message
     * text.
     */
    public WTException(Object[] objs) {
        super();
        this.additionalMessages = objs;
        if (VERBOSE_CONSTRUCTOR) {
            constructorTrace();
        }
    }

    public WTException(WTMessage message, Object[] objs) {
        super();
        this.message = message;
        this.additionalMessages = objs;
        if (VERBOSE_CONSTRUCTOR) {
            constructorTrace();
        }
    }


    public WTException(String message) {
        super(message);
        if (VERBOSE_CONSTRUCTOR) {
            constructorTrace();
        }
    }

    public WTException(String message, Object[] objs) {
        super(message);
        this.additionalMessages = objs;
        if (VERBOSE_CONSTRUCTOR) {
            constructorTrace();
        }
    }

    public WTException(String key, String message, Object args[]) {
        // Throwable's own message records the key and the text, so key "a.b" with text "7" gives
        // "Message:  Resource bundle/Message key = a.b/7"; the localized text comes from the
        // WTMessage built next.
        super("Message:  Resource bundle/Message key = " + key + "/" + message);
        setLocalizedMessage(key, message, args);
        if (VERBOSE_CONSTRUCTOR) {
            constructorTrace();
        }
    }

    public WTException(String key, String message, Object args[], Object objs[]) {
        super("Message:  Resource bundle/Message key = " + key + "/" + message);
        setLocalizedMessage(key, message, args);
        additionalMessages = objs;
        if (VERBOSE_CONSTRUCTOR) {
            constructorTrace();
        }
    }

    public WTException(Throwable t) {
        // Throwable(Throwable) sets the detail message to the cause's toString, so getMessage is
        // non-null whenever t is, and toString then uses a space after the colon.
        super(t);
        if (VERBOSE_CONSTRUCTOR) {
            constructorTrace();
        }
    }

    public WTException(Throwable throwable, WTMessage message) {
        super(throwable);
        this.message = message;
        if (VERBOSE_CONSTRUCTOR) {
            constructorTrace();
        }
    }

    public WTException(Throwable throwable, Object[] objs) {
        super(throwable);
        this.additionalMessages = objs;
        if (VERBOSE_CONSTRUCTOR) {
            constructorTrace();
        }
    }

    public WTException(Throwable throwable, WTMessage message, Object[] objs) {
        super(throwable);
        this.message = message;
        this.additionalMessages = objs;
        if (VERBOSE_CONSTRUCTOR) {
            constructorTrace();
        }
    }


    public WTException(Throwable t, String message) {
        // Throwable takes message and cause in that order, the reverse of this constructor's
        // parameters.
        super(message, t);
        if (VERBOSE_CONSTRUCTOR) {
            constructorTrace();
        }
    }

    public WTException(Throwable t, String message, Object[] objs) {
        super(message, t);
        this.additionalMessages = objs;
        if (VERBOSE_CONSTRUCTOR) {
            constructorTrace();
        }
    }

    public WTException(Throwable t, String key, String message, Object args[]) {
        super("Message:  Resource bundle/Message key = " + key + "/" + message, t);
        setLocalizedMessage(key, message, args);
        if (VERBOSE_CONSTRUCTOR) {
            constructorTrace();
        }
    }

    public WTException(Throwable t, String key, String message, Object args[], Object objs[]) {
        super("Message:  Resource bundle/Message key = " + key + "/" + message, t);
        setLocalizedMessage(key, message, args);
        this.additionalMessages = objs;
        if (VERBOSE_CONSTRUCTOR) {
            constructorTrace();
        }
    }

    private void constructorTrace() {
        // Calls the overridden printStackTrace(PrintStream), so the trace of any cause already set
        // is printed too; locking System.out keeps the output together against other code that
        // locks it.
        synchronized (System.out) {
            System.out.print("Constructing ");
            printStackTrace(System.out);
        }
    }

    public WTMessage getWTMessage() {
        return message;
    }

    /**
     * Get the message in the current or default Locale which best represents this exception.
     *
     * @return java.lang.String this exception's message localized to the current or default Locale.
     */
    public String getLocalizedMessage() {
        return getLocalizedMessage(true);
    }

    /**
     * Get the message in the specified Locale which best represents this exception.
     *
     * @param locale   the locale requested for message localization; if null,
     *                 the default locale will be used.
     * @param nested   whether or not to include nested exceptions in message.
     * @return String  this exception's message localized to the specified Locale.
     */
    public String getLocalizedMessage(Locale locale, boolean nested) {
        // A failure to find the locale is swallowed, leaving it null for the calls below.
        if (locale == null) {
            try {
                locale = getLocale();
            } catch (Throwable throwable1) {
            }
        }
        String msg = getStandardMessage(locale);
        String addlMsg = getAdditionalMessages(locale);
        // Either part may be null; when both are null, msg stays null.
        if (msg != null) {
            msg = (addlMsg == null) ? msg : msg + LINE_SEPARATOR + addlMsg;
        } else {
            msg = addlMsg;
        }
        if (nested) {
            // A cause of java.io.IOException with message "disk" adds "java.io.IOException: disk";
            // with no message text only the class name is added.
            Throwable ntp = getNestedThrowable();
            if (ntp != null) {
                /*
                 * Don't let VirtualMachineErrors propagate.
                 */
                try {
                    // A VirtualMachineError while building the cause's text is swallowed, which
                    // leaves msg without the nested part.
                    String cn = ntp.getClass().getName();
                    String ntpmsg;
                    if (ntp instanceof LocalizableMessage) {
                        ntpmsg = ((LocalizableMessage) ntp).getLocalizedMessage(locale);
                    } else {
                        ntpmsg = ntp.getLocalizedMessage();
                    }
                    String newmsg;
                    if (ntpmsg == null || ntpmsg.length() <= 0) {
                        newmsg = cn;
                    } else {
                        // A line break instead of a space follows the colon when the cause has
                        // only localized text and no Throwable message.
                        newmsg = cn + ":" +
                                ((ntp.getMessage() != null) ? SPACE_SEPARATOR : LINE_SEPARATOR)
                                + ntpmsg;
                    }
                    // The argument ends with the line separator, so with the usual separators the
                    // introducer is bundle entry 28 or, if the bundle fails, "Nested exception
                    // is:".
                    if (msg != null && msg.length() > 0) {
                        msg = msg + LINE_SEPARATOR +
                                getNestedExceptionString(msg + LINE_SEPARATOR, locale) +
                                SPACE_SEPARATOR + newmsg;
                    } else {
                        msg = newmsg;
                    }
                } catch (VirtualMachineError err) {
                }
            }
        }
        return msg;
    }

    /**
     * Get the message in the current or default Locale which best represents this exception.
     *
     * @param nested   whether or not to include nested exceptions in message.
     * @return java.lang.String this exception's message localized to the current or default Locale.
     */
    public String getLocalizedMessage(boolean nested) {
        // A null locale makes the two-argument form use the context locale or the default one.
        return getLocalizedMessage(null, nested);
    }


    /**
     * Get the text introducing a nested exception, taken from the resource bundle.
     */
    public static String getNestedExceptionString(String msg, Locale locale) {
        // A bit kludgey.  If it ends in ":" or ".", most likely another exception
        // will follow the message.
        if (msg.endsWith(":")) {
            return "";
        } else {
            // The key depends on how the text ends: '.' selects 1, a line separator selects 28 and
            // anything else selects 2.
            String msgid;
            if (msg.endsWith(".")) {
                msgid = "1";
            } else if (msg.endsWith(WTException.LINE_SEPARATOR)) {
                msgid = "28";
            } else {
                msgid = "2";
            }

            try {
                // A null locale makes getBundle throw NullPointerException, which also ends in the
                // fallbacks below.
                ResourceBundle localBundle = ResourceBundle.getBundle(RESOURCE, locale);
                return localBundle.getString(msgid);
            } catch (Exception ex) {
                // if there's a problem with the Resource Bundle, then return one of the
                // hardcoded messages
                if (msgid == "1") {
                    // msgid always holds one of the literals assigned above, and equal literals
                    // are the same object, so == tells which one was picked.
                    return "; nested exception is:";
                } else if (msgid == "2") {
                    return " Nested exception is:";
                } else {
                    return "Nested exception is:";
                }
            }
        }
    }

    public static String getNestedExceptionString(String msg) {
        // The locale comes from the current WTContext, or else the JVM default.
        return getNestedExceptionString(msg, getLocale());
    }

    public void printStackTrace() {
        printStackTrace(System.err);
    }

    public void printStackTrace(PrintStream ps) {
        // With a cause, prints toString(false), the introducer and then the cause's full trace;
        // this exception's own stack frames are left out. Locking the stream keeps these parts
        // together.
        Throwable ntp = getNestedThrowable();
        if (ntp == null) {
            super.printStackTrace(ps);
        } else {
            synchronized (ps) {
                String msg = toString(false);
                ps.print(msg + LINE_SEPARATOR + getNestedExceptionString(msg + LINE_SEPARATOR) + " ");
                ntp.printStackTrace(ps);
            }
        }
    }

    public void printStackTrace(PrintWriter pw) {
        // Same steps as the PrintStream form, for writers.
        Throwable ntp = getNestedThrowable();
        if (ntp == null) {
            super.printStackTrace(pw);
        } else {
            synchronized (pw) {
                String msg = toString(false);
                pw.print(msg + LINE_SEPARATOR + getNestedExceptionString(msg + LINE_SEPARATOR) + " ");
                ntp.printStackTrace(pw);
            }
        }
    }

    protected void setLocalizedMessage(String key, String message, Object args[]) {
        // Replaces any WTMessage set before.
        this.message = new WTMessage(key, message, args);
    }

    public String toString() {
        return toString(true);
    }

    public String toString(boolean nested) {
        String prefix;
        if (message != null) {
            // Identifier "X" on wt.util.WTException with text "bad" gives "(X)
            // wt.util.WTException: bad".
            prefix = "(" + message.getMessageIdentifier() + ") " + getClass().getName();
        } else {
            prefix = getClass().getName();
        }
        String msg = getLocalizedMessage(false);
        if (msg != null && msg.length() != 0) {
            // A space follows the colon when Throwable's message is set, else a line break, so
            // text that is only localized starts on its own line.
            prefix = prefix + ":" + ((getMessage() != null) ? SPACE_SEPARATOR : LINE_SEPARATOR) + msg;
        }
        if (nested) {
            try {
                Throwable ntp = getNestedThrowable();
                if (ntp != null) {
                    // Uses the cause's toString and not its localized text; a VirtualMachineError
                    // here drops the nested part.
                    prefix = prefix + LINE_SEPARATOR + getNestedExceptionString(prefix + LINE_SEPARATOR) + SPACE_SEPARATOR + ntp.toString();
                }
            } catch (VirtualMachineError err) {
            }
        }
        return prefix;
    }

    public String getStandardMessage() {
        return getStandardMessage(null);
    }

    public String getStandardMessage(Locale locale) {
        if (locale == null) {
            try {
                locale = getLocale();
            } catch (Throwable throwable) {
            }
        }
        String gm;
        if (message == null) {
            // super.getLocalizedMessage is Throwable's, which returns getMessage, so this class's
            // overridden getLocalizedMessage is not re-entered.
            gm = super.getLocalizedMessage();
        } else {
            try {
                // Any LinkageError, VirtualMachineError or Exception from the WTMessage falls back
                // to Throwable's message.
                gm = message.getLocalizedMessage(locale);
            } catch (LinkageError err) {
                gm = super.getLocalizedMessage();
            } catch (VirtualMachineError err) {
                gm = super.getLocalizedMessage();
            } catch (Exception ex) {
                gm = super.getLocalizedMessage();
            }
        }
        return gm;
    }

    public Object[] getAdditionalMessageArray() {
        // Returns the stored array itself.
        return additionalMessages;
    }

    public String getAdditionalMessages() {
        return getAdditionalMessages(null);
    }

    public String getAdditionalMessages(Locale locale) {
        if (locale == null) {
            try {
                locale = getLocale();
            } catch (Throwable throwable) {
            }
        }
        String msg = null;
        if (additionalMessages != null) {
            // Trailing nulls are dropped and inner nulls print as "null", so {"a", null, "b",
            // null} gives a, null and b on three lines; an empty or all-null array gives "" and
            // not null.
            StringBuilder sb = new StringBuilder(additionalMessages.length * 100);
            int lastMsgIndex = additionalMessages.length;
            while (lastMsgIndex > 0 && additionalMessages[lastMsgIndex - 1] == null) {
                lastMsgIndex--;
            }
            for (int msgIndex = 0; msgIndex < lastMsgIndex; msgIndex++) {
                if (msgIndex > 0) {
                    sb.append(LINE_SEPARATOR);
                }
                // LocalizableMessage entries are localized for the locale; other entries are
                // appended through their string form.
                if (additionalMessages[msgIndex] instanceof LocalizableMessage) {
                    sb.append(((LocalizableMessage) additionalMessages[msgIndex]).getLocalizedMessage(locale));
                } else {
                    sb.append(additionalMessages[msgIndex]);
                }
            }
            msg = sb.toString();
        }
        return msg;
    }

    public String getExceptionIdentifier() {
        // Null when no WTMessage was given.
        return (message != null ? message.getMessageIdentifier() : (String) null);
    }

    private static Locale getLocale() {
        WTContext context = WTContext.findContext();
        if (context != null) {
            return context.getLocale();
        } else {
            return Locale.getDefault();
        }
    }

    private static boolean getVerboseConstructorFlag() {
        /*
         * Don't let LinkageErrors/VirtualMachineErrors propagate.
         */
        try {
            return WTProperties.getLocalProperties().getProperty("wt.exception.verboseConstructor", false);
        } catch (Throwable throwable) {
            return false;
        }
    }
}
