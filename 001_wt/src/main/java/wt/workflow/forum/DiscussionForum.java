/*
 * Represents a discussion forum as a persistable object and runs its own database work: QuerySpec
 * queries keyed on this forum's object identifier fetch its topics, the root postings of each
 * topic, the bookmarks attached to postings, and the current user's ForumCookie. The factory
 * methods build a blank instance and call initialize, which sets the name and owner and, in the
 * three-argument form, the container and domain derived from the primary subject. Read tracking
 * goes through getUserCookie, which markPostingsRead and persistUserCookie consult to choose
 * between inserting and updating a cookie. Closing the forum and writing cookies use
 * PersistenceServerHelper, and getSubject uses SERVER to choose between the server-side and
 * client-side lookup.
 */
package wt.workflow.forum;

import com.ptc.windchill.annotations.metadata.ForeignKeyRole;
import com.ptc.windchill.annotations.metadata.GenAsPersistable;
import com.ptc.windchill.annotations.metadata.GeneratedForeignKey;
import com.ptc.windchill.annotations.metadata.GeneratedProperty;
import com.ptc.windchill.annotations.metadata.GetAccess;
import com.ptc.windchill.annotations.metadata.MyRole;
import com.ptc.windchill.annotations.metadata.PropertyAccessors;
import com.ptc.windchill.annotations.metadata.PropertyConstraints;

import java.io.IOException;
import java.io.ObjectInput;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

import wt.access.AccessControlHelper;
import wt.access.AccessPermission;
import wt.access.NotAuthorizedException;
import wt.admin.AdminDomainRef;
import wt.admin.DomainAdministered;
import wt.enterprise.RevisionControlled;
import wt.events.KeyedEvent;
import wt.fc.ObjectVector;
import wt.fc.ObjectVectorIfc;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
import wt.folder.CabinetBased;
import wt.identity.IdentityFactory;
import wt.inf.container.WTContained;
import wt.inf.container.WTContainer;
import wt.inf.container.WTContainerHelper;
import wt.inf.container.WTContainerRef;
import wt.log4j.LogR;
import wt.method.RemoteMethodServer;
import wt.notify.NotificationSubscription;
import wt.org.WTPrincipal;
import wt.ownership.Ownership;
import wt.ownership.OwnershipHelper;
import wt.query.ClassAttribute;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.query.WhereExpression;
import wt.session.SessionHelper;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.util.WTProperties;
import wt.util.WTPropertyVetoException;
import wt.workflow.notebook.Bookmark;

/**
 * The DiscussionForum serves as the container for discussions between 
 * and among members of an organization.
 * <p>A DiscussionForum can be closed, i.e. made read-only by the service.</p>
 * <p>Each DiscussionForum contains a sub-tree of DiscussionTopics.</p>
 */
@GenAsPersistable(
    superClass=Discussion.class,
    interfaces={Forum.class},		
    properties={
        @GeneratedProperty(name="closed",
                           type=boolean.class, 
                           javaDoc="Indicates whether or not the DiscussionForum is read only."),
        @GeneratedProperty(name="description",
                           type=String.class, 
                           javaDoc="The description of the DiscussionForum."),
        @GeneratedProperty(name="name",
                           type=String.class, 
                           javaDoc="The name of the DiscussionForum.")
    },
    versions={2368250364495896718L},
    foreignKeys={
        @GeneratedForeignKey(name="ForumDefInstanceLink", 
                             myRoleIsRoleA=false, 
                             myRole=@MyRole(name="instance", 
                                            cascade=false,
                                            accessors=@PropertyAccessors(getAccess=GetAccess.PRIVATE)), 
                             foreignKeyRole=@ForeignKeyRole(name="definition", 
                                                            cascade=false,
                                                            accessors=@PropertyAccessors(getAccess=GetAccess.PRIVATE), 
                                                            constraints=@PropertyConstraints(required=true),
                                                            type=DiscussionForumTemplate.class))
    }
  )
public class DiscussionForum
extends _DiscussionForum
{
    // The externalized field layout is read by readVersion2368250364495896718L, whose suffix
    // matches the versions entry in the class annotation, not by this constant.
    static final long serialVersionUID = 1;

    /** The logger. */
    private static final Logger logger = LogR.getLogger(CLASSNAME);

    /** Emit verbose debug messages. */
    private static boolean VERBOSE = false;

    /** Are we in the server or not. */
    static final boolean SERVER = RemoteMethodServer.ServerFlag;

    /**
     * Initialize.
     */
    static
    {
        // Any failure here is rethrown as ExceptionInInitializerError, so the class fails to load
        // instead of running with a partly configured logger.
        try
        {
            // The second argument is the default used when the property is unset, so verbose
            // logging is on unless wt.workflow.forum.verbose is explicitly false.
            VERBOSE = WTProperties.getLocalProperties().getProperty("wt.workflow.forum.verbose", true);
            // The level is only raised; a logger that already has debug enabled keeps its
            // configured level.
            if (VERBOSE && !logger.isDebugEnabled())
            {
                logger.setLevel(Level.DEBUG);
            }
        }
        catch (Throwable t)
        {
            logger.error("Error initializing " + DiscussionForum.class.getName(), t);
            throw new ExceptionInInitializerError(t);
        }
    }

    /**
	 * Creates a DiscussionForum.
     * @param name The name of the DiscussionForum. This name will be set in the DiscussionForum. 
     * @exception WTException Thrown if it is not possible to create the DiscussionForum.
	 */
	public static DiscussionForum newDiscussionForum(String name)
	    throws WTException
	{
		// The no-argument constructor leaves the fields unset, so initialize must run before the
		// instance is used; nothing is stored in the database here, so the caller persists it.
		DiscussionForum instance = new DiscussionForum();
		instance.initialize(name);
		return instance;
	}

	
	/**
	 * Initialize this instance.
     * @param name The name of the DiscussionForum.
     * @exception WTException Thrown if initialization fails.
	 */
	protected void initialize(String name)
	    throws WTException
	{
        try
        {
            setName(name);
            // The owner is always the principal of the current session, not a value supplied by
            // the caller.
            setOwnership(Ownership.newOwnership(SessionHelper.manager.getPrincipal()));
        }
        catch (WTPropertyVetoException wtpve)
        {
            // Property vetoes from the setters are wrapped so callers only handle WTException.
            throw new WTException(wtpve);
        }
	}




    /**
     * Returns an Enumeration of the DiscussionTopics attached to the DiscussionForum. The Topics are ordered in ascending order of the name attribute.
     */
    
    public Enumeration getTopics() throws WTException {



        QuerySpec curQuerySpec;
        SearchCondition mySearchCondition;


            //get the topics of this forum
            curQuerySpec = new QuerySpec(DiscussionTopic.class);

            // Topics are matched on forumReference equal to this forum's object identifier, so
            // only topics stored against this persisted forum are returned.
            mySearchCondition = new SearchCondition(DiscussionTopic.class,
                                                    "forumReference.key",
                                                    SearchCondition.EQUAL,
                                                    PersistenceHelper.getObjectIdentifier(this));
            curQuerySpec.appendWhere(mySearchCondition, 0);

            // The final false is the descending flag, which gives the ascending name order stated
            // in the Javadoc.
            curQuerySpec.appendOrderBy(DiscussionTopic.class, "name", false);


	Enumeration  enumResult = PersistenceHelper.manager.find(curQuerySpec);


    return enumResult;
    
    
    }
    
    
    
    // Builds a map from each topic of this forum to its root postings, that is postings without a
    // parent, in creation order. Non-administrators see a posting only when the state filter below
    // admits it. A topic with no qualifying root posting yields no join row and so is missing from
    // the map rather than mapped to an empty list.
    public Map<Object, List> getTopicsAndPostings() throws WTException {



        QuerySpec myQuerySpec = new QuerySpec();
        // Both classes are selected, so each result row is a Persistable[] with the topic at index
        // 0 and the posting at index 1, which is what the grouping loop below casts.
        int topicsIdx = myQuerySpec.appendClassList(DiscussionTopic.class, true);
        int postingsIdx = myQuerySpec.appendClassList(DiscussionPosting.class, true);
        
        
        Map hm = new HashMap();



	SearchCondition tempCond = new SearchCondition(DiscussionTopic.class,"forumReference.key","=",PersistenceHelper.getObjectIdentifier(this));
        // Restricts the topic side of the join to this forum's topics.
        myQuerySpec.appendWhere(tempCond,new int[]{topicsIdx});
        myQuerySpec.appendAnd();


        // Inner join between posting and topic ids; it is what drops topics that have no postings.
        SearchCondition myJoinCondition = new SearchCondition(DiscussionPosting.class, "theDiscussionTopicReference.key.id", 
                			      DiscussionTopic.class, "thePersistInfo.theObjectIdentifier.id");
        myQuerySpec.appendWhere(myJoinCondition, new int[] {postingsIdx, topicsIdx});


        // A root posting may have its parent id stored either as SQL NULL or as 0, so both tests
        // are ORed.
        SearchCondition parentPostingRefIsNull = new SearchCondition(new ClassAttribute(DiscussionPosting.class, "parentPostingReference.key.id"), SearchCondition.IS_NULL);

        myQuerySpec.appendAnd();
        // The parentheses keep the OR of the two root tests from binding with the neighbouring AND
        // conditions.
        myQuerySpec.appendOpenParen();

        myQuerySpec.appendWhere(parentPostingRefIsNull, new int[] {postingsIdx});

        myQuerySpec.appendOr();
        SearchCondition parentPostingIDZero = new SearchCondition(DiscussionPosting.class, "parentPostingReference.key.id", SearchCondition.EQUAL, new Long(0));
	myQuerySpec.appendWhere(parentPostingIDZero, new int[] {postingsIdx});

        myQuerySpec.appendCloseParen();


		
        // Non-administrators only see postings that are not deleted, or that they own
        WTContainerRef containerRef = WTContainerHelper.service.getExchangeRef();
        WTPrincipal user = SessionHelper.getPrincipal();
        // Administrator status is checked against the exchange container rather than against this
        // forum's container.
        boolean restrictResults = !WTContainerHelper.service.isAdministrator(containerRef, user);
        
        if(restrictResults){

            myQuerySpec.appendAnd();
            myQuerySpec.appendOpenParen();
                // A posting passes if its state is anything but 2, if its state is NULL, or if the
                // current user owns it. The separate NULL test is needed because a SQL inequality
                // never matches NULL.
                myQuerySpec.appendWhere(new SearchCondition(DiscussionPosting.class, "state", SearchCondition.NOT_EQUAL, 2), new int[] {postingsIdx});
                myQuerySpec.appendOr();
                myQuerySpec.appendWhere(new SearchCondition(new ClassAttribute(DiscussionPosting.class, "state"), SearchCondition.IS_NULL), new int[] {postingsIdx});
                myQuerySpec.appendOr();
                myQuerySpec.appendWhere(OwnershipHelper.getSearchCondition(DiscussionPosting.class, user, true),new int[] {postingsIdx});
            myQuerySpec.appendCloseParen();
            
        }
        
            
        // Ascending creation order; because rows are appended to each topic's list in arrival
        // order, every list ends up oldest first.
        myQuerySpec.appendOrderBy(DiscussionPosting.class, "thePersistInfo.createStamp", false);
        // The whole result is drained into a list before grouping.
        List qrsv = (List)Collections.list(PersistenceHelper.manager.find(myQuerySpec));
        
        List tempv = null;
        // group the postings by topic
        for (Iterator it = qrsv.iterator(); it.hasNext(); )
        {
            // Row layout follows the order of the two appendClassList calls above.
            Persistable[] pbj = (Persistable[]) it.next();
            DiscussionTopic tmpTopic = (DiscussionTopic)pbj[0];

            // ensure that only the direct descendants of the topic are added in the vector
            DiscussionPosting tmpPosting = (DiscussionPosting)pbj[1];
            
            
            // Grouping relies on DiscussionTopic equals and hashCode to recognise the same topic
            // across rows. Example: rows (T1,P1), (T1,P2), (T1,P1), (T2,P3) give {T1:[P1,P2],
            // T2:[P3]}, the repeated P1 row being dropped by the contains check.
            if(!hm.containsKey(tmpTopic)){
                tempv = new ArrayList();
            }else{
                tempv = (List)hm.get(tmpTopic);
            }    
            if(!tempv.contains(tmpPosting)) 
                tempv.add(tmpPosting);   
                

            // For an existing topic this stores the same list again, which leaves the map
            // unchanged.
            hm.put(tmpTopic, tempv);   
            tempv = null;        
        }

        return hm;



    }
    
    
    // Builds a map from each posting in this forum to the bookmarks attached to it through
    // PostingAttachmentLink. Postings with no attachment produce no row and are absent from the
    // map.
    public Map<Object, ObjectVectorIfc> getPostingsAndAttachments() throws WTException {



		Map hm = new HashMap();
		QuerySpec qSpec = new QuerySpec();

		// Only Bookmark and DiscussionPosting are selected, so each row holds the bookmark at
		// index 0 and the posting at index 1; the link and topic classes appear only to join.
		int bIndex = qSpec.appendClassList(Bookmark.class, true);
		int eIndex = qSpec.appendClassList(PostingAttachmentLink.class, false);
		int aIndex = qSpec.appendClassList(DiscussionPosting.class, true);
		int tIndex = qSpec.appendClassList(DiscussionTopic.class, false);
                
		// join bookmarks to attachment links on id
		WhereExpression expr1 = new SearchCondition(new ClassAttribute(
		    Bookmark.class,
		    "thePersistInfo.theObjectIdentifier.id"),
		    "=",
		    new ClassAttribute(
		        PostingAttachmentLink.class,
		        "roleBObjectRef.key.id"));

		qSpec.appendWhere(expr1, new int[] {bIndex, eIndex});
		qSpec.appendAnd();

		// join attachment links to postings
		WhereExpression expr2 = new SearchCondition(
                                        PostingAttachmentLink.class, "roleAObjectRef.key.id",
					DiscussionPosting.class, "thePersistInfo.theObjectIdentifier.id");
		qSpec.appendWhere(expr2, new int[] {eIndex, aIndex});
		qSpec.appendAnd();

		// join postings to topics on topic id
		WhereExpression expr3 = 
			new SearchCondition(
				new ClassAttribute(
					DiscussionPosting.class,
					"theDiscussionTopicReference.key.id"),
				"=",
				new ClassAttribute(
                                        DiscussionTopic.class,
					"thePersistInfo.theObjectIdentifier.id"));

		qSpec.appendWhere(expr3, new int[] {aIndex, tIndex});
		qSpec.appendAnd();
		
		//AND the search on the topic's Forum's id
		WhereExpression expr4 = 

			new SearchCondition(DiscussionTopic.class, "forumReference.key", 
					SearchCondition.EQUAL, PersistenceHelper.getObjectIdentifier(this));
		// No root-posting or state filter is applied here, unlike getTopicsAndPostings, so replies
		// and postings in any state contribute their bookmarks.
		qSpec.appendWhere(expr4, new int[] {tIndex});


		// There is no ORDER BY, so bookmark order inside each vector is whatever order the
		// database returns.
		QueryResult qrsv = PersistenceHelper.manager.find(qSpec);
		ObjectVectorIfc tmpV = null;
		// group the bookmarks by posting
		Object ob;
		while (qrsv.hasMoreElements()){
			ob = qrsv.nextElement();
			Persistable[] pbj = (Persistable[]) ob;        
			Bookmark tmpBookmark = (Bookmark)pbj[0];
			DiscussionPosting tmpPosting = (DiscussionPosting)pbj[1];
			// Like the topic grouping above, this depends on DiscussionPosting equals and
			// hashCode; a posting with bookmarks B1 and B2 ends up mapped to a vector [B1, B2].
			if ( !hm.containsKey(tmpPosting) )
				tmpV = new ObjectVector();
			else{
				tmpV = (ObjectVectorIfc) hm.get(tmpPosting);
			}

			tmpV.addElement(tmpBookmark);
			hm.put(tmpPosting, tmpV);  

		}
		return hm;

		}
    
    
    
    
    // Returns the cookie that records what the session user has read in this forum, or null when
    // the user has none yet.
    public ForumCookie getUserCookie() 
        throws WTException
    {
        // Find the current user's cookie.
        QuerySpec query = new QuerySpec(ForumCookie.class);            
        // The cookie must match both this forum and the session principal, so each user keeps a
        // separate cookie per forum.
        query.appendWhere(new SearchCondition(ForumCookie.class, 
                                              "forumReference.key",
                                              SearchCondition.EQUAL,
                                              PersistenceHelper.getObjectIdentifier(this)), 0);
        query.appendAnd();
        query.appendWhere(new SearchCondition(ForumCookie.class,
                                              "user.key",
                                              SearchCondition.EQUAL,
                                              PersistenceHelper.getObjectIdentifier(SessionHelper.manager.getPrincipal())), 0);
        // Runs through the server-side persistence manager, so this is meant for execution in the
        // method server.
        QueryResult qr = (QueryResult) PersistenceServerHelper.manager.query(query);
        if (logger.isDebugEnabled())
        {
            logger.debug("==>DF.getUserCookie()... found " + qr.size() + " cookies for current user");
        }
        
        ForumCookie cookie = null;
        // If several cookies match, only the first returned is used.
        if (qr.hasMoreElements())
        {
            cookie = (ForumCookie) qr.nextElement();
        }
        
        return cookie;
    }
    
    
    
    

    public Vector getUnreadPostings(Vector topicPO, Timestamp arg)
        throws WTException
    {
        return null;
    }

    // Only the owner may close the forum. The owner path restores the stored forum, sets closed
    // and updates it, then returns that restored object, so callers should use the return value.
    // Any other user causes an audit event and a NotAuthorizedException, and nothing is written.
    public DiscussionForum closeForum()
        throws NotAuthorizedException, WTException
    {
        DiscussionForum result = this;
        try
        {
            // First check to see if the current user has permission to do this
            if (OwnershipHelper.isOwnedBy(this, SessionHelper.manager.getPrincipal()))
            {
                DiscussionForum original = (DiscussionForum) PersistenceServerHelper.manager.restore(this);
                // Make the update
                original.setClosed(true);
                PersistenceServerHelper.manager.update(original);
                result = original;
            }
            else
            {
                // The principal's display identifier is the single message argument for both the
                // audit record and the exception, so both carry the same text.
                Object[] msgArgs = { SessionHelper.manager.getPrincipal().getDisplayIdentifier() };
                // Emit an audit record...
                AccessControlHelper.manager.emitAccessEvent("NOT_AUTHORIZED", 
                                                            this, 
                                                            AccessPermission.MODIFY,
                                                            new WTMessage("wt.workflow.forum.forumResource", "1", msgArgs));
                // ...and throw the exception.
                throw new NotAuthorizedException(null, "wt.workflow.forum.forumResource", "1", msgArgs);
            }
        }
        catch (WTPropertyVetoException wtpve)
        {
            // Only the localized message of the veto is kept here, whereas initialize wraps the
            // exception itself.
            throw new WTException(wtpve.getLocalizedMessage());
        }
        return result;
    }

    // Creates the user's cookie on the first call and overwrites it on later calls. Example: a
    // first call with postings [P1] and stamp S1 inserts a cookie holding both; a second call with
    // [P2] and S2 replaces them with [P2] and S2 rather than merging.
    public void markPostingsRead(Vector readPostings, Timestamp stamp)
        throws WTException
    {
        try
        {
            if (getUserCookie() == null)
            {
                ForumCookie newCookie = ForumCookie.newForumCookie(SessionHelper.manager.getPrincipalReference(), readPostings, stamp, this);
                PersistenceServerHelper.manager.insert(newCookie);
            }
            else
            {
                // getUserCookie is queried again here, so the restored cookie is the one stored in
                // the database at this moment.
                ForumCookie original = (ForumCookie) PersistenceServerHelper.manager.restore(getUserCookie());
                original.setLastRead(stamp);
                original.setReadPostings(readPostings);
                PersistenceServerHelper.manager.update(original);
            }
        }
        catch (WTPropertyVetoException wtpve)
        {
            throw new WTException(wtpve);
        }
    }

	// Inserts inputCookie and returns it when the user has no cookie; otherwise copies its
	// lastRead and readPostings onto the stored cookie, updates that cookie and returns it. In the
	// second case inputCookie itself is not stored.
	protected ForumCookie persistUserCookie(ForumCookie inputCookie)
	    throws WTException
	{
	    if (getUserCookie() == null)
	    {
	        PersistenceServerHelper.manager.insert(inputCookie);
	    }
	    else
	    {
	        ForumCookie original = (ForumCookie) PersistenceServerHelper.manager.restore(getUserCookie());
	        try
	        {
	            original.setLastRead(inputCookie.getLastRead());
	            original.setReadPostings(inputCookie.getReadPostings());
	        }
	        catch (WTPropertyVetoException wtpve)
	        {
	            throw new WTException(wtpve);
	        }
	        PersistenceServerHelper.manager.update(original);
	        return original;
	    }
	    return inputCookie;
	}

    // Fills the subscription with a subject and message localized from the forum name, a name
    // derived from the primary subject, immediate delivery and a non-mutable flag, and returns the
    // same object it was given.
    @Override
    public NotificationSubscription populateSubscription(NotificationSubscription ns)
       throws WTException
    {
        Object[] args = {getName()};
        try
        {
            ns.setSubject(WTMessage.getLocalizedMessage("wt.workflow.forum.forumResource", "7", args));
            ns.setMessage(WTMessage.getLocalizedMessage("wt.workflow.forum.forumResource", "8", args));
            // getSubject returns null when no subject link exists; instanceof fails on null, so
            // getSubscriptionName then takes its display-identifier branch.
            ns.setName(getSubscriptionName(getSubject())); 
            ns.setSendImmediate(true);
            ns.setMutable(false);
        }   
        catch (WTPropertyVetoException e)
        {
            throw new WTException(e);
        }
       return ns;
    }

    /**
	 * Returns the immediate topics of this forum together with all of their children.
	 */
    @Override
    public Vector getChildren()
        throws WTException
    {
		// Immediate topics come first, then each topic's children are appended topic by topic;
		// topics T1 and T2 with children c1 under T1 and c2 under T2 give [T1, T2, c1, c2].
		Vector v = new Vector();

		Vector immChildren = getOnlyImmediateChildren();
		v.addAll(immChildren);
		for (int i=0;i<immChildren.size();i++)
		{	
			DiscussionTopic curChild = (DiscussionTopic)immChildren.elementAt(i);
			Vector topVect = curChild.getChildren();		
			v.addAll(topVect);
		}

		return v;
	}


    public static DiscussionForum newDiscussionForum(
		String name, 
		SubjectOfForum primarySubject, 
		WTContainerRef inputContainerRef )
	    throws WTException
	{
	    DiscussionForum instance = new DiscussionForum();
	    instance.initialize(name, primarySubject, inputContainerRef);
	    return instance;
	}
	
	// Sets the name and owner, then chooses container and domain. A container subject becomes the
	// container and supplies its default domain, and inputContainerRef is ignored. A contained
	// subject supplies its own container. Any other subject keeps inputContainerRef. The domain,
	// unless already taken from a container subject, is the subject's own domain when it is
	// DomainAdministered, otherwise the chosen container's default domain.
	protected void initialize(
	    String name, 
	    SubjectOfForum primarySubject, 
	    WTContainerRef inputContainerRef )
	    throws WTException
	{
	    if (logger.isDebugEnabled())
	    {
	        logger.debug("DiscussionForum.initialize : IN ==> name : " + this.name + "; subject : " + primarySubject.getPersistInfo().getObjectIdentifier() + "; container : " + inputContainerRef);
	    }
	    
	    try
	    {
	        setName(name);
	        setOwnership(Ownership.newOwnership(SessionHelper.manager.getPrincipal()));
	        
	        // Now figure out what the container and the domain should be as per
            // the defaulting rules.
	        
	        WTContainerRef containerRef = inputContainerRef;
	        AdminDomainRef domainRef = null;
	        
	        if (primarySubject instanceof WTContainer)
	        {
	            WTContainer container = (WTContainer) primarySubject;
	            // The container reference is built from the subject itself, overriding
	            // inputContainerRef.
	            containerRef = WTContainerRef.newWTContainerRef(container);
	           // Setting domainRef here makes the fallback below run for a container subject only
	           // when that container has no default domain.
	           domainRef = ((WTContainer)containerRef.getObject()).getDefaultDomainReference();
	        }
            else if (primarySubject instanceof WTContained)
            {
                containerRef = ((WTContained) primarySubject).getContainerReference();
            }
	        
	        if (domainRef == null)
	        {
	            // On the non-DomainAdministered branch containerRef is dereferenced, so it must be
	            // non-null and refer to a WTContainer for such a subject.
	            domainRef = (primarySubject instanceof DomainAdministered) ? ((DomainAdministered) primarySubject).getDomainRef()
	                      : ((WTContainer) containerRef.getObject()).getDefaultDomainReference();
	        }
	        
	        setContainerReference(containerRef);
	        setDomainRef(domainRef);
	    }
	    catch (WTPropertyVetoException wtpve)
	    {
	        throw new WTException(wtpve);
	    }
	    
        if (logger.isDebugEnabled())
        {
            logger.debug("DiscussionForum.initialize : OUT ==> name : " + getName() + "; owner : " + getOwnership() + "; container : " + getContainerReference() + "; domain : " + getDomainRef());
        }
	}
	
    
    @Override
    public String getEventKey() {
    	// The key is built only from ForumServiceEvent and NEW_DISCUSSION, so every forum instance
    	// returns the same key.
    	return KeyedEvent.generateEventKey(ForumServiceEvent.class,
    	    "NEW_DISCUSSION");
    }

    // Runs the same query as getTopics, this forum's topics in ascending name order, but returns
    // them as a Vector, which getChildren iterates.
    @Override
    public Vector getOnlyImmediateChildren() throws WTException
    {		
	    logger.debug("DiscussionForum.getChildren() : IN");
		QuerySpec curQuerySpec = null;
		SearchCondition mySearchCondition;
		
		//get the topics of this forum
		curQuerySpec = new QuerySpec(DiscussionTopic.class);
	
		mySearchCondition = new SearchCondition(DiscussionTopic.class,
		                                        "forumReference.key",
                                                SearchCondition.EQUAL, 
                                                PersistenceHelper.getObjectIdentifier(this));
		curQuerySpec.appendWhere(mySearchCondition, 0);
		
		curQuerySpec.appendOrderBy(DiscussionTopic.class, "name", false);

		QueryResult curQueryResult = PersistenceHelper.manager.find(curQuerySpec);

        if (logger.isDebugEnabled())
        {
		    logger.debug("Found " + curQueryResult.size() + " children for " + getName());
	        
            logger.debug("DiscussionForum.getChildren() : OUT");
        }
		
		return curQueryResult.getObjectVectorIfc().getVector();
		
    }

    @Override
    public Vector getChildren(boolean showDeleted) throws WTException {
        return null;
    }
    
	/**
	 * Checks to see if the DiscussionForum is associated with a primary
	 * ForumSubject.
	 */
	@Override
	public boolean hasPrimary()
	    throws WTException
	{
        boolean result = false;
	    // Always uses the server-side expand, unlike getSubject, which switches on SERVER.
	    QueryResult qr = PersistenceServerHelper.manager.expand(this, "subject", ForumSubject.class, false);
        if (logger.isDebugEnabled())
	        logger.debug("DiscussionForum.hasPrimary() : IN; found " + qr.size() + " subjects for this forum");
	    // Stops at the first link marked primary; the result stays false when there are no links
	    // or none is primary.
	    while (qr.hasMoreElements())
	    {
	        Object obj = qr.nextElement();
	        if (obj instanceof ForumSubject)
	        {
	            ForumSubject subjectOfForum = (ForumSubject) obj;
	            if (subjectOfForum.isPrimary())
	            {
	                result = true;
	                break;
	            }
	        }
	    }
        logger.debug("DiscussionForum.hasPrimary() : OUT");
	    return result;
	}
	
	/**
	 * Returns the primary ForumSubject
	 */
	@Override
	public SubjectOfForum getSubject()
	    throws WTException
	{
	    QueryResult qr = null;
        // Server code expands the subject role directly, while client code navigates it through
        // the persistence manager.
        if (SERVER)
        {
            qr = PersistenceServerHelper.manager.expand(this, "subject", ForumSubject.class, false);
        }
        else
		    qr = PersistenceHelper.manager.navigate(this, "subject", ForumSubject.class, false);	    
	    Object subject = null;
	    while (qr.hasMoreElements())
	    {
	        subject = qr.nextElement();
	        
	        // If no link is primary, the loop ends on the last link and that link's subject is
	        // returned; null comes back only when there are no links.
	        if (((ForumSubject) subject).isPrimary())
            {
                break;
            }
	    }
	    return (subject != null) ? ((ForumSubject) subject).getSubject() : null;
	}

	@Override
	boolean readVersion2368250364495896718L(ObjectInput in, long osuid, boolean resolve)
	throws IOException, ClassNotFoundException
	{
		// When resolve is false the superclass fields are read first; the three fields must then
		// be read in the order closed, description, name, the order in which they were written.
		if(! resolve) {
			super_readExternal_DiscussionForum(in);
		}
			closed = in.readBoolean();
			description = (String)in.readObject();
			name = (String)in.readObject();
		return true;
	}
	
	// Chooses among three message forms. A subject that is both cabinet-based and
	// revision-controlled passes its name and version, for example {Bracket, A.1}, to key 103;
	// another cabinet-based subject passes only its name to key 102; any other subject passes its
	// display identifier to key 101.
	protected String getSubscriptionName(SubjectOfForum primarySubject)
	    throws WTException
	{
	    Object[] args = null;
	    String name = null;
	    if (primarySubject instanceof CabinetBased)
	    {
	        CabinetBased cabinetBased = (CabinetBased) primarySubject;
	        String subject = cabinetBased.getName();
	        if (primarySubject instanceof RevisionControlled)
	        {
	            RevisionControlled revisionControlled = (RevisionControlled) primarySubject;
	            // The version text is localized to the session locale, so the same subject can
	            // yield different subscription names for users with different locales.
	            String versionID = revisionControlled.getVersionDisplayIdentifier().getLocalizedMessage(SessionHelper.getLocale());
	            args = new Object[] {subject, versionID};
	            name = WTMessage.getLocalizedMessage("wt.workflow.forum.forumResource", "103", args);
	        }
	        else
	        {
	            args = new Object[] {subject};
	            name = WTMessage.getLocalizedMessage("wt.workflow.forum.forumResource", "102", args);
	        }
           
	    }
	    else
	    {
	        args = new Object[] { IdentityFactory.getDisplayIdentifier(primarySubject) };
            name = WTMessage.getLocalizedMessage("wt.workflow.forum.forumResource", "101", args);
	    }
	    
	    return name;
	}

}
