package wt.util;

import java.io.Serializable;

/**
 * Names the icon of an object: the path of its image (relative to the code base, or absolute
 * from the web root when it starts with '/'), and whether the image is shown as it is rather than
 * with the standard adornments (locks, checkout marks) drawn over it.
 */
public class IconSelector implements Serializable {
    static final long serialVersionUID = 1L;

    private final String iconKey;
    private final boolean adornmentsSuppressed;

    public IconSelector(String iconKey) {
        this(iconKey, false);
    }

    public IconSelector(String iconKey, boolean adornmentsSuppressed) {
        this.iconKey = iconKey;
        this.adornmentsSuppressed = adornmentsSuppressed;
    }

    public String getIconKey() {
        return iconKey;
    }

    public boolean isAdornmentsSuppressed() {
        return adornmentsSuppressed;
    }

    public boolean equals(Object other) {
        // A null key compares as the text "null", both here and in hashCode, which keeps the two
        // consistent.
        return other instanceof IconSelector && String.valueOf(iconKey).equals(String.valueOf(((IconSelector) other).iconKey))
                && adornmentsSuppressed == ((IconSelector) other).adornmentsSuppressed;
    }

    public int hashCode() {
        // Uses the same String.valueOf form as equals, so equal selectors hash alike.
        return String.valueOf(iconKey).hashCode() + (adornmentsSuppressed ? 1 : 0);
    }

    public String toString() {
        // Null when the selector has no key.
        return iconKey;
    }
}
