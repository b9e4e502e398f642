package wt.content;

import wt.util.WTException;

/**
 * The content service: reads the content items of content holders.
 */
public interface ContentService {

    /** The holder with its content items read in. */
    ContentHolder getContents(ContentHolder holder) throws WTException, java.beans.PropertyVetoException;

    /** The content items of the holder that play the role, oldest first. */
    wt.fc.QueryResult getContentsByRole(ContentHolder holder, ContentRoleType role) throws WTException;

    /** Each holder of the map (any keys) with its content items read in, under the same keys. */
    java.util.HashMap getContents(java.util.HashMap holders) throws WTException, java.beans.PropertyVetoException;

    /** Maps each holder of the collection to the collection of its content items that play the role. */
    wt.fc.collections.WTKeyedMap getContentsByRole(wt.fc.collections.WTCollection holders, ContentRoleType role) throws WTException;

    /**
     * Copies content items (with their bytes) to holders, whatever their role: the map takes each
     * target holder to the collection of the items to copy to it.
     */
    void copyContentItemsNoRoleCheck(wt.fc.collections.WTKeyedMap itemsByHolder) throws WTException;

    /** Copies the content items of one holder to the other. */
    void copyContent(ContentHolder from, ContentHolder to) throws WTException, java.beans.PropertyVetoException;
}
