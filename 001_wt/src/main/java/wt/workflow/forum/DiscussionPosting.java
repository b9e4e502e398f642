/*
 * A persisted forum posting that belongs to a DiscussionTopic and may answer another posting,
 * carrying a subject, message, optional subject references and content. newDiscussionPosting
 * creates an instance and runs initialize, which takes the topic from the parent, refuses closed
 * topics and copies ownership, container and domain from the parent. Replies are found by querying
 * postings whose parent-posting reference equals this posting's identifier. Attachments are
 * Bookmark objects tied to the posting by PostingAttachmentLink, either passed in or built from
 * uploaded content inside a transaction. Draft status lives in the inherited state value: setDraft
 * writes 2, isDraft tests for 2 and postDraft writes 3.
 */
package wt.workflow.forum;

import com.ptc.windchill.annotations.metadata.ForeignKeyRole;
import com.ptc.windchill.annotations.metadata.GenAsPersistable;
import com.ptc.windchill.annotations.metadata.GeneratedForeignKey;
import com.ptc.windchill.annotations.metadata.GeneratedProperty;
import com.ptc.windchill.annotations.metadata.IconProperties;
import com.ptc.windchill.annotations.metadata.MyRole;
import com.ptc.windchill.annotations.metadata.PropertyConstraints;
import com.ptc.windchill.annotations.metadata.TableProperties;

import java.io.IOException;
import java.io.ObjectInput;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Vector;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

import wt.content.ApplicationData;
import wt.content.ContentHelper;
import wt.content.ContentHolder;
import wt.content.HttpContentOperation;
import wt.events.KeyedEvent;
import wt.fc.ObjectReference;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
import wt.fv.uploadtocache.CachedContentDescriptor;
import wt.log4j.LogR;
import wt.notify.NotificationSubscription;
import wt.org.WTPrincipalReference;
import wt.ownership.Ownership;
import wt.pds.PDSObjectInput;
import wt.pom.Transaction;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.session.SessionHelper;
import wt.type.TypeManaged;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.util.WTProperties;
import wt.util.WTPropertyVetoException;
import wt.vc.VersionReference;
import wt.workflow.collaboration.CollaborationContainer;
import wt.workflow.notebook.Bookmark;
import wt.workflow.notebook.ImportedBookmark;
import wt.workflow.notebook.NotebookHelper;

/**
 * Both foreign keys cascade on this posting's role; the topic reference is required and the
 * parent-posting reference optional, so a top-level posting has no parent posting. The composite
 * indexes cover the topic reference, the parent reference and the upper-cased subject.
 */
@GenAsPersistable(
  superClass = Discussion.class,
  interfaces = { ContentHolder.class, TypeManaged.class },
  properties = {
    @GeneratedProperty(name = "message", type = java.lang.String.class, constraints = @PropertyConstraints(upperLimit = 4000)),
    @GeneratedProperty(name = "subject", type = java.lang.String.class),
    @GeneratedProperty(name = "subjectObjectReference", type = ObjectReference.class),
    @GeneratedProperty(name = "subjectVersionReference", type = VersionReference.class)
  },
  versions = -5508537756189924320L,
  foreignKeys = {
    @GeneratedForeignKey(
      name = "TopicPostingLink",
      foreignKeyRole = @ForeignKeyRole(
        name = "theDiscussionTopic",
        type = wt.workflow.forum.DiscussionTopic.class,
        constraints = @PropertyConstraints(required = true)
      ),
      myRole = @MyRole(name = "posting", cascade = true)
    ), 
    @GeneratedForeignKey(
      name = "PostingSubpostingLink",
      foreignKeyRole = @ForeignKeyRole(
        name = "parentPosting",
        type = wt.workflow.forum.DiscussionPosting.class,
        constraints = @PropertyConstraints(required = false)
      ),
      myRole = @MyRole(name = "subPosting", cascade = true)
    )
  },
  tableProperties = @TableProperties(
    compositeIndex1 = "+theDiscussionTopicReference.key.id",
    compositeIndex2 = "+parentPostingReference.key.id",
    compositeIndex3 = "+UPPER(subject)"
  ),
  iconProperties = @IconProperties(standardIcon = 
    "wtcore/images/disc_posting.gif"
  )
)
public class DiscussionPosting extends _DiscussionPosting
{
    static final long serialVersionUID = 1L;
    public DiscussionPosting()
    {
    }

    /**
     * Gets a list of the postings which are responses
     * to <b>this</b> posting, if any.
     * @return Enumeration of DiscussionPostings
     */
    public Enumeration getPostings()
    throws WTException
    {
        QuerySpec qs = new QuerySpec(wt.workflow.forum.DiscussionPosting.class);
        // Only direct replies match, because the condition compares parentPostingReference.key
        // with this posting's object identifier; the index array {0} points the condition at the
        // single class in the query.
        qs.appendWhere(new SearchCondition(wt.workflow.forum.DiscussionPosting.class, "parentPostingReference.key", "=", PersistenceHelper.getObjectIdentifier(this)), new int[] {
            0
        });
        // Replies come back ordered by their creation stamp.
        qs.appendOrderBy(wt.workflow.forum.DiscussionPosting.class, "thePersistInfo.createStamp", false);
        return PersistenceHelper.manager.find(qs);
    }

    /**
     * Creates a DiscussionPosting.
     * @param subject Subject of the posting
     * @param message Message of the posting
     * @param parent Parent of the posting. Either the Topic or a parent DiscussionPosting for this response.
     * @return DiscussionPosting
     */
    public static DiscussionPosting newDiscussionPosting(String subject, String message, Discussion parent)
    throws WTException
    {
    	DiscussionPosting newPosting = new DiscussionPosting();
    	// initialize may throw after the object is built, for example when the topic is closed, so
    	// no posting is returned in that case.
    	newPosting.initialize(subject, message, parent);
    	return newPosting;
    }

    protected void initialize(String subject, String message, Discussion parent)
    throws WTException
    {
        try
        {
            DiscussionTopic topic = null;
            setSubject(subject);
            setMessage(message);
            // A reply takes its topic from its parent posting, so a posting at any depth points
            // straight at the topic; a posting made directly on a topic leaves parentPosting
            // unset.
            if(parent instanceof DiscussionPosting)
            {
                DiscussionPosting parentPosting = (DiscussionPosting)parent;
                topic = parentPosting.getDiscussionTopic();
                setParentPosting(parentPosting);
            } else
            if(parent instanceof DiscussionTopic)
            {
                topic = (DiscussionTopic)parent;
            }
            // The closed check comes before the topic, owner, container and domain are set; the
            // error text is the localized TOPIC_ALREADY_CLOSED entry with the topic name as
            // argument, in the session locale.
            if(topic != null && topic.isTopicClosed())
            {
                Locale locale = SessionHelper.getLocale();
                Object args[] = {
                    topic.getName()
                };
                throw new WTException(WTMessage.getLocalizedMessage("wt.workflow.forum.forumResource", "TOPIC_ALREADY_CLOSED", args, locale));
            }
            setDiscussionTopic(topic);
            // The owner is the principal of the current session.
            setOwnership(Ownership.newOwnership(SessionHelper.manager.getPrincipal()));
            // The parent must not be null, because its container and domain are read here so the
            // posting lives where its parent lives.
            setContainerReference(parent.getContainerReference());
            setDomainRef(parent.getDomainRef());
        }
        catch(WTPropertyVetoException e)
        {
            throw new WTException(e);
        }
    }

    /**
     * Returns attachments, if any...
     * @return Enumeration of Attachment Bookmark objects
     */
    public Enumeration getAttachments()
    throws WTException
    {
        // Follows PostingAttachmentLink from this posting to the objects in its attachment role.
        return PersistenceServerHelper.manager.expand(this, "attachment", PostingAttachmentLink.class, true);
    }

    /**
     * GetParent
     * @return CollaborationContainer
     */
    public CollaborationContainer getParent()
    throws WTException
    {
        Discussion parent = null;
        // A parent posting takes precedence over the topic; the result is null when neither is
        // set.
        if(getParentPosting() != null)
            parent = getParentPosting();
        else
        if(getDiscussionTopic() != null)
            parent = getDiscussionTopic();
        return parent;
    }

    public NotificationSubscription populateSubscription(NotificationSubscription notsub)
    throws WTException
    {
        Locale locale = SessionHelper.getLocale();
        Object args[] = {
            getSubject()
        };
        try
        {
            // Subject and message come from forum resource entries formatted with the posting
            // subject; the subscription is sent immediately and marked not mutable.
            notsub.setSubject(WTMessage.getLocalizedMessage("wt.workflow.forum.forumResource", "7", args, locale));
            notsub.setMessage(WTMessage.getLocalizedMessage("wt.workflow.forum.forumResource", "8", args, locale));
            notsub.setName(getSubject());
            notsub.setSendImmediate(true);
            notsub.setMutable(false);
        }
        catch(WTPropertyVetoException e)
        {
            throw new WTException(e);
        }
        return notsub;
    }

    public void addAttachment(Bookmark theBookmark)
    throws WTException
    {
        if(logger.isDebugEnabled())
            logger.debug((new StringBuilder()).append("DiscussionPosting.addAttachment : IN\nbookmark : ").append(theBookmark).toString());
        try
        {
            // An unsaved bookmark first gets the session principal as owner plus this posting's
            // container and domain and is stored; an already persisted bookmark is linked as it
            // is.
            if(!PersistenceHelper.isPersistent(theBookmark))
            {
                theBookmark.setOwnership(Ownership.newOwnership(SessionHelper.manager.getPrincipal()));
                theBookmark.setContainerReference(getContainerReference());
                theBookmark.setDomainRef(getDomainRef());
                theBookmark = (Bookmark)PersistenceHelper.manager.store(theBookmark);
            }
        }
        catch(WTPropertyVetoException e)
        {
            throw new WTException(e);
        }
        PostingAttachmentLink pAttLink = PostingAttachmentLink.newPostingAttachmentLink(this, theBookmark);
        PersistenceHelper.manager.store(pAttLink);
        logger.debug("DiscussionPosting.addAttachment : OUT");
    }

    /**
     * @param file the file that will be attached
     * @param cached cached descriptor if file was uploaded via the /upload servlet.
     * @param displayName the display name of the file
     * @exception WTException
     */
    public void addAttachment(String file, CachedContentDescriptor cached, String displayName)
    throws WTException
    {
        if(logger.isDebugEnabled())
            logger.debug((new StringBuilder()).append("--> Enter DiscussionPosting.addAttachment \nfile: ").append(file).append("\nbookmark name: ").append(displayName).toString());
        // After commit trx is set to null, so the finally block rolls back only when an exception
        // left the transaction open.
        Transaction trx = new Transaction();
        try
        {
            trx.start();
            // The file or cached upload becomes content on this posting, and the bookmark's URL is
            // the download URL of that content.
            ApplicationData resource = NotebookHelper.service.getApplicationData(file, this, cached);
            ImportedBookmark bookmark = new ImportedBookmark();
            bookmark.setName(displayName);
            bookmark.setUrl(ContentHelper.getDownloadURL(this, resource));
            bookmark.setOwnership(Ownership.newOwnership(SessionHelper.manager.getPrincipal()));
            bookmark.setContainerReference(getContainerReference());
            bookmark.setDomainRef(getDomainRef());
            bookmark.setModifier(WTPrincipalReference.newWTPrincipalReference(SessionHelper.manager.getPrincipal()));
            bookmark.setCreator(WTPrincipalReference.newWTPrincipalReference(SessionHelper.manager.getPrincipal()));
            bookmark = (ImportedBookmark)PersistenceHelper.manager.store(bookmark);
            // The posting's subject references are copied onto the already stored bookmark, which
            // is then saved again before the link is created.
            if(getSubjectVersionReference() != null)
                bookmark.setSubjectVersionReference(getSubjectVersionReference());
            if(getSubjectObjectReference() != null)
                bookmark.setSubjectObjectReference(getSubjectObjectReference());
            PersistenceHelper.manager.save(bookmark);
            PostingAttachmentLink pAttLink = PostingAttachmentLink.newPostingAttachmentLink(this, bookmark);
            PersistenceHelper.manager.store(pAttLink);
            trx.commit();
            trx = null;
        }
        catch(WTPropertyVetoException e)
        {
            throw new WTException(e);
        }
        finally
        {
            if(trx != null)
            {
                trx.rollback();
                logger.debug("transaction rolled back");
            }
        }
        logger.debug("--> Exit DiscussionPosting.addAttachment");
    }

    /**
     * @return the set of all children (i.e. immediate subpostings and their children)
     */
    public Vector getChildren()
    throws WTException
    {
        // The topic's children are the candidate postings; the walk starts from this posting, so
        // the result holds every descendant but never this posting itself.
        Vector disctopics = getDiscussionTopic().getChildren();
        Vector thisSubPostings = new Vector();
        Vector visitedChildren = new Vector();
        // A topic with no children gives an empty vector.
        if(disctopics.size() > 0)
        {
            visitedChildren.add(this);
            collectSubpostings(visitedChildren, disctopics, thisSubPostings);
        }
        return thisSubPostings;
    }

    /**
     * Deletes all the attachments on this DiscussionPosting
     */
    public void deleteAttachments()
    throws WTException
    {
        Enumeration e = getAttachments();
        // The loop ends through the return once the enumeration is exhausted, deleting each linked
        // attachment object in turn.
        do
        {
            if(e.hasMoreElements())
                PersistenceHelper.manager.delete((Persistable)e.nextElement());
            else
                return;
        } while(true);
    }

    public String getEventKey()
    {
        // The key is built from ForumServiceEvent and NEW_DISCUSSION.
        return KeyedEvent.generateEventKey(wt.workflow.forum.ForumServiceEvent.class, "NEW_DISCUSSION");
    }

	// Recursively collects into thisSubPostings every posting below the given parents.
	private void collectSubpostings(Vector parents, Vector allSubPostings, Vector thisSubPostings)
	throws WTException {
		for(int j = 0; j < parents.size(); j++)
		{
		    Discussion parent = (Discussion)parents.elementAt(j);
		    Vector children = new Vector();
		    Vector notyetVisitedSet = new Vector();
		    for(int i = 0; i < allSubPostings.size(); i++)
		    {
			Discussion dposting = (Discussion)allSubPostings.elementAt(i);
			// getParent gives a posting's parent posting, or its topic if it has none. Example:
			// with this posting A and candidates B (reply to A), C (reply to B), D (reply
			// elsewhere), the first pass takes B and keeps C and D; the pass for B takes C and
			// keeps D; the pass for C finds nothing, so the result is B, C.
			if(dposting.getParent().equals(parent))
			{
			    children.add(dposting);
			    thisSubPostings.add(dposting);
			} else
			{
			    notyetVisitedSet.add(dposting);
			}
		    }
	
		    // Each deeper call gets only the candidates not yet matched, and a call whose parents
		    // list is empty does nothing, which ends the recursion.
		    collectSubpostings(children, notyetVisitedSet, thisSubPostings);
		}
	}

    /**
	 * @return Returns all child postings only one level down
	 * @throws WTException
	 */
	public Vector getOnlyImmediateChildren()
	throws WTException
	{
		logger.debug("DiscussionPosting.getChildren() : IN");
		String methodName = "==>DiscussionPosting.getChildren()";
		DiscussionPosting discussionP;
		QueryResult results;
		discussionP = null;
		QuerySpec query = new QuerySpec(DiscussionPosting.class);
		// The same direct-reply query as getPostings, ordered by creation stamp.
		query.appendWhere(new SearchCondition(DiscussionPosting.class, "parentPostingReference.key", "=", PersistenceHelper.getObjectIdentifier(this)), new int[] { 0 });
		query.appendOrderBy(DiscussionPosting.class, "thePersistInfo.createStamp", false);
		results = PersistenceHelper.manager.find(query);
		if (logger.isDebugEnabled())
		{
		    logger.debug((new StringBuilder()).append(methodName).append("... found ").append(results.size()).append(" children for ").append(getSubject()).toString());
		    logger.debug("DiscussionPosting.getChildren() : OUT");
		}
		// The query result is handed back as a Vector instead of an Enumeration.
		return results.getObjectVectorIfc().getVector();
	}

	public Vector getChildren(boolean showDeleted) throws WTException {
		return null;
	}
    // Declared before the static block, so it is already set when that block runs.
    private static final Logger logger = LogR.getLogger(wt.workflow.forum.DiscussionPosting.CLASSNAME);
    // Set in the static block from the wt.workflow.forum.verbose property.
    private static boolean VERBOSE = false;
    public static final String TYPE = "discussionPosting";

	// The suffix matches the versions value in the annotation. Fields are read in a fixed order
	// that must match the order in which they were written.
	@Override
	boolean readVersion_5508537756189924320L(
			ObjectInput input,
			long theVersionIdentifier,
			boolean superClassProcessed)
			throws IOException, ClassNotFoundException {

		if(!superClassProcessed)
		{
			// The superclass state is read first unless the caller has already processed it.
			super_readExternal_DiscussionPosting(input);
		}

		this.message = (String)input.readObject();
		this.parentPostingReference = (ObjectReference)input.readObject();
		this.subject = (String)input.readObject();
		this.subjectObjectReference = (ObjectReference)input.readObject();
		this.subjectVersionReference = (VersionReference)input.readObject();
		this.theDiscussionTopicReference = (ObjectReference)input.readObject();
		// The content fields are read only when the input is not a PDSObjectInput.
		if(!(input instanceof PDSObjectInput))
		{
			
			this.contentVector = (Vector)input.readObject();
			this.hasContents = input.readBoolean();
			this.httpVector = (Vector)input.readObject();
			this.operation = (HttpContentOperation)input.readObject();
		}

		return true;
	}

	static
	{
	 try
	 {
	     // The verbose property defaults to true; when it is on and debug logging is off, the
	     // logger is raised to DEBUG.
	     boolean defaultVal = true;
	     WTProperties p = WTProperties.getLocalProperties();
	     boolean isVerbose = p.getProperty("wt.workflow.forum.verbose", defaultVal);
	     VERBOSE = isVerbose;
	     if(VERBOSE && !logger.isDebugEnabled())
	         logger.setLevel(Level.DEBUG);
	 }
	 catch(Throwable t)
	 {
	     logger.error((new StringBuilder()).append("Error initializing ")
	         .append(wt.workflow.forum.StandardForumService.class.getName()).toString(), t);
	     // Any failure is logged and rethrown, so the class fails to initialize.
	     throw new ExceptionInInitializerError(t);
	 }
	 }
        
    @Override
	protected void initialize() throws WTException {
		// The no-argument initialize only sets the session principal as owner; subject, topic,
		// container and domain are set by the three-argument form.
		setOwnership(Ownership.newOwnership(SessionHelper.manager.getPrincipal()));
	}
    
    public boolean isDraft()
    {
        Integer state = getState();
        // A null state counts as not a draft.
        if(state == null)
            return false;
        else
            return state.intValue() == 2;
    }

    public void setDraft()
        throws WTPropertyVetoException
    {
        setState(2);
    }

    public void postDraft()
        throws WTPropertyVetoException
    {
        setState(3);
    }

}
