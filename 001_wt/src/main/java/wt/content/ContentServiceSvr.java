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
}
