/*
 * Manages discussion forums attached to subject objects: it creates forums from templates, saves
 * topics, postings, forums and templates, and finds forums by subject. Class loading reads the
 * local properties and installed locales once, to fix the default template name and the template
 * XML paths. Startup runs as administrator and sets up the event propagation queue. New topics,
 * postings and forums are written inside a Transaction, and the identity is raised to
 * administrator only while saving. After commit, a new topic or posting is subscribed to its own
 * event key and a vetoable NEW_DISCUSSION event is dispatched. Forum lookups join DiscussionForum
 * to ForumSubjectLink on the subject's object id, or to IteratedForumSubjectLink on its branch id,
 * so any iteration of a versioned subject finds the same forums.
 */
package wt.workflow.forum;

import com.ptc.windchill.instassm.IAException;
import com.ptc.windchill.instassm.InstalledLocale;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.Serializable;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

import wt.access.AccessControlHelper;
import wt.access.AccessPermission;
import wt.access.NotAuthorizedException;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectReference;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
import wt.fc.WTObject;
import wt.fc.WTReference;
import wt.fc.WTStringMap;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTKeyedHashMap;
import wt.fc.collections.WTKeyedMap;
import wt.inf.container.LookupSpec;
import wt.inf.container.WTContained;
import wt.inf.container.WTContainer;
import wt.inf.container.WTContainerHelper;
import wt.inf.container.WTContainerRef;
import wt.log4j.LogR;
import wt.notify.DistributionList;
import wt.notify.Notifiable;
import wt.notify.NotificationHelper;
import wt.notify.NotificationSubscription;
import wt.notify.NotifySubscriptionRecipient;
import wt.notify.templateProcessor.EmailTemplateNotificationRequest;
import wt.org.UserNotFoundException;
import wt.org.WTPrincipal;
import wt.org.WTUser;
import wt.ownership.Ownership;
import wt.pom.ObjectIsStaleException;
import wt.pom.Transaction;
import wt.pom.UniquenessException;
import wt.projmgmt.admin.Project2;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.queue.ProcessingQueue;
import wt.queue.QueueHelper;
import wt.services.ManagerException;
import wt.services.ManagerService;
import wt.services.StandardManager;
import wt.session.SessionContext;
import wt.session.SessionHelper;
import wt.session.SessionServerHelper;
import wt.util.WTContext;
import wt.util.WTException;
import wt.util.WTProperties;
import wt.util.WTPropertyVetoException;
import wt.util.version.WindchillVersion;
import wt.util.xml.XMLUtilities;
import wt.vc.Iterated;
import wt.vc.VersionControlHelper;
import wt.vc.VersionForeignKey;
import wt.vc.VersionReference;
import wt.vc.wip.WorkInProgressHelper;
import wt.vc.wip.Workable;
import wt.workflow.collaboration.CollaborationHelper;
import wt.workflow.collaboration.CollaborationTemplate;
import wt.xml.XMLLob;

/**
 * The StandardForumService is an implementation of the
 * ForumService interface. It handles the notification
 * of discussions to all listeners.
 */
public class StandardForumService
    extends StandardManager
    implements ForumService, Serializable
{
    /**
     * Resource bundle holding the localized messages. The WTExceptions thrown here and the subject
     * and message keys of createNotification all use it.
     */
    private static final String RESOURCE = "wt.workflow.forum.forumResource";
    /**
     * Holds the logger category, and getConceptualClassname returns it.
     */
    private static final String CLASSNAME = StandardForumService.class.getName();//NOPMD
    private static final Logger logger = LogR.getLogger(CLASSNAME);
    /**
     * Starts as true, and the static block replaces it with the wt.workflow.forum.verbose
     * property. When true it forces DEBUG logging, prints locale-loading stack traces and is
     * passed on to ForumUtil.getSubject.
     */
    private static boolean VERBOSE = true;

    /** boolean switch for using the queue */
    @SuppressWarnings("FieldCanBeLocal")
    private static boolean USE_QUEUE = true;

    /** The name of the forum template that will be assumed when a forum template is not
     * explicitly chosen. */
    private static String DEFAULT_TEMPLATE_NAME = null;

    /** Forum template XML file path, configurable via
     * wt.workflow.forum.projectForumTemplateXMLFile. */
    private static String PROJECT_FORUM_TEMPLATE_PATH = null;

    /** Forum template XML file path, configurable via
     * wt.workflow.forum.objectForumTemplateXMLFile. */
    private static String OBJECT_FORUM_TEMPLATE_PATH = null;

    /** Queue name */
    private static final String EVENT_PROPOGATION_QUEUE_NAME =
        "forumEventPropogationQueue";

    /** Queue number of tries */
    private static final int NRETRIES = 10;

    /** Queue sleep time between NRETRIES */
    private static final int SLEEPTIME = 1;

    /**
     * Default queue interval.
     */
    private static long QUEUE_INTERVAL = 0;
    
    /** 
     * List of supported locales, e.g., en, ja. 
     */
    private static List<String> AVAILABLE_LOCALES = new ArrayList<String>();

    /**
     * Filled by startEventPropogationQueue during performStartupProcess. It stays null until then,
     * or when startup returns early because no administrator exists.
     */
    private ProcessingQueue eventPropogationQueue;
        
    /**
     * Runs once when the class loads. Any failure is logged and rethrown as
     * ExceptionInInitializerError, which leaves the class unusable in that JVM.
     */
    static
    {
        try
        {
        	WTProperties localProperties = WTProperties.getLocalProperties();
            // Defaults to true when the property is absent, so verbose output is on unless
            // switched off.
            VERBOSE = localProperties.getProperty("wt.workflow.forum.verbose", true);

            String homePath = localProperties.getProperty("wt.home");
            // Directory that holds the template XML files. When wt.xmlLoadFileDirectory is unset
            // it falls back to <wt.home>/loadXMLFiles.
            String loadXmlDirectory = localProperties.getProperty("wt.xmlLoadFileDirectory", homePath + File.separator + "loadXMLFiles");
                    
            try {
            	// Collects the language codes of the installed locales. The template file suffix
            	// chosen below is only used when the session language is in this list.
            	InstalledLocale[] installedLocales = WindchillVersion.getInstalledLocales();
            	for (int i = 0; i < installedLocales.length; ++i) {
            		String localeCode = installedLocales[i].getLocaleCode();
            		
            		// An installed "pseudo" locale is recorded as "ja", so the Japanese-suffixed
            		// template file becomes eligible.
            		if ("pseudo".equals(localeCode)) {
            			localeCode = "ja";
            		}
            		
            		AVAILABLE_LOCALES.add(localeCode);
            	}
            }
            catch (IAException iae) {
            	// A failure here is only logged, and the list may then be empty or partial. The
            	// locale suffix then falls back to "" and the unsuffixed template file is used.
            	logger.error("Failed to load installed locales.");
            	if (VERBOSE) {
            		iae.printStackTrace();
            	}
            }
            
            //determine the current locale
            String locale = WTContext.getContext().getLocale().getLanguage();
            //Simplified Chinese needs the full locale, e.g. zh_CN.
            if ("zh".equals(locale)) {
            	// For Chinese the full locale string, such as "zh_CN", is compared against the
            	// installed codes, not just "zh".
            	locale = WTContext.getContext().getLocale().toString();
            }
            
            String localeCode;
            // Example: session language "ja" with ja installed gives "_ja" and the file
            // objectForumTemplate_ja.xml. A language that is not installed gives "" and
            // objectForumTemplate.xml.
            if (AVAILABLE_LOCALES.contains(locale)) {
            	localeCode = "_" + locale;
            }
            else {
            	localeCode = "";
            }

            // Only printed when debug logging is already on, because the level is raised further
            // down.
            logger.debug("Using locale code=" + localeCode);

            // Without a property the default template name is "Default". getDefaultTemplate uses
            // this name both to look up the template and to name one it creates.
            DEFAULT_TEMPLATE_NAME = localProperties.getProperty("wt.workflow.forum.defaultForumTemplate", "Default");
            // Both path properties default to the same locale-suffixed objectForumTemplate file in
            // the load directory. Only an explicit property makes them differ.
            PROJECT_FORUM_TEMPLATE_PATH = localProperties.getProperty("wt.workflow.forum.projectForumTemplateXMLFile", loadXmlDirectory + File.separator + "objectForumTemplate" + localeCode + ".xml");
            OBJECT_FORUM_TEMPLATE_PATH = localProperties.getProperty("wt.workflow.forum.objectForumTemplateXMLFile", loadXmlDirectory + File.separator + "objectForumTemplate" + localeCode + ".xml");

            // Reads the queue interval property, which defaults to 300 when absent.
            QUEUE_INTERVAL = localProperties.getProperty("wt.workflow.forum.defaultQueueInterval", 300);
            
            //This would ensure that the "debug" messages are turned on if the
            //verbose flag is set to "true".
            if (VERBOSE && !logger.isDebugEnabled())
            {
                // Raises this category to DEBUG so the logger.debug traces throughout the class
                // print whenever verbose is on.
                logger.setLevel(Level.DEBUG);
            }
        }
        catch (Throwable t)
        {
            logger.error("Error initializing "
                        + StandardForumService.class.getName(), t);
            // Wrapping in ExceptionInInitializerError is the only way to report a failure from a
            // static initializer.
            throw new ExceptionInInitializerError(t);
        }
    }

    /**
     * Required method of the ION interface.
     *
     * @return the name of this class
     */
    public String getConceptualClassname()
    {
        return (CLASSNAME);
    }

    /**
     * Required method of the ION interface.
     *
     * @param service the ManagerService to configure with the supported
     * event types
     * @see ForumServiceEvent
     * @see ManagerService
     * @see ManagerService#addEventBranch(String, String, String)
     */
    public void registerEvents(ManagerService service)
    {
        // Registers the two ForumServiceEvent types so listeners can subscribe by event key.
        // Within this class, dispatchEvent only ever sends NEW_DISCUSSION.
        service.addEventBranch(ForumServiceEvent.generateEventKey(ForumServiceEvent.class, "NEW_DISCUSSION"), ForumServiceEvent.class.getName(), "NEW_DISCUSSION");
        service.addEventBranch(ForumServiceEvent.generateEventKey(ForumServiceEvent.class, "DISCUSSION_DELETED"), ForumServiceEvent.class.getName(), "DISCUSSION_DELETED");
    }
    /**
     * Required by the wt.services.StandardManager base class.
     * This method is called when the ManagerService starts up the first time.
     *
     * @throws ManagerException if services cannot be started
     */
    protected void performStartupProcess()
        throws ManagerException
    {
        if(logger.isDebugEnabled())
        {
            logger.debug("FORUM SERVICE STARTED");
        }
        // Opens a fresh session context so that setAdministrator does not change the caller's
        // identity. The saved context is put back in finally, whichever way the block exits.
        SessionContext ctx = SessionContext.newContext();
        try
        {
            try 
            {
                SessionHelper.manager.setAdministrator();
            }
            catch (UserNotFoundException unfe) 
            {
                if(logger.isEnabledFor(Level.ERROR))
                {
                    logger.error("StandardForumService : failed to set Administrator (ok if installation)");
                }
                // When no administrator user exists, as during installation, startup returns
                // quietly without creating the queue, and the finally block still restores the
                // context.
                return;
            }
            if (USE_QUEUE)
            {
                // USE_QUEUE is true and is not reassigned in this class, so the queue is started
                // whenever the administrator could be set.
                startEventPropogationQueue();
            }
        }
        catch (Exception e)
        {
            // Any other failure, including queue creation, is wrapped in ManagerException, which
            // reports that the service could not start.
            throw new ManagerException(this, e, "Couldn't initialize forum service.");
        }
        finally 
        {
          SessionContext.setContext(ctx);
        }
    }

    /**
     * returns an instance of the StandardForumService that may be used with
     * the ServiceFactory facility
     * @return an instance of the StandardForumService facility
     * @see ManagerService
     * @see "wt.services.ServiceManager.getManager"
     */
    public static StandardForumService newStandardForumService()
        throws WTException
    {
        StandardForumService service = new StandardForumService();
        // initialize comes from the StandardManager base class and must run before the service is
        // used. That is why the factory method calls it rather than returning the bare instance.
        service.initialize();
        return service;
    }

    /**
     * Links a forum to its subject. A second primary forum is rejected with resource key "9" and
     * the forum's display identifier. A link is only created when the subject has no ForumSubject
     * link yet, so a subject that is already linked is left unchanged without error. Iterated
     * subjects are linked at their latest iteration through IteratedForumSubjectLink, and all
     * other subjects through ForumSubjectLink.
     */
    public void addForum(DiscussionForum forum, SubjectOfForum subjectOfForum, boolean isPrimary)
       throws WTException, NotAuthorizedException
    {
        if(isPrimary && forum.hasPrimary())
        {
            Object args[] = new Object[1];
            args[0] = forum.getDisplayIdentifier();
            throw new WTException(RESOURCE, "9", args);
        }
        // Expands the subject to the objects at the "discussion" role of its ForumSubject links. A
        // non-empty result means a forum is already attached.
        QueryResult qr = PersistenceServerHelper.manager.expand(subjectOfForum, "discussion", ForumSubject.class, true);
        try
        {
            if(!qr.hasMoreElements())
            {
                ForumSubject forumSubject;
                if(subjectOfForum instanceof Iterated)
                {
                    // Always links to the latest iteration, even when the caller passed an older
                    // iteration. The cast requires that iteration to be an IteratedSubjectOfForum.
                    IteratedSubjectOfForum iterated = (IteratedSubjectOfForum)VersionControlHelper.getLatestIteration((Iterated)subjectOfForum);
                    forumSubject = IteratedForumSubjectLink.newIteratedForumSubjectLink(forum, iterated);
                    forumSubject.setPrimary(isPrimary);
                    SessionContext ctx = SessionContext.newContext();
                    try
                    {
                        // The identity is raised to administrator only if the administrator may
                        // READ the subject. Otherwise the save runs as the caller, whose own
                        // access rules then apply.
                        if(AccessControlHelper.manager.hasAccess(SessionHelper.manager.getAdministrator(), subjectOfForum, AccessPermission.READ))
                        {
                            SessionHelper.manager.setAdministrator();
                        }
                        PersistenceHelper.manager.save(forumSubject);
                    }
                    finally
                    {
                        // Restores the caller's session context even when the save fails, so the
                        // administrator identity never leaks out of this block.
                        SessionContext.setContext(ctx);
                    }
                }
                else
                {
                    // A non-iterated subject is linked by its object identity through a plain
                    // ForumSubjectLink.
                    forumSubject = ForumSubjectLink.newForumSubjectLink(forum, subjectOfForum);
                    forumSubject.setPrimary(isPrimary);
                    SessionContext ctx = SessionContext.newContext();
                    try
                    {
                        if(AccessControlHelper.manager.hasAccess(SessionHelper.manager.getAdministrator(), subjectOfForum, AccessPermission.READ))
                        {
                            SessionHelper.manager.setAdministrator();
                        }
                        PersistenceHelper.manager.save(forumSubject);
                    }
                    finally
                    {
                        SessionContext.setContext(ctx);
                    }
                }
            }
        }
        catch(WTPropertyVetoException wtpve)
        {
            // setPrimary can veto the value, and that veto is rethrown as a WTException.
            throw new WTException(wtpve);
        }
    }

    /**
     * An already persistent topic is just restored and updated, with no subscription and no event.
     * A new topic is saved inside a transaction, subscribed to its own event key and announced
     * with NEW_DISCUSSION after commit. The returned topic is the saved copy, which callers should
     * use instead of the argument.
     */
    public DiscussionTopic saveTopic(DiscussionTopic topic ) throws WTException,
                                                                    NotAuthorizedException
    {
        if(PersistenceHelper.isPersistent(topic))
        {
            // restore reloads the stored row before update writes the caller's object back over
            // it.
            PersistenceServerHelper.manager.restore(topic);
            PersistenceServerHelper.manager.update(topic);
        }
        else
        {
            // The save and the notification subscription share this transaction, so a failure in
            // either rolls both back.
            Transaction t = new Transaction();
            t.start();
            try
            {
                SessionContext ctx = SessionContext.newContext();
                try
                {
                    // The forum's subject may be null; in that case the save simply runs as the
                    // caller.
                    SubjectOfForum subjectOfForum = topic.getForum().getSubject();
                    if(subjectOfForum != null)
                    {
                        if(AccessControlHelper.manager.hasAccess(SessionHelper.manager.getAdministrator(), subjectOfForum, AccessPermission.READ))
                        {
                            SessionHelper.manager.setAdministrator();
                        }
                    }
                    // save returns the persisted instance, and that instance is needed for the
                    // reference and subscription built below.
                    topic = (DiscussionTopic)PersistenceHelper.manager.save(topic);
                }
                finally
                {
                    SessionContext.setContext(ctx);
                }
                ObjectReference objectReference = ObjectReference.newObjectReference(topic);
                // The subscription is filled from the topic itself. The recipient is the topic,
                // index 0, and the only event key is the topic's own, mapped to a null
                // WTStringMap.
                NotificationSubscription notificationSubscription = topic.populateSubscription(NotificationSubscription.newNotificationSubscription());
                NotifySubscriptionRecipient recipient = NotifySubscriptionRecipient.newNotifySubscriptionRecipient(topic, 0);
                HashMap hm = new HashMap();
                hm.put(topic.getEventKey(), (WTStringMap)null);
                NotificationHelper.manager.createObjectSubscription(notificationSubscription, recipient, objectReference, hm, false);

                t.commit();
                // Clearing t marks the commit as done, so the finally block does not roll back.
                // The event is dispatched after commit, so a failing or vetoing listener cannot
                // undo the saved topic.
                t = null;
                dispatchEvent("NEW_DISCUSSION", topic);
            }
            finally
            {
                if(t != null)
                {
                    t.rollback();
                }
            }
        }
        return topic;
    }

    /**
     * Returns an Enumeration over all top level discussions (DiscussionTopics) in this
     * forum.
     */
    public Enumeration getTopics(Discussion forum)
        throws WTException
    {
        Enumeration topics = null;
        if(forum instanceof DiscussionForum)
        {
            topics = ((DiscussionForum)forum).getTopics();
        }
        else if(forum instanceof DiscussionTopic)
        {
            topics = ((DiscussionTopic)forum).getTopics();
        }
        return topics;
    }

    /**
     * A persistent template is restored and then updated. A new template is always saved as
     * administrator, with no READ check against any subject, and the caller's context is restored
     * afterwards.
     */
    public CollaborationTemplate saveTemplate(CollaborationTemplate template)
        throws WTException
    {
        if(PersistenceHelper.isPersistent(template))
        {
            CollaborationTemplate obj = (CollaborationTemplate)PersistenceServerHelper.manager.restore(template);
            PersistenceServerHelper.manager.update(template);
        }
        else
        {
            SessionContext ctx;
            ctx = SessionContext.newContext();
            try
            {
                SessionHelper.manager.setAdministrator();
                PersistenceHelper.manager.save(template);
            }
            finally
            {
                SessionContext.setContext(ctx);
            }
        }
        return template;
    }

    /**
     * Follows the same path as saveTopic. The difference is that, before the first save, the
     * posting is stamped with a reference to the forum's subject taken from ForumUtil.getSubject.
     * Updates of an existing posting skip the stamping, the subscription and the event.
     */
    public DiscussionPosting savePosting(DiscussionPosting discussionPosting)
        throws WTException
    {
       if(PersistenceHelper.isPersistent(discussionPosting))
       {
           PersistenceServerHelper.manager.restore(discussionPosting);
           PersistenceServerHelper.manager.update(discussionPosting);
       }
       else
       {
           Transaction t = new Transaction();
           t.start();
           try
           {
               SessionContext ctx = SessionContext.newContext();
               try
               {
                   // The posting must already belong to a topic inside a forum; this chain is
                   // dereferenced without null checks up to the subject.
                   SubjectOfForum subjectOfForum = discussionPosting.getDiscussionTopic().getForum().getSubject();
                   if(subjectOfForum != null)
                   {
                       if(AccessControlHelper.manager.hasAccess(SessionHelper.manager.getAdministrator(), subjectOfForum, AccessPermission.READ))
                       {
                           SessionHelper.manager.setAdministrator();
                       }
                   }
                   WTReference subjectReference = ForumUtil.getSubject(discussionPosting, VERBOSE);
                   // A versioned subject is stored as a VersionReference and any other subject as
                   // an ObjectReference. The reference is set before save so the stored posting
                   // carries it.
                   if(subjectReference instanceof VersionReference)
                   {
                       discussionPosting.setSubjectVersionReference((VersionReference)subjectReference);
                   }
                   else
                   {
                       discussionPosting.setSubjectObjectReference((ObjectReference)subjectReference);
                   }
                   discussionPosting = (DiscussionPosting)PersistenceHelper.manager.save(discussionPosting);
               }
               finally
               {
                   SessionContext.setContext(ctx);
               }
               ObjectReference objectReference = ObjectReference.newObjectReference(discussionPosting);
               NotificationSubscription notificationSubscription = discussionPosting.populateSubscription(NotificationSubscription.newNotificationSubscription());
               NotifySubscriptionRecipient recipient = NotifySubscriptionRecipient.newNotifySubscriptionRecipient(discussionPosting, 0);
               HashMap hm = new HashMap();
               hm.put(discussionPosting.getEventKey(), (WTStringMap)null);
               NotificationHelper.manager.createObjectSubscription(notificationSubscription, recipient, objectReference, hm, false);

               t.commit();
               // Clearing t after commit keeps the finally block from rolling back. NEW_DISCUSSION
               // is raised only for postings that were committed.
               t = null;
               dispatchEvent("NEW_DISCUSSION", discussionPosting);
           }
           catch(WTPropertyVetoException wtpve)
           {
               // A veto from either reference setter aborts the save and, through the finally
               // block, rolls back the transaction.
               throw new WTException(wtpve);
           }
           finally
           {
               if(t != null)
               {
                   t.rollback();
               }
           }
       }
       return discussionPosting;
    }

    public Enumeration getForums(WTObject subject)
        throws WTException
    {
        // Delegates with mustBePrimary set to true.
        return getForums(subject, true);
    }

    /**
     * Runs in a single transaction. A new forum is saved and then linked to the subject as primary
     * through addForum. If linking fails, for example because the subject already has a primary
     * forum, the rollback also discards the new forum. An existing forum is only restored and
     * updated, and its links are left alone.
     */
    public DiscussionForum saveForum(SubjectOfForum subjectOfForum, DiscussionForum discussionForum)
        throws WTException
    {
        Transaction t = null;
        try
        {
            t = new Transaction();
            t.start();
            if(PersistenceHelper.isPersistent(discussionForum))
            {
                PersistenceServerHelper.manager.restore(discussionForum);
                PersistenceServerHelper.manager.update(discussionForum);
            }
            else
            {
                discussionForum = (DiscussionForum)PersistenceHelper.manager.save(discussionForum);
                addForum(discussionForum, subjectOfForum, true);
            }
            t.commit();
            t = null;
        }
        catch (NotAuthorizedException nae)
        {
            // NotAuthorizedException is rethrown as a plain WTException that keeps only the
            // localized message.
            throw new WTException(nae.getLocalizedMessage());
        }
        finally
        {
            if (t != null)
            {
                t.rollback();
            }
        }
        return discussionForum;
    }

    public DiscussionForum createForum(String templateName, String forumName, SubjectOfForum subjectOfForum)
        throws WTException
    {
        // Uses the classic container, both to look up the template and to hold the new forum.
        return createForum(templateName, forumName, subjectOfForum, WTContainerHelper.service.getClassicRef());
    }

    /**
     * Returns an Enumeration over all Postings in this
     * Topic.
     */
    public Enumeration getPostings(Discussion discussion)
        throws WTException
    {
        Enumeration postings = null;
        if (discussion instanceof DiscussionTopic)
        {
            postings = ( (DiscussionTopic)discussion).getPostings();
        }
        else if (discussion instanceof DiscussionPosting)
        {
            postings = ( (DiscussionPosting)discussion).getPostings();
        }
        else
        {
            // Any other Discussion type is a caller error and fails with an unchecked exception
            // naming the class.
            throw new RuntimeException("DiscussionTopic or DiscussionPosting expected : " + discussion.getClass().getName());
        }

        return postings;
    }

    public DiscussionForum createForum(CollaborationTemplate template, String name, SubjectOfForum subjectOfForum)
        throws WTException
    {
        // Creates the forum in the classic container.
        return createForum(template, name, subjectOfForum, WTContainerHelper.service.getClassicRef());
    }

    /**
     * Looks up a DiscussionForumTemplate by exact name within the scope that LookupSpec builds for
     * the container. With several matches only the first one returned by lookup is used, and with
     * none the result is null.
     */
    public DiscussionForumTemplate getTemplate(String name, WTContainerRef ref)
        throws WTException
    {
        if(logger.isDebugEnabled())
        {
            logger.debug("ForumService.getTemplate : IN; template : " + name + "; container : " + ref);
        }
        DiscussionForumTemplate template = null;
        QuerySpec qs = new QuerySpec(DiscussionForumTemplate.class);
        qs.appendWhere(new SearchCondition(DiscussionForumTemplate.class, "name", "=", name), new int[]{0});
        new LookupSpec(qs, ref);
        LookupSpec spec = new LookupSpec(qs, ref);
        try
        {
            // setFirstMatchOnly(false) asks the lookup for all matches, not just the first. A veto
            // of this setting is ignored, so the lookup still runs.
            spec.setFirstMatchOnly(false);
        }
        catch(WTPropertyVetoException wtpve)
        {}
        Enumeration objects = WTContainerHelper.service.lookup(spec);
        if(objects.hasMoreElements())
        {
            logger.debug("ForumService.getTemplate : OUT; template found");
            template = (DiscussionForumTemplate)objects.nextElement();
        }
        else
        {
            logger.debug("ForumService.getTemplate : OUT; template not found");
        }
        return template;
    }

    /**
     * Returns null for a null subject. A working copy is first replaced by its original, so forums
     * linked to the original are found. The query selects only the DiscussionForum column, and
     * each result row is flattened into the list. Example: two linked forums give two rows of one
     * element each, so the enumeration holds two forums.
     */
    public Enumeration getForums(WTObject subject, boolean mustBePrimary) throws WTException {
      if (logger.isDebugEnabled()) {
        logger.debug("\n--> Enter StandardForumService.getForums");
        logger.debug("subject: " + subject);
      }
      if (subject == null)
        return null; 
      // Working copies are not linked to forums themselves, so the lookup has to use the original
      // copy.
      if (subject instanceof Workable && WorkInProgressHelper.isWorkingCopy((Workable)subject)) {
        logger.debug("Getting the original copy");
        subject = (WTObject)WorkInProgressHelper.service.originalCopyOf((Workable)subject);
      } 
      QuerySpec qs = new QuerySpec();
      qs.setAdvancedQueryEnabled(true);
      int clIndex = qs.appendClassList(DiscussionForum.class, true);
      if (subject instanceof Iterated) {
        int clIndex2 = qs.appendClassList(IteratedForumSubjectLink.class, false);
        // Iterated subjects join on the link's branch id. Any iteration of the same version branch
        // therefore matches a link made to another iteration, such as the latest one linked by
        // addForum.
        qs.appendWhere(new SearchCondition(DiscussionForum.class, "thePersistInfo.theObjectIdentifier.id", IteratedForumSubjectLink.class, "roleAObjectRef.key.id"), new int[] { clIndex, clIndex2 });
        qs.appendAnd();
        qs.appendWhere(new SearchCondition(IteratedForumSubjectLink.class, "roleBObjectRef.key.branchId", "=", ((Iterated)subject).getBranchIdentifier()), new int[] { clIndex2 });
        if (logger.isDebugEnabled())
          logger.debug("subject's branch id: " + ((Iterated)subject).getBranchIdentifier()); 
      } else {
        int clIndex2 = qs.appendClassList(ForumSubjectLink.class, false);
        qs.appendWhere(new SearchCondition(DiscussionForum.class, "thePersistInfo.theObjectIdentifier.id", ForumSubjectLink.class, "roleAObjectRef.key.id"), new int[] { clIndex, clIndex2 });
        qs.appendAnd();
        // Non-iterated subjects match the link's object id exactly.
        qs.appendWhere(new SearchCondition(ForumSubjectLink.class, "roleBObjectRef.key.id", "=", subject.getPersistInfo().getObjectIdentifier().getId()), new int[] { clIndex2 });
      } 
      QueryResult qr = PersistenceServerHelper.manager.query(qs);
      ArrayList<Object> arrayList = new ArrayList(qr.size());
      while (qr.hasMoreElements()) {
        Object[] listOfForumsFound = (Object[])qr.nextElement();
        for (int i = 0; i < listOfForumsFound.length; i++)
          arrayList.add(listOfForumsFound[i]); 
      } 
      if (logger.isDebugEnabled()) {
        logger.debug("\nFound " + qr.size() + " forum(s)");
        logger.debug("--> Exit StandardForumService.getForums()");
      } 
      return Collections.enumeration(arrayList);
    }

    public DiscussionForumTemplate getDefaultTemplate()
        throws WTException
    {
        return getDefaultTemplate(WTContainerHelper.service.getClassicRef());
    }

    /**
     * Finds a forum to which a discussion belongs.
     * @param discussion The discussion whose parent forum is to be located.
     * @return The forum to which the discussion belongs.
     * @exception WTException Thown in the event of a system error.
    */
    public Forum findForum(Discussion discussion)
            throws WTException
    {
        // Walks up the parent chain until the first DiscussionForum. The argument itself is never
        // tested, because the loop calls getParent before checking. The chain must reach a forum,
        // since the loop has no other exit.
        Discussion temp = discussion; //NOPMD
        do
        {
            temp = (Discussion)temp.getParent();
        }
        while(!(temp instanceof DiscussionForum));
        DiscussionForum forum = (DiscussionForum)temp;
        // The refresh returns the current stored state of the forum instead of the instance
        // reached through the parent chain.
        return (Forum)PersistenceHelper.manager.refresh(forum);
    }

    /**
     * Finds a project for a forum.
     * @param forum The forum whose parent project is to be located.
     * @return The project with which the forum is associated.
     * @exception WTException Thown in the event of a system error.
     **/
    public Project2 findForumProject(Forum forum)
        throws WTException
    {
    	// Access enforcement is switched off so that the subject and its container can be read
    	// whatever the caller's rights are. The previous setting is restored in finally, including
    	// on the early returns.
    	boolean enforce = SessionServerHelper.manager.setAccessEnforced(false);
    	try{
	        SubjectOfForum subject = forum.getSubject();
	        subject = (SubjectOfForum)PersistenceHelper.manager.refresh(subject);
	        // The subject itself is returned when it is a project. A contained subject yields its
	        // container only when that container is a project, and every other case returns null.
	        if(subject instanceof Project2)
	        {
	            return (Project2)subject;
	        }
	        else if(subject instanceof WTContained)
	        {
	            WTContainer wtcontainer = ((WTContained)subject).getContainer();
	            if(wtcontainer instanceof Project2)
	            {
	                return (Project2)wtcontainer;
	            }
	            else
	            {
	                return null;
	            }
	        }
	        else
	        {
	            logger.debug("trying to find a project for a non contained object. return null now, but this needs to be fixed");
	            return null;
	        }
    	}finally{
    		SessionServerHelper.manager.setAccessEnforced(enforce);
    	}

    }

    /**
     * Creates a reply discussion hierarchy (tree) which is similar to that used in the database.
     * parent object identifier as the key, and a vector of children as the value.
     * @param discussion the discussion
     * @exception WTException
     */
    public HashMap getChildDiscussions(Discussion discussion, boolean recursive)
            throws WTException
    {
        // Builds a map from each parent's ObjectIdentifier to a Vector of its direct children,
        // starting at the given discussion. When getChildren returns null the map is empty.
        // Example: children A (parent D) and B (parent A) give D to [A] and A to [B].
        Vector allChildren = discussion.getChildren();
        if(allChildren != null)
        {
            HashMap h = new HashMap();
            Vector parent = new Vector();
            parent.add(discussion);
            constructDiscussionThread(parent, allChildren, h);
            return h;
        }
        // Discussions with no children also yield an empty map rather than null.
        return new HashMap();
    }

    public DiscussionForumTemplate getTemplate(String name)
        throws WTException
    {
        // Looks up the template in the classic container.
        return getTemplate(name, WTContainerHelper.service.getClassicRef());
    }

    /**
     * Resolves the template by name in the subject's own context: the subject itself when it is a
     * container, else its container, else ref. The forum is still created in ref. A missing
     * template raises resource key "5" with the template name.
     */
    public DiscussionForum createForum(String templateName, String name, SubjectOfForum subjectOfForum, WTContainerRef ref)
        throws WTException
    {
        logger.debug("ForumService.createForum() : IN");
        WTContainerRef wtcontainerref = ref;
        if( subjectOfForum instanceof wt.inf.container.WTContainer )
        {
            wtcontainerref = WTContainerRef.newWTContainerRef( (WTContainer)subjectOfForum );
        }
        else if(subjectOfForum instanceof WTContained)
        {
            wtcontainerref = ( (WTContained)subjectOfForum ).getContainerReference();
        }
        DiscussionForumTemplate template =
            (DiscussionForumTemplate)getTemplate(templateName, wtcontainerref);
        DiscussionForum forum = null;
        if(template != null)
        {
            forum = createForum(template, name, subjectOfForum, ref);
            logger.debug("ForumService.createForum() : OUT");
            return forum;
        }
        Object args[] = new Object[1];
        args[0] = templateName;
        throw new WTException(RESOURCE, "5", args);
    }

    public DiscussionForum createForum(CollaborationTemplate template, String name, SubjectOfForum subject, WTContainerRef container)
        throws WTException
    {
        // Only DiscussionForumTemplate is accepted, because populateContainer below builds a forum
        // structure from it.
        if(!(template instanceof DiscussionForumTemplate))
        {
            throw new WTException("Template must be instance of DiscussionForumTemplate");
        }
        DiscussionForum forum = null;
        Transaction t = null;
        try
        {
            t = new Transaction();
            t.start();
            // Forum creation, structure population and the primary link all share one transaction,
            // so a failure in any step leaves no partial forum behind.
            forum = DiscussionForum.newDiscussionForum(name, subject, container);
            if (name != null) {
                forum.setName(name);
            }
            // populateContainer fills the forum from the template, and its return value replaces
            // the local reference because it is the instance passed on to addForum.
            forum = (DiscussionForum)CollaborationHelper.service.populateContainer(forum, template);
            logger.debug("==> createStructure() successfull");
            addForum(forum, subject, true);
            t.commit();
            t = null;
            if(logger.isDebugEnabled())
            {
                logger.debug("ForumService.createForum; created forum with name : " + forum.getName() +
                            " for subject : " + ((Persistable) subject).getPersistInfo().getObjectIdentifier());
            }
            return forum;
        }
        catch(Exception exception)
        {
            // Every exception, WTException included, is wrapped in a new WTException, and the
            // finally block rolls back whatever was done.
            throw new WTException(exception);
        }
        finally
        {
            if(t != null)
            {
                t.rollback();
            }
        }
    }

    /**
     * Returns the template named DEFAULT_TEMPLATE_NAME in the container. If none exists, one is
     * built from the template XML file and saved as administrator. A project container reads
     * OBJECT_FORUM_TEMPLATE_PATH and any other container reads PROJECT_FORUM_TEMPLATE_PATH. A file
     * that is missing or unreadable raises a WTException and nothing is saved.
     */
    public DiscussionForumTemplate getDefaultTemplate(WTContainerRef ref)
        throws WTException
    {
        if(logger.isDebugEnabled())
        {
            logger.debug("ForumService.getDefaultTemplate : IN " +
                         "\n==> template name  : " + DEFAULT_TEMPLATE_NAME);
        }

        DiscussionForumTemplate template = getTemplate(DEFAULT_TEMPLATE_NAME, ref);
        if(template == null)
        {
            DiscussionForumTemplate defaultTemplate =
                    DiscussionForumTemplate.newDiscussionForumTemplate(ref);
            String xml = new String();
            try
            {
                // Read the template XML file into a string for the template structure.
                FileInputStream fis = null;
                Reader r = null;
                BufferedReader br = null;
                StringWriter sr = null;
                BufferedWriter bw = null;
                String line = null;

                try
                {
                    File forumTemplateFile;
                    // ref.getObject resolves the container, so the file choice depends on the
                    // stored container type.
                    if ( ref.getObject() instanceof Project2 )
                    {
                        forumTemplateFile = new File( OBJECT_FORUM_TEMPLATE_PATH );
                    }
                    else
                    {
                        forumTemplateFile = new File( PROJECT_FORUM_TEMPLATE_PATH );
                    }

                    fis = new FileInputStream(forumTemplateFile);
                    // The encoding is taken from the XML file itself, so the reader decodes
                    // characters the same way the file was written.
                    String encoding = XMLUtilities.getEncoding(forumTemplateFile);
                    r = new InputStreamReader(fis, encoding); // The encoding could be UTF-8 if file contains Chinese characters.
                    br = new BufferedReader(r);
                    sr = new StringWriter();
                    bw = new BufferedWriter(sr);

                    // readLine strips line terminators, so the lines are appended back to back
                    // with no separator between them.
                    while ( (line = br.readLine()) != null )
                    {
                        bw.write(line);
                    }
                    // Closing and then nulling each stream tells the finally block that it needs
                    // no second close.
                    br.close();
                    br = null;
                    bw.close();
                    bw = null;
                    xml = sr.toString();
                }
                catch(FileNotFoundException fnf)
                {
                    throw new WTException(fnf);
                }
                catch(IOException ioexep)
                {
                    throw new WTException(ioexep);
                }
                finally
                {
                    try
                    {
                        // Only the outermost open stream is closed, because closing a wrapping
                        // reader also closes the stream beneath it. The else branches cover a
                        // failure partway through opening.
                        if (br != null)
                        {
                            br.close();
                        }
                        else if (r != null)
                        {
                            r.close();
                        }
                        else if (fis != null)
                        {
                            fis.close();
                        }
                    }
                    catch (IOException ioe)
                    {
                        // Close failures are logged at debug level only and never replace an
                        // exception already thrown.
                        logger.debug("Forum load xml file : Failed to close reader or input stream.");
                    }

                    try
                    {
                        if (bw != null)
                        {
                            bw.close();
                        }
                        else if (sr != null)
                        {
                            sr.close();
                        }
                    }
                    catch (IOException ioe)
                    {
                        logger.debug("Forum load xml file : Failed to close writer.");
                    }
                }

                XMLLob xmllob = XMLLob.newXMLLob();
                // The XML text becomes the template's structure, and the template gets the default
                // name so that later lookups find it.
                xmllob.setContents(xml);
                defaultTemplate.setStructure(xmllob);
                defaultTemplate.setName(DEFAULT_TEMPLATE_NAME);
                // Saves with the administrator as the effective principal. setEffectivePrincipal
                // returns the previous principal, which is restored in finally.
                WTPrincipal currentUser =
                        SessionContext.setEffectivePrincipal(SessionHelper.manager.getAdministrator());
                try
                {
                    template = (DiscussionForumTemplate)CollaborationHelper.service.saveTemplate(defaultTemplate);
                }
                finally
                {
                    SessionContext.setEffectivePrincipal(currentUser);
                }
            }
            catch(WTPropertyVetoException wtpve)
            {
                throw new WTException(wtpve);
            }
        }
        if(logger.isDebugEnabled())
        {
            logger.debug("ForumService.getDefaultTemplate : IN" +
                         "\n==> found template : " + (template != null));
        }
        return template;
    }

    private void dispatchEvent(String event, Object object)
        throws WTException
    {
        // The object is refreshed first so that the event carries its committed state. It must be
        // Persistable, and with debug on also Notifiable.
        Persistable refreshedObject = (Persistable)PersistenceHelper.manager.refresh((Persistable)object);
        if(logger.isDebugEnabled())
        {
            logger.debug("ForumService.dispatchEvent : IN\n" +
                         "==> target : " + refreshedObject.getPersistInfo().getObjectIdentifier() + "; event set: " + ((Notifiable) refreshedObject).getEventSet());
        }
        ForumServiceEvent fse = new ForumServiceEvent(this, event, refreshedObject);
        // The event is vetoable and is dispatched through the manager service under its event key.
        // A listener that vetoes makes this call throw back to the saving method, after that
        // method has already committed.
        getManagerService().dispatchVetoableEvent(fse, fse.getEventKey());
    }

    /**
     * Distributes childrenDiscussions among parentDiscussions by matching each candidate's parent.
     * It then recurses with the children found as the new parents and the unmatched candidates as
     * the pool. Each recursion sees only candidates not yet placed, and a parent with no children
     * gets no map entry.
     */
    private void constructDiscussionThread(Vector parentDiscussions, Vector childrenDiscussions, HashMap discussionThread)
        throws WTException
    {
        for (int i = 0; i < parentDiscussions.size(); i++)
        {
            Discussion parent = (Discussion) parentDiscussions.elementAt(i);
            ObjectIdentifier parentOID = parent.getPersistInfo().getObjectIdentifier();
            Vector childrenDiscList = new Vector();
            Vector restDiscussionList = new Vector();
            for (int j = 0; j < childrenDiscussions.size(); j++)
            {
                Discussion candidate = (Discussion)childrenDiscussions.elementAt(j);
                // Parents are compared by persistent identity with isEquivalent, not by Java
                // object identity.
                if (PersistenceHelper.isEquivalent(candidate.getParent(), parent))
                {
                    childrenDiscList.add(candidate);
                }
                else
                    restDiscussionList.add(candidate);
            }

            if ( childrenDiscList.size() > 0)
            {
                discussionThread.put(parentOID, childrenDiscList);
                constructDiscussionThread(childrenDiscList, restDiscussionList, discussionThread);
            }
        }

    }

    protected void startEventPropogationQueue()
       throws WTException
    {
        // An existing queue with this name is reused. A new queue is created only when none
        // exists, and it is then switched to thread pool execution.
        this.eventPropogationQueue = QueueHelper.manager.getQueue(EVENT_PROPOGATION_QUEUE_NAME);
        if(this.eventPropogationQueue == null)
        {
            try
            {
                this.eventPropogationQueue = QueueHelper.manager.createQueue(EVENT_PROPOGATION_QUEUE_NAME);
                this.eventPropogationQueue = (ProcessingQueue)QueueHelper.manager.enableThreadPoolExecution(this.eventPropogationQueue);
            }
            catch(ObjectIsStaleException objectIsStaleException)
            {
                // ObjectIsStaleException and UniquenessException during creation mean that a queue
                // with this name now exists, so it is fetched rather than treated as a failure.
                this.eventPropogationQueue = QueueHelper.manager.getQueue(EVENT_PROPOGATION_QUEUE_NAME);
            }
            catch(UniquenessException uniquenessException)
            {
                this.eventPropogationQueue = QueueHelper.manager.getQueue(EVENT_PROPOGATION_QUEUE_NAME);
            }
        }
    }

    /**
     * Gathers the forums of many subjects with at most two queries: one by branch ids for
     * versioned subjects and one by object ids for the others. References whose class is not a
     * SubjectOfForum are skipped. Both query results go into one WTHashSet, so a forum found twice
     * appears once.
     */
    public WTHashSet getForums(WTCollection subjects)
        throws WTException
    {
        logger.debug("\n\n------> Enter StandardForumService.getForums(WTCollection)");
        WTHashSet forums = new WTHashSet();
        Iterator refs = subjects.referenceIterator();
        // Both arrays are sized to the whole collection, because either kind of reference may make
        // up all of it. The counters record how many slots are filled.
        long branches[] = new long[subjects.size()];
        long objects[] = new long[subjects.size()];
        int branchCount = 0;
        int objectCount = 0;
        boolean debug = logger.isDebugEnabled();
        while(refs.hasNext())
        {
            WTReference ref = (WTReference) refs.next();
            if(SubjectOfForum.class.isAssignableFrom(ref.getReferencedClass()))
            {
              // A VersionReference gives its branch id straight from its key, without loading the
              // object.
              if(ref instanceof VersionReference)
              {
                logger.debug("target is a VersionReference");
                VersionReference version = (VersionReference) ref;
                VersionForeignKey fakey = (VersionForeignKey) version.getKey();
                branches[branchCount++] = fakey.getBranchId();
              }
              else if(Iterated.class.isAssignableFrom(ref.getReferencedClass()))
              {
                logger.debug("target is Iterated");
                // An object reference to an Iterated subject is resolved to read its branch id, so
                // the query matches links made to any iteration of that branch.
                Iterated subjectObject = (Iterated) ref.getObject();
                if (debug)
                {
                  logger.debug("object's branch id: " + subjectObject.getBranchIdentifier());
                }
                branches[branchCount++] = subjectObject.getBranchIdentifier();
              }
              else
              {
                logger.debug("target is not an iterated object");
                ObjectIdentifier key = (ObjectIdentifier) ref.getKey();
                objects[objectCount++] = key.getId();
              }
            }
        }

        if(branchCount > 0)
        {
            QuerySpec qs = new QuerySpec();
            int classesIndex[] = new int[2];
            classesIndex[0] = qs.appendClassList(DiscussionForum.class, true);
            classesIndex[1] = qs.appendClassList(IteratedForumSubjectLink.class, false);
            qs.appendWhere(new SearchCondition(DiscussionForum.class, "thePersistInfo.theObjectIdentifier.id", IteratedForumSubjectLink.class, "roleAObjectRef.key.id"), classesIndex);
            qs.appendAnd();
            // The array form of SearchCondition matches the link's branch id against every entry
            // of the array in one query.
            qs.appendWhere(new SearchCondition(IteratedForumSubjectLink.class, "roleBObjectRef.key.branchId", branches),
                            new int[]{classesIndex[1]});
            logger.debug(qs);
            forums.addAll(PersistenceServerHelper.manager.query(qs));
        }
        if(objectCount > 0)
        {
            QuerySpec qs = new QuerySpec();
            int classesIndex[] = new int[2];
            classesIndex[0] = qs.appendClassList(DiscussionForum.class, true);
            classesIndex[1] = qs.appendClassList(ForumSubjectLink.class, false);
            qs.appendWhere(new SearchCondition(DiscussionForum.class, "thePersistInfo.theObjectIdentifier.id", ForumSubjectLink.class, "roleAObjectRef.key.id"), classesIndex);
            qs.appendAnd();
            qs.appendWhere(new SearchCondition(ForumSubjectLink.class, "roleBObjectRef.key.id", objects),
                            new int[]{classesIndex[1]});
            logger.debug(qs);
            forums.addAll(PersistenceServerHelper.manager.query(qs));
        }
        if(logger.isDebugEnabled())
        {
            logger.debug("Found " + forums.size() + " forums");
            logger.debug("------> Exit StandardForumService.getForums");
        }
        return forums;
    }

    /**
     * Returns a map from each subject to a WTArrayList of the discussions linked to it. The list
     * is empty when a subject has no forum. Subjects are sorted into branch ids and object ids as
     * in getForums, but these queries select the link objects instead of the forums.
     */
    public WTKeyedMap getForumsMap(WTCollection subjects)
        throws WTException
    {
        logger.debug("\n\n------> Enter StandardForumService.getForumsMap(WTCollection)");
        WTArrayList forumSubjLinks = new WTArrayList();
        WTHashSet forums = new WTHashSet();
        Iterator refs = subjects.referenceIterator();
        long branches[] = new long[subjects.size()];
        long objects[] = new long[subjects.size()];
        int branchCount = 0;
        int objectCount = 0;
        boolean debug = logger.isDebugEnabled();
        while(refs.hasNext())
        {
            WTReference ref = (WTReference) refs.next();
            if(SubjectOfForum.class.isAssignableFrom(ref.getReferencedClass()))
            {
              if(ref instanceof VersionReference)
              {
                logger.debug("target is a VersionReference");
                VersionReference version = (VersionReference) ref;
                VersionForeignKey fakey = (VersionForeignKey) version.getKey();
                branches[branchCount++] = fakey.getBranchId();
              }
              else if(Iterated.class.isAssignableFrom(ref.getReferencedClass()))
              {
                logger.debug("target is Iterated");
                Iterated subjectObject = (Iterated) ref.getObject();
                if (debug)
                {
                  logger.debug("object's branch id: " + subjectObject.getBranchIdentifier());
                }
                branches[branchCount++] = subjectObject.getBranchIdentifier();
              }
              else
              {
                logger.debug("target is not an iterated object");
                ObjectIdentifier key = (ObjectIdentifier) ref.getKey();
                objects[objectCount++] = key.getId();
              }
            }
        }
        if(branchCount > 0)
        {
            QuerySpec qs = new QuerySpec();
            int classesIndex[] = new int[2];
            // Here the link class is the selected column and DiscussionForum only takes part in
            // the join, so each row yields ForumSubject links.
            classesIndex[0] = qs.appendClassList(DiscussionForum.class, false);
            classesIndex[1] = qs.appendClassList(IteratedForumSubjectLink.class, true);
            qs.appendWhere(new SearchCondition(DiscussionForum.class, "thePersistInfo.theObjectIdentifier.id", IteratedForumSubjectLink.class, "roleAObjectRef.key.id"), classesIndex);
            qs.appendAnd();
            qs.appendWhere(new SearchCondition(IteratedForumSubjectLink.class, "roleBObjectRef.key.branchId", branches),
                            new int[]{classesIndex[1]});
            logger.debug(qs);
            QueryResult results = PersistenceServerHelper.manager.query(qs);

            // Each result row is an Object array, and every element is added to the collected
            // links.
            while(results.hasMoreElements())
            {
                Object objectMap[] = (Object[])results.nextElement();
                for(int index=0; index<objectMap.length; index++)
                {
                    forumSubjLinks.add(objectMap[index]);
                }
            }
        }
        if(objectCount > 0)
        {
            QuerySpec qs = new QuerySpec();
            int classesIndex[] = new int[2];
            classesIndex[0] = qs.appendClassList(DiscussionForum.class, false);
            classesIndex[1] = qs.appendClassList(ForumSubjectLink.class, true);
            qs.appendWhere(new SearchCondition(DiscussionForum.class, "thePersistInfo.theObjectIdentifier.id", ForumSubjectLink.class, "roleAObjectRef.key.id"), classesIndex);
            qs.appendAnd();
            qs.appendWhere(new SearchCondition(ForumSubjectLink.class, "roleBObjectRef.key.id", objects),
                            new int[]{classesIndex[1]});
            logger.debug(qs);
            QueryResult results = PersistenceServerHelper.manager.query(qs);
            while(results.hasMoreElements())
            {
                Object objectMap[] = (Object[])results.nextElement();
                for(int index=0; index<objectMap.length; index++)
                {
                    forumSubjLinks.add(objectMap[index]);
                }
            }
        }
        if(logger.isDebugEnabled())
        {
            logger.debug("Found " + forums.size() + " forums");
            logger.debug("------> Exit StandardForumService.getForumsMap");
        }
        WTKeyedMap forumsMap = new WTKeyedHashMap();
        WTArrayList discussions = null;
        Iterator subjectsItr = subjects.iterator();
        Iterator forumSubjectLinkItr = forumSubjLinks.iterator();
        // Every subject is compared against every collected link. A match is a link whose subject
        // equals the subject, and the link's discussion is added. The cost grows with subjects
        // times links.
        while(subjectsItr.hasNext())
        {
            SubjectOfForum subject = (SubjectOfForum)((ObjectReference)subjectsItr.next()).getObject();
            // The link iterator is restarted for each subject, because a single pass consumes it.
            forumSubjectLinkItr = forumSubjLinks.iterator();
            discussions = new WTArrayList();
            while(forumSubjectLinkItr.hasNext())
            {
                ForumSubject forumSubject = (ForumSubject)((ObjectReference)forumSubjectLinkItr.next()).getObject();
                if(subject.equals(forumSubject.getSubject()))
                {
                    discussions.add(forumSubject.getDiscussion());
                }
            }
            // Each subject gets an entry even when no link matched, so callers can expect a key
            // for every subject.
            forumsMap.put(subject, discussions);
        }
        return forumsMap;
    }
    
    /* (non-Javadoc)
     * @see wt.workflow.forum.ForumService#createNotification(wt.notify.NotificationSubscription, wt.notify.DistributionList, java.lang.Object, java.lang.String, wt.ownership.Ownership)
     */
    public EmailTemplateNotificationRequest createNotification ( NotificationSubscription subscription, DistributionList distributionList, Object target, String event, Ownership ownership )
    throws WTException
    {
        EmailTemplateNotificationRequest notificationRequest = null;
        String subjectResource = null;
        String messageResource = null;

        if ( target instanceof DiscussionTopic ){
            subjectResource = "98";
            messageResource = "96";
        } else {
            subjectResource = "7";
            messageResource = "8";
        }

        notificationRequest = EmailTemplateNotificationRequest.newEmailTemplateNotificationRequest(distributionList, 
                ObjectReference.newObjectReference( (Persistable) target), true);
        notificationRequest.setSubscription(subscription);
        notificationRequest.setSubject(RESOURCE, subjectResource, null);
        notificationRequest.setEvent(event);
        notificationRequest.setMessage(RESOURCE, messageResource, null);

        String sender = Discussion.SENDER_EMAIL;
        WTPrincipal wtPrincipal = null;
        try {
            // A null ownership or owner throws NullPointerException, which is caught below and
            // leaves the default sender and no principal.
            wtPrincipal = (ownership.getOwner()).getPrincipal();
            if (wtPrincipal instanceof WTUser) {
                String eMail = ((WTUser) wtPrincipal).getEMail();
                // The address is parsed with InternetAddress, and an AddressException keeps the
                // default sender. Example: a malformed address leaves sender at
                // Discussion.SENDER_EMAIL, while the initiator is still set from the principal.
                if (eMail != null)
                   sender = (new InternetAddress(eMail)).getAddress();
            }
        } catch ( AddressException e) { // we'll use the default sender
        } catch ( NullPointerException e) { // we'll use the default sender
        }
        // The event initiator is set whenever a principal was found, even when its email was
        // missing or invalid.
        if (wtPrincipal != null) {
            notificationRequest.setEventInitiator(wtPrincipal.getUniqueDisplayIdentifier());
        }
        notificationRequest.setSender(sender);
        return notificationRequest;
    }
    
    /* (non-Javadoc)
     * @see wt.workflow.forum.ForumService#subscribeToNewDiscussionEvent(wt.workflow.forum.Discussion)
     */
    public void subscribeToNewDiscussionEvent ( Discussion discussion ) throws WTException
    {
        // Makes the same subscription that saveTopic and savePosting create for a new discussion,
        // inside its own transaction. NEW_DISCUSSION is dispatched only after commit.
        Transaction t = new Transaction();
        t.start();
        try
        {
            NotificationSubscription notificationSubscription = discussion.populateSubscription(NotificationSubscription.newNotificationSubscription());
            NotifySubscriptionRecipient recipient = NotifySubscriptionRecipient.newNotifySubscriptionRecipient( discussion, 0 );
            HashMap hm = new HashMap();
            hm.put(discussion.getEventKey(), (WTStringMap)null);
            // This call passes the discussion itself as the target, while saveTopic and
            // savePosting pass an ObjectReference to it.
            NotificationHelper.manager.createObjectSubscription( notificationSubscription, recipient, discussion, hm, false);
            t.commit();
            t = null;
            // t is cleared before dispatching, so a listener veto or failure here no longer rolls
            // back the committed subscription.
            dispatchEvent("NEW_DISCUSSION", discussion);
        }
        finally
        {
            if ( t != null )
            {
                t.rollback();
            }
        }
    }
}
