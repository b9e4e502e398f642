package wt.notify.templateProcessor;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.util.Locale;

import org.apache.log4j.Logger;

import wt.identity.IdentityFactory;
import wt.log4j.LogR;
import wt.util.LocalizableMessage;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.util.WTProperties;
import wt.util.WTPropertyVetoException;

/**
 * Base of the processors that fill notification (e-mail) templates: holds the state the template
 * is processed for (context object, subject) and writes to the template output.
 */
public abstract class BasicNotificationTemplateProcessor implements Externalizable {

    private static final String RESOURCE = "wt.notify.templateProcessor.templateProcessorResource";
    private static final String CLASSNAME = BasicNotificationTemplateProcessor.class.getName();
    private static final Logger logger = LogR.getLogger(CLASSNAME);

    static final long serialVersionUID = 1;
    public static final long EXTERNALIZATION_VERSION_UID = 6938485487694863464L;

    /**
     * Read once at class load from wt.notify.verbose. It stays false when the properties cannot be
     * read.
     */
    protected static boolean VERBOSE = false;

    static {
        try {
            VERBOSE = WTProperties.getLocalProperties().getProperty("wt.notify.verbose", false);
        } catch (Throwable t) {
            logger.error("Error reading wt.notify.verbose", t);
        }
    }

    /**
     * Starts as an empty state. readExternal also replaces a null state read from the stream with
     * an empty one.
     */
    private TemplateProcessorState state = new TemplateProcessorState();

    public TemplateProcessorState getState() {
        return state;
    }

    public void setState(TemplateProcessorState state) throws WTPropertyVetoException {
        this.state = state;
    }

    public Object getContextObj() {
        return state.getContextObj();
    }

    public void setContextObj(Object contextObj) {
        state.setContextObj(contextObj);
    }

    /**
     * Sets the subject of the notification, as the template produced it.
     */
    public void setSubject(String subject) {
        // SUBJECT_TEXT has the pattern {0}, so the text appears exactly as given in every locale
        // while the state still holds a WTMessage.
        state.setSubject(new WTMessage(RESOURCE, templateProcessorResource.SUBJECT_TEXT, new Object[] { subject }));
    }

    /**
     * Returns a writer on the template output, in the encoding the templates are written in.
     */
    public PrintWriter getPrintWriter(OutputStream out, Locale locale) {
        try {
            // Every JVM supports UTF-8, so the fallback to the platform encoding should not be
            // reached.
            return new PrintWriter(new OutputStreamWriter(out, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            return new PrintWriter(new OutputStreamWriter(out));
        }
    }

    /**
     * Returns the object the notification is about: the context object (or the object it
     * references), when it is one; else null.
     */
    public wt.fc.WTObject getTarget() throws WTException {
        Object target = getContextObj();
        // A reference is dereferenced first, so a context given as a reference or as the object
        // yields the same target. Anything else, or null, yields null.
        if (target instanceof wt.fc.WTReference) {
            target = ((wt.fc.WTReference) target).getObject();
        }
        return (target instanceof wt.fc.WTObject) ? (wt.fc.WTObject) target : null;
    }

    /**
     * Returns the name as an HTML link that writes an email to the address; only the name when
     * there is no address.
     */
    public String getPrincipalEmailLink(String name, String email) {
        // The name is HTML-encoded so any markup in it shows as text. A null name gives an empty
        // text.
        String text = wt.util.HTMLEncoder.encodeAndFormatForHTMLContent(name == null ? "" : name);
        if (email == null || email.trim().length() == 0) {
            return text;
        }
        // The trimmed address is encoded for the attribute, so a quote in it cannot end the HREF
        // value.
        return "<A HREF=\"mailto:" + wt.util.HTMLEncoder.encodeForHTMLAttribute(email.trim()) + "\">" + text + "</A>";
    }

    /**
     * Returns the display identity of the object in the locale, or null for no object.
     */
    public String getTargetDisplayName(Object target, Locale locale) throws WTException {
        if (target == null) {
            return null;
        }
        LocalizableMessage identity = IdentityFactory.getDisplayIdentifier(target);
        // An object without a display identifier falls back to toString.
        return (identity == null) ? target.toString() : identity.getLocalizedMessage(locale);
    }

    public void writeExternal(ObjectOutput output) throws IOException {
        // The marker is written before the state and read back first, so this method and
        // readVersion must stay in step.
        output.writeLong(EXTERNALIZATION_VERSION_UID);
        output.writeObject(state);
    }

    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        readVersion(this, input, input.readLong(), false, false);
    }

    /**
     * Reads this class's part of the stream (the state) for its own version marker; returns
     * false for a marker that is not this class's, unless the caller requires it.
     */
    protected boolean readVersion(BasicNotificationTemplateProcessor thisObject, ObjectInput input, long readSerialVersionUID, boolean passThrough, boolean superDone)
            throws IOException, ClassNotFoundException {
        // Only this class's marker is followed by the state in the stream.
        if (readSerialVersionUID == EXTERNALIZATION_VERSION_UID) {
            state = (TemplateProcessorState) input.readObject();
            if (state == null) {
                state = new TemplateProcessorState();
            }
            return true;
        }
        // With superDone set, a marker that does not match fails with InvalidClassException.
        // Otherwise false is returned and nothing is read.
        if (superDone) {
            throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID="
                    + readSerialVersionUID + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
        }
        return false;
    }
}
