/*
 * Declares the remote operations of the forum service. Forums are created from a template, given
 * either as an object or by name, optionally within a container, and are linked to a subject as
 * primary or not. Topics, postings and templates are saved through it. Forums can be looked up
 * from one subject or from a collection of subjects. A discussion leads back to its forum and to
 * that forum's project, and notifications can be built for discussions.
 */
package wt.workflow.forum;

import java.util.Enumeration;
import java.util.HashMap;
import wt.access.NotAuthorizedException;
import wt.fc.WTObject;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTKeyedMap;
import wt.inf.container.WTContainerRef;
import wt.notify.DistributionList;
import wt.notify.NotificationSubscription;
import wt.notify.templateProcessor.EmailTemplateNotificationRequest;
import wt.ownership.Ownership;
import wt.projmgmt.admin.Project2;
import wt.util.WTException;
import wt.workflow.collaboration.CollaborationTemplate;

import wt.method.RemoteInterface;

/**
 * The remote interface of the forum service: discussion forums of subjects, their topics and postings, and forum templates. Implemented by StandardForumService.
 */
@RemoteInterface
public interface ForumService {

    /**
     * isPrimary sets the primary flag of the ForumSubject link that joins the forum to the
     * subject.
     */
    public void addForum(DiscussionForum forum, SubjectOfForum subjectOfForum, boolean isPrimary) throws WTException, NotAuthorizedException;

    public DiscussionTopic saveTopic(DiscussionTopic topic ) throws WTException, NotAuthorizedException;

    public Enumeration getTopics(Discussion forum) throws WTException;

    public CollaborationTemplate saveTemplate(CollaborationTemplate template) throws WTException;

    public DiscussionPosting savePosting(DiscussionPosting discussionPosting) throws WTException;

    /**
     * Without the flag, forums are returned whatever their link's primary setting; the overload at
     * the next getForums takes mustBePrimary.
     */
    public Enumeration getForums(WTObject subject) throws WTException;

    public DiscussionForum saveForum(SubjectOfForum subjectOfForum, DiscussionForum discussionForum) throws WTException;

    /**
     * The createForum overloads differ in two ways: the template is passed as a name or as an
     * object, and a WTContainerRef may or may not be given.
     */
    public DiscussionForum createForum(String templateName, String forumName, SubjectOfForum subjectOfForum) throws WTException;

    public Enumeration getPostings(Discussion discussion) throws WTException;

    public DiscussionForum createForum(CollaborationTemplate template, String name, SubjectOfForum subjectOfForum) throws WTException;

    /**
     * The template is found by name, either within the given container or, in the one-argument
     * overload, without one.
     */
    public DiscussionForumTemplate getTemplate(String name, WTContainerRef ref) throws WTException;

    public Enumeration getForums(WTObject subject, boolean mustBePrimary) throws WTException;

    public DiscussionForumTemplate getDefaultTemplate() throws WTException;

    public Forum findForum(Discussion discussion) throws WTException;

    public Project2 findForumProject(Forum forum) throws WTException;

    /**
     * The recursive flag chooses between direct children only and every level below the
     * discussion.
     */
    public HashMap getChildDiscussions(Discussion discussion, boolean recursive) throws WTException;

    public DiscussionForumTemplate getTemplate(String name) throws WTException;

    public DiscussionForum createForum(String templateName, String name, SubjectOfForum subjectOfForum, WTContainerRef ref) throws WTException;

    public DiscussionForum createForum(CollaborationTemplate template, String name, SubjectOfForum subject, WTContainerRef container) throws WTException;

    public DiscussionForumTemplate getDefaultTemplate(WTContainerRef ref) throws WTException;

    /**
     * Takes many subjects at once; this overload returns one set, and getForumsMap returns a keyed
     * map.
     */
    public WTHashSet getForums(WTCollection subjects) throws WTException;

    public WTKeyedMap getForumsMap(WTCollection subjects) throws WTException;

    /**
     * Builds an email notification request from a subscription, a distribution list, a target
     * object, an event name and an ownership.
     */
    public EmailTemplateNotificationRequest createNotification ( NotificationSubscription subscription, DistributionList distributionList, Object target, String event, Ownership ownership ) throws WTException;

    public void subscribeToNewDiscussionEvent ( Discussion discussion ) throws WTException;
}
