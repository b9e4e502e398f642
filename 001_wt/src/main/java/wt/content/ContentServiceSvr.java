package wt.content;

import wt.fv.uploadtocache.CachedContentDescriptor;
import wt.util.WTException;

/**
 * The server-side content service: stores the content of content holders.
 */
public interface ContentServiceSvr {

    /**
     * Stores the uploaded file described by the descriptor as the content item of the holder, and
     * returns the content item as stored.
     */
    ContentItem updateContent(ContentHolder holder, ApplicationData data, CachedContentDescriptor descriptor) throws WTException;

    /** Stores the file at the path (or URL) as the content item of the holder, and returns it as stored. */
    ApplicationData updateContent(ContentHolder holder, ApplicationData data, String path) throws WTException, java.beans.PropertyVetoException, java.io.IOException;

    /** Stores the bytes of the stream as the content item of the holder, and returns it as stored. */
    ApplicationData updateContent(ContentHolder holder, ApplicationData data, java.io.InputStream in) throws WTException, java.io.IOException;

    /**
     * Stores the uploaded file as the content item of the holder; with checkRole, the item must
     * have a role.
     */
    ApplicationData updateContent(ContentHolder holder, ApplicationData data, CachedContentDescriptor descriptor, boolean checkRole) throws WTException;

    /** Stores the stream as the holder's thumbnail (large, small or 3D), and returns the item as stored. */
    ApplicationData storeThumbnail(ContentHolder holder, ApplicationData data, java.io.InputStream in) throws WTException;

    /**
     * The same as storeThumbnail, for the small thumbnail role. Any role already set on the item
     * is replaced.
     */
    ApplicationData storeThumbnailSmall(ContentHolder holder, ApplicationData data, java.io.InputStream in) throws WTException;

    /**
     * The same as storeThumbnail, for the 3D thumbnail role. Any role already set on the item is
     * replaced.
     */
    ApplicationData store3DThumbnail(ContentHolder holder, ApplicationData data, java.io.InputStream in) throws WTException;

    /** Writes the bytes of the stored file to the file at the path. */
    void writeContentStream(ApplicationData data, String path) throws WTException, java.io.IOException;

    /** The bytes of the stored file, or null when the vault holds none. */
    java.io.InputStream findContentStream(ApplicationData data) throws WTException;

    /** Removes the content items (of whatever holders) and deletes them. */
    void deleteContent(wt.fc.collections.WTCollection items) throws WTException, wt.util.WTPropertyVetoException;

    /** Removes the content item from the holder and deletes it. */
    void deleteContent(ContentHolder holder, ContentItem item) throws WTException, wt.util.WTPropertyVetoException;
}
