package wt.conflict;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import wt.util.WTContext;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

/**
 * Thrown when an operation meets conflicts that the caller must resolve; it carries them. The
 * caller may repeat the operation with resolutions (see {@link ConflictServerHelper}).
 */
public class ConflictException extends WTException implements ConflictHolder {

    static final long serialVersionUID = 1;

    private ConflictElement[] conflictElements;

    public ConflictException(ConflictElement[] elements) {
        // The message is built from the raw array, and getConflictMessages skips null entries
        // itself.
        super(getConflictMessages(elements));
        conflictElements = getAllConflictElements(elements);
    }

    @Override
    public ConflictElement[] getConflictElements() {
        // The held array itself, not a copy.
        return conflictElements;
    }

    @Override
    public void setConflictElements(ConflictElement[] conflictElements) throws WTPropertyVetoException {
        this.conflictElements = conflictElements;
    }

    /**
     * @return the messages of the conflicts, one a line, in the context locale
     */
    public static String getConflictMessages(ConflictElement[] elements) {
        // Messages are localized once, when the exception is built, in the locale of the current
        // context.
        Locale locale = WTContext.getContext().getLocale();
        StringBuilder text = new StringBuilder();
        int count = (elements == null) ? 0 : elements.length;
        for (int i = 0; i < count; i++) {
            // An element without a message adds neither text nor a blank line.
            if (elements[i] == null || elements[i].getMessage() == null) {
                continue;
            }
            // Newlines go only between messages, so messages a, b and c give "a\nb\nc" with no
            // trailing newline.
            if (text.length() > 0) {
                text.append('\n');
            }
            text.append(elements[i].getMessage().getLocalizedMessage(locale));
        }
        return text.toString();
    }

    /**
     * @return the conflicts given, without null entries
     */
    public static ConflictElement[] getAllConflictElements(ConflictElement[] elements) {
        List<ConflictElement> all = new ArrayList<ConflictElement>();
        int count = (elements == null) ? 0 : elements.length;
        for (int i = 0; i < count; i++) {
            if (elements[i] != null) {
                all.add(elements[i]);
            }
        }
        // Gives an empty array, never null, when the input is null or holds only nulls.
        return all.toArray(new ConflictElement[all.size()]);
    }
}
