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
    ContentItem updateContent(ContentHolder holder, ApplicationData data, String path) throws WTException, java.beans.PropertyVetoException, java.io.IOException;

    /** Removes the content item from the holder and deletes it. */
    void deleteContent(ContentHolder holder, ContentItem item) throws WTException, wt.util.WTPropertyVetoException;
}
