package wt.query.template;

import wt.util.WTException;

/**
 * Signals that a text (such as the SQL of a report) is longer than may be returned; it can carry
 * a truncated form of the text.
 */
public class StringLimitException extends WTException {

    static final long serialVersionUID = 1L;
    private static final String RESOURCE = "wt.query.template.templateResource";

    /**
     * Null unless a caller sets a truncated form of the text.
     */
    private String truncatedString;

    public StringLimitException() {
        // The message is STRING_LIMIT of templateResource, with no arguments.
        super(RESOURCE, templateResource.STRING_LIMIT, null);
    }

    public String getTruncatedString() {
        return truncatedString;
    }

    public void setTruncatedString(String truncatedString) {
        this.truncatedString = truncatedString;
    }
}
