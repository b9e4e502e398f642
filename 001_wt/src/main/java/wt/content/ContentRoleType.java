package wt.content;

/**
 * The role of a content item in its holder: its primary content or a secondary attachment.
 */
public final class ContentRoleType implements java.io.Serializable {

    static final long serialVersionUID = 1L;

    /**
     * Each role is one shared instance. equals is not overridden, so roles are equal only when
     * they are the same constant.
     */
    public static final ContentRoleType PRIMARY = new ContentRoleType("PRIMARY");
    public static final ContentRoleType SECONDARY = new ContentRoleType("SECONDARY");
    /** Content that belongs to a template (such as the overview of a workflow template). */
    public static final ContentRoleType TEMPLATE_CONTENT = new ContentRoleType("TEMPLATE_CONTENT");
    /** The thumbnail images of a viewable (large, small and 3D). */
    public static final ContentRoleType THUMBNAIL = new ContentRoleType("THUMBNAIL");
    public static final ContentRoleType THUMBNAIL_SMALL = new ContentRoleType("THUMBNAIL_SMALL");
    public static final ContentRoleType THUMBNAIL3D = new ContentRoleType("THUMBNAIL3D");
    /** The visualization files of a viewable: the viewable data, its part and its markup. */
    public static final ContentRoleType PRODUCT_VIEW_ED = new ContentRoleType("PRODUCT_VIEW_ED");
    public static final ContentRoleType PRODUCT_VIEW_EDP = new ContentRoleType("PRODUCT_VIEW_EDP");
    public static final ContentRoleType PRODUCT_VIEW_EDM = new ContentRoleType("PRODUCT_VIEW_EDM");

    private final String key;

    private ContentRoleType(String key) {
        this.key = key;
    }

    /** The role of the given name; null when there is none. */
    public static ContentRoleType toContentRoleType(String key) {
        // A null or unknown key matches no constant and gives null.
        if (PRIMARY.key.equals(key)) {
            return PRIMARY;
        }
        if (TEMPLATE_CONTENT.key.equals(key)) {
            return TEMPLATE_CONTENT;
        }
        for (ContentRoleType role : new ContentRoleType[] { THUMBNAIL, THUMBNAIL_SMALL, THUMBNAIL3D, PRODUCT_VIEW_ED, PRODUCT_VIEW_EDP, PRODUCT_VIEW_EDM }) {
            if (role.key.equals(key)) {
                return role;
            }
        }
        return SECONDARY.key.equals(key) ? SECONDARY : null;
    }

    /**
     * A deserialized role is swapped for the constant with its key, so identity equality still
     * holds. An unknown key reads back as null.
     */
    private Object readResolve() {
        return toContentRoleType(key);
    }

    /**
     * The key is also the stored and serialized form of the role; changing a constant's key breaks
     * the reading of stored items.
     */
    public String toString() {
        return key;
    }
}
