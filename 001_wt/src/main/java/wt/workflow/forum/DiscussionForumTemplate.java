package wt.workflow.forum;

import wt.inf.container.WTContainerRef;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.workflow.collaboration.CollaborationTemplate;

/**
 * A template discussion forums are made from: the structure (topics) of a new forum.
 */
public class DiscussionForumTemplate extends CollaborationTemplate {
    static final long serialVersionUID = 1;

    /**
     * Returns a new, empty template in the container; its name and structure are set by the
     * caller.
     */
    public static DiscussionForumTemplate newDiscussionForumTemplate(WTContainerRef containerRef) throws WTException {
        DiscussionForumTemplate template = new DiscussionForumTemplate();
        try {
            // A veto of the container is rethrown as a WTException, the only checked exception
            // callers see.
            template.setContainerReference(containerRef);
        } catch (WTPropertyVetoException e) {
            throw new WTException(e);
        }
        return template;
    }

    /**
     * The class is stored and described as itself, not as the collaboration template it extends.
     */
    public String getConceptualClassname() {
        // This returns this class's name fixed, so subclasses that do not override it are
        // described as this class too.
        return DiscussionForumTemplate.class.getName();
    }
}
