package wt.content;

/**
 * A content holder with a primary content item of a known data format.
 */
public interface FormatContentHolder extends ContentHolder {

    /** The primary content item. */
    ContentItem getPrimary();

    /** Sets the primary content item, as read in by the content service. */
    void setPrimary(ContentItem primary) throws wt.util.WTPropertyVetoException;
}
