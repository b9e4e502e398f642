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

    /** Copies the content items of one holder to the other. */
    void copyContent(ContentHolder from, ContentHolder to) throws WTException, java.beans.PropertyVetoException;
}
