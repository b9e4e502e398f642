package com.ptc.windchill.bac;

import java.io.Serializable;

/**
 * A row of the preview report of a BAC export: the collection category, the object's identity and
 * description, and the kind of change the export carries for it.
 */
public class PreviewTableRow implements Serializable {

    /**
     * Rows are immutable: every field is final and set only by the constructor.
     */
    static final long serialVersionUID = 1;

    /** Kinds of change. */
    public static final String PRIMARY = "PRIMARY";
    /**
     * changeType is meant to hold one of these, though the constructor accepts any string.
     */
    public static final String SECONDARY = "SECONDARY";
    public static final String NON_ACCESSIBLE = "NON_ACCESSIBLE";

    private final String category;
    private final String identity;
    private final String description;
    private final String changeType;

    public PreviewTableRow(String category, String identity, String description, String changeType) {
        this.category = category;
        this.identity = identity;
        this.description = description;
        this.changeType = changeType;
    }

    public String getCategory() {
        return category;
    }

    public String getIdentity() {
        return identity;
    }

    public String getDescription() {
        return description;
    }

    public String getChangeType() {
        return changeType;
    }

    public String toString() {
        // Tab-separated in the order category, change type, identity, description, which is not
        // the constructor's order. Null fields print as "null".
        return category + "\t" + changeType + "\t" + identity + "\t" + description;
    }
}
