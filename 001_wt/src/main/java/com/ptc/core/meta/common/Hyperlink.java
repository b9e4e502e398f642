package com.ptc.core.meta.common;

import java.io.Serializable;

/**
 * An attribute value that is a link: the text shown and the URL it leads to.
 */
public class Hyperlink implements Serializable {

    static final long serialVersionUID = 1L;

    private final String link;
    private final String label;

    public Hyperlink(String link, String label) {
        this.link = link;
        this.label = label;
    }

    public String getLink() {
        return link;
    }

    /** The text shown; the link itself when there is none. */
    public String getLabel() {
        // Only a null label falls back to the link; an empty label is kept and shows as empty
        // text.
        return (label == null) ? link : label;
    }

    public String toString() {
        return getLabel();
    }
}
