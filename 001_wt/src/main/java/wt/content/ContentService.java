package wt.content;

import wt.util.WTException;

/**
 * The content service: reads the content items of content holders.
 */
public interface ContentService {

    /** The holder with its content items read in. */
    ContentHolder getContents(ContentHolder holder) throws WTException;
}
