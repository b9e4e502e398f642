package wt.content;

import wt.util.WTException;

/**
 * The content service: reads the content items of content holders.
 */
public interface ContentService {

    /** The holder with its content items read in. */
    ContentHolder getContents(ContentHolder holder) throws WTException, java.beans.PropertyVetoException;

    /** Copies the content items of one holder to the other. */
    void copyContent(ContentHolder from, ContentHolder to) throws WTException, java.beans.PropertyVetoException;
}
