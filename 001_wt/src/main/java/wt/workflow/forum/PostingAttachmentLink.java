package wt.workflow.forum;

import wt.fc.ObjectToObjectLink;
import wt.util.WTException;
import wt.workflow.notebook.Bookmark;

/**
 * Links a discussion posting (role A) to a bookmark attached to it (role B).
 */
public class PostingAttachmentLink extends ObjectToObjectLink {
    static final long serialVersionUID = 1;

    /**
     * Sets the posting as role A and the bookmark as role B; nothing is stored here.
     */
    public static PostingAttachmentLink newPostingAttachmentLink(DiscussionPosting roleA, Bookmark roleB) throws WTException {
        PostingAttachmentLink link = new PostingAttachmentLink();
        link.initialize(roleA, roleB);
        return link;
    }
}
