package wt.workflow.forum;

import wt.fc.ObjectToObjectLink;
import wt.org.WTPrincipal;
import wt.util.WTException;

/**
 * Links a discussion topic (role A) to a user who receives its postings (role B).
 */
public class DiscussionRecipientUserLink extends ObjectToObjectLink {
    static final long serialVersionUID = 1;

    public static DiscussionRecipientUserLink newDiscussionRecipientUserLink(DiscussionTopic roleA, WTPrincipal roleB) throws WTException {
        DiscussionRecipientUserLink link = new DiscussionRecipientUserLink();
        // The order of roles matters: the topic is role A and the principal is role B.
        link.initialize(roleA, roleB);
        return link;
    }
}
