/*
 * Renders fragments of forum notification emails for the discussion object returned by getTarget.
 * Each public method that takes Properties, a Locale and an OutputStream writes one piece (target
 * name, label, posting body, owner link, header, reply link or forum link) to a PrintWriter from
 * getPrintWriter. The reply and forum links are built as NetmarketsHref URLs from the forum's
 * subject, with access enforcement switched off around the lookups and restored in finally blocks.
 * Externalization writes a version id before the superclass state, and reading dispatches on that
 * id so streams in older layouts can still be read.
 */
package wt.workflow.forum;

import com.ptc.windchill.classproxy.NmClassProxy;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Locale;
import java.util.Properties;
import java.util.ResourceBundle;

import org.apache.log4j.Logger;

import wt.facade.netmarkets.NetmarketsCommand;
import wt.facade.netmarkets.NetmarketsHref;
import wt.facade.netmarkets.NetmarketsType;
import wt.fc.EvolvableHelper;
import wt.fc.ReferenceFactory;
import wt.fc.WTObject;
import wt.inf.container.WTContainer;
import wt.inf.library.WTLibrary;
import wt.log4j.LogR;
import wt.notify.templateProcessor.BasicNotificationTemplateProcessor;
import wt.org.WTPrincipalReference;
import wt.ownership.Ownership;
import wt.pdmlink.PDMLinkProduct;
import wt.pds.PDSObjectInput;
import wt.projmgmt.admin.Project2;
import wt.session.SessionServerHelper;
import wt.util.HTMLEncoder;
import wt.util.LocalizableMessage;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.util.WTProperties;

public class ForumNotificationProcessor extends BasicNotificationTemplateProcessor implements Externalizable
{
    private static final String RESOURCE = "wt.workflow.forum.forumResource";
    private static final String CLASSNAME = ForumNotificationProcessor.class.getName();
    static final long serialVersionUID = 1;
    /**
     * Written first by writeExternal; readVersion compares the stream's leading long against it to
     * choose the current or the legacy read path.
     */
    public static final long EXTERNALIZATION_VERSION_UID = 4499440132877204671L;
    /**
     * A stream carrying this id makes readOldVersion return true without reading any further
     * fields for this class.
     */
    protected static final long OLD_FORMAT_VERSION_UID = 4405397063396909485L;

    public static final String POST_ACTION = "DiscussionPost";
    public static final String REPLY_AND_POST_ACTION = "ReplyAndPost";

    /**
     * These keys are the same literals that replyLink puts into the href parameter map ("proj",
     * "sub", "target").
     */
    public static final String PROJECT_QUERY_ATTRIBUTE = "proj";
    public static final String SUBJECT_QUERY_ATTRIBUTE = "sub";
    public static final String TARGET_QUERY_ATTRIBUTE = "target";
    public static final String TARGET_TYPE_QUERY_ATTRIBUTE = "targetType";


    /**
     * Assigned in the static initializer rather than here, because LogR.getLogger runs inside a
     * try whose failure is turned into an ExceptionInInitializerError.
     */
    private static final Logger logger;

    public void writeExternal(ObjectOutput objectoutput)
    				throws IOException
	{
		// The id must come before the superclass fields, since readExternal reads one long and
		// then picks how to read the rest.
		objectoutput.writeLong(EXTERNALIZATION_VERSION_UID);
		super.writeExternal(objectoutput);
	}


	public void readExternal(ObjectInput objectinput)
					throws IOException, ClassNotFoundException
	{
		// The top-level call passes thisIsSubObj false, so the superclass fields are read on the
		// current-id path.
		readVersion(this, objectinput, objectinput.readLong(), false, false);
	}


	/**
	 * Dispatches on the long read from the stream. The current id reads only the superclass state.
	 * Any other id goes through the legacy path. thisIsSubObj is true only on the nested call made from
	 * readOldVersion.
	 */
	protected boolean readVersion(ForumNotificationProcessor thisObj, ObjectInput objectinput, long thisVersion, boolean passThrough, boolean thisIsSubObj)
					throws IOException, ClassNotFoundException
	{
		boolean successful = true;
		if (thisVersion == EXTERNALIZATION_VERSION_UID) {
			successful = readVersionEXTERNALIZATION_VERSION_UID(objectinput, thisVersion, thisIsSubObj);

		}else {
			successful = readOldVersion(objectinput, thisVersion, passThrough, thisIsSubObj);


			// Only a persistent-store input asks for a rewrite, so an object read in a legacy
			// layout from a stored blob is queued to be saved again in the current format.
			if (objectinput instanceof PDSObjectInput)
				EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
		}
		return successful;
	}


	private boolean readOldVersion(ObjectInput objectinput, long thisVersion, boolean passThrough, boolean thisIsSubObj)
					throws IOException, ClassNotFoundException
	{
		boolean successful = true;
		// With the old-format id nothing more is read and the result stays true.
		if (thisVersion != OLD_FORMAT_VERSION_UID)
		{
			// On the nested call the superclass fields are already consumed, so an unknown id here
			// cannot be handed to the superclass and is rejected.
			if (thisIsSubObj)
                throw new InvalidClassException(CLASSNAME, (new StringBuilder()).append("Local class not compatible: stream classdesc externalizationVersionUID=").append(thisVersion)
					.append(" local class externalizationVersionUID=").append(EXTERNALIZATION_VERSION_UID).toString());
			// Any other unknown id is treated as the superclass's own version id. For example, a
			// stream that starts with the superclass id is fully read by this call, and no second
			// id is read afterwards.
			successful = super.readVersion(this, objectinput, thisVersion, false, false);


			// After the superclass has consumed its fields, a second id for this class follows,
			// unless passThrough is set or the stream carried that one superclass id. It is read with
			// thisIsSubObj true, so the superclass fields are not read a second time.
			if (successful && !passThrough)
				if (thisVersion != BasicNotificationTemplateProcessor.EXTERNALIZATION_VERSION_UID)
					readVersion(this, objectinput, objectinput.readLong(), false, true);

		}
		return successful;
	}


	private boolean readVersionEXTERNALIZATION_VERSION_UID(ObjectInput objectinput, long thisVersion, boolean thisIsSubObj)
					throws IOException, ClassNotFoundException
	{
		boolean successful = true;
		// Skipped on the nested call from readOldVersion, where the superclass has already read
		// its fields; there the current id just confirms the layout.
		if (!thisIsSubObj)
			super.readExternal(objectinput);
		return successful;
	}


	public void target(Properties properties, Locale locale, OutputStream outputstream) throws WTException {
        PrintWriter printwriter = getPrintWriter(outputstream, locale);
        WTObject target = getTarget();
        Discussion discussion = null;
        // A single space is printed when the target is null or is a Discussion that is neither a
        // topic nor a posting.
        String targetName = " ";
        if (target != null) {
             // A non-Discussion target gets the raw space and returns before the attribute
             // encoding below.
             if(!(target instanceof Discussion))
             {
                 printwriter.println(targetName);
                printwriter.flush();
                return;
             } else
             {
                 discussion = (Discussion)target;
                 if(discussion instanceof DiscussionTopic)
                     targetName = ((DiscussionTopic)discussion).getName();
                 else
                         if(discussion instanceof DiscussionPosting)
                             targetName = ((DiscussionPosting)discussion).getSubject();
        }           
   		}
        // The topic name or posting subject is encoded for an HTML attribute before output,
        // because it comes from user data.
        printwriter.println(HTMLEncoder.encodeForHTMLAttribute(targetName));
        printwriter.flush();
   	}
		
    public void getNewLabel(Properties properties, Locale locale, OutputStream outputstream) throws WTException {
        PrintWriter printwriter = getPrintWriter(outputstream, locale);
        WTObject target = getTarget();
        Discussion discussion = null;
        ResourceBundle resourcebundle = ResourceBundle.getBundle(RESOURCE, locale);
        // A non-Discussion or null target leaves discussion null, so it falls through to the
        // second resource key just like a posting does.
        if (target instanceof Discussion) {
            discussion = (Discussion)target;
        }
        if(discussion instanceof DiscussionTopic) {
            printwriter.println(resourcebundle.getString("97"));
        } else {
            printwriter.println(resourcebundle.getString("72"));
        }
        printwriter.flush();
    }

    public void netmarketsParentObjectLink(Properties properties, Locale locale, OutputStream outputstream)
        throws WTException
    {
        PrintWriter printwriter = getPrintWriter(outputstream, locale);
        WTObject target = getTarget();
        if(target == null) {
            printwriter.flush();
        } else {
            // This cast assumes any non-null target is a Discussion; findForum then resolves the
            // forum that owns it.
            Discussion discussion = (Discussion)target;
            DiscussionForum discussionforum = (DiscussionForum)ForumHelper.service.findForum(discussion);
            LocalizableMessage localizablemessage = (LocalizableMessage)discussionforum.getDisplayIdentity();
            localizablemessage.getLocalizedMessage(locale);
            // getForumURL returns an anchor, or an empty string when the forum has no subject.
            String forumUrl = getForumURL(discussionforum, locale);
            printwriter.print(forumUrl);
            printwriter.flush();
        }
    }

    public void discussionBody(Properties properties, Locale locale, OutputStream outputstream) throws WTException {
        PrintWriter printwriter = getPrintWriter(outputstream, locale);
        WTObject target = getTarget();
        DiscussionPosting discussionposting = null;
        if(target != null) {
            // Only postings have a message body; a topic or other target produces no output and no
            // flush.
            if(target instanceof DiscussionPosting)
                discussionposting = (DiscussionPosting)target;
            if(discussionposting != null) {
                printwriter.println("<tr><td align=\"right\" valign=\"top\"><b>");
                printwriter.println(WTMessage.getLocalizedMessage(RESOURCE, "75", null, locale));
                printwriter.println("</b></font></td>");
                printwriter.println("<td align=\"left\" valign=\"top\">");
                // The posting message goes through NmClassProxy.formatAsHTML before it is placed
                // into the table cell.
                printwriter.println(NmClassProxy.formatAsHTML(discussionposting.getMessage()));
                printwriter.println("</td></tr>");
                printwriter.flush();
            }
        }
    }

    public void objectOwnerLink(Properties properties, Locale locale, OutputStream outputstream) throws WTException {
        PrintWriter printwriter = getPrintWriter(outputstream, locale);
        WTObject target = getTarget();
        Discussion discussion = null;
        if (target != null) {
            // Assumes any non-null target is a Discussion; the owner's unique display identifier
            // and email are turned into a mail link by getPrincipalEmailLink.
            discussion = (Discussion)target;
            if (discussion != null) {
                Ownership ownership = discussion.getOwnership();
                WTPrincipalReference wtprincipalreference = ownership.getOwner();
                String ownerName = wtprincipalreference.getUniqueDisplayIdentifier();
                String email = wtprincipalreference.getEMail();
                printwriter.println(getPrincipalEmailLink(ownerName, email));
                printwriter.flush();
            }
        }
    }

    public void getEmailHeader(Properties properties, Locale locale, OutputStream outputstream) throws WTException {
        PrintWriter printwriter = getPrintWriter(outputstream, locale);
        WTObject target = getTarget();
        if(target != null) {
            // A topic and a posting each get their own localized header; any other non-null target
            // only flushes.
            if(target instanceof DiscussionTopic)
                printwriter.println(WTMessage.getLocalizedMessage(RESOURCE, "67", new String[0], locale));
            else
            if(target instanceof DiscussionPosting)
                printwriter.println(WTMessage.getLocalizedMessage(RESOURCE, "48", new String[0], locale));
            printwriter.flush();
        }
    }

    public void replyLink(Properties properties, Locale locale, OutputStream outputstream)
        throws WTException
    {
        if(logger.isDebugEnabled())
            logger.debug("ForumNotificationProcessor.replyLink () IN");
        PrintWriter printwriter = getPrintWriter(outputstream, locale);
        WTObject target = getTarget();
        if(logger.isDebugEnabled())
            logger.debug("::: Is Comment = " + (target instanceof DiscussionPosting) + "\t TREEVIEWANDREPLYPOSTINGENABLED = " + ForumUtil.TREEVIEWANDREPLYPOSTINGENABLED + "\t ReplyToComment = " + ForumUtil.REPLYTOCOMMENT);
        // No link is written when the target is not a Discussion. A posting also gets no link when
        // its reply feature is off: TREEVIEWANDREPLYPOSTINGENABLED decides when Flex is installed,
        // and REPLYTOCOMMENT decides otherwise. Topics always pass this check.
        if(!(target instanceof Discussion) || (target instanceof DiscussionPosting) && (ForumUtil.isFlexInstalled() ? !ForumUtil.TREEVIEWANDREPLYPOSTINGENABLED : !ForumUtil.REPLYTOCOMMENT))
            return;
        // The link text uses the same resource keys as getEmailHeader: one for a topic, the other
        // for a posting.
        String linkText = (target instanceof DiscussionTopic) ? WTMessage.getLocalizedMessage(RESOURCE, "67", new String[0], locale) : WTMessage.getLocalizedMessage(RESOURCE, "48", new String[0], locale);
        // Enforcement is switched off so that the forum and its subject can be read, and the
        // previous setting is restored in the finally block, even when an exception is thrown.
        boolean accessEnforced = SessionServerHelper.manager.setAccessEnforced(false);
        try
        {
            DiscussionForum discussionforum = (DiscussionForum)ForumHelper.service.findForum((Discussion)target);
            SubjectOfForum subjectofforum = discussionforum.getSubject();
            ReferenceFactory referencefactory = new ReferenceFactory();
            String subjectRef = referencefactory.getReferenceString(subjectofforum);
            // Projects, products and libraries are linked through the project view_forum command
            // and also get a "proj" parameter. Any other subject uses the forum discuss command.
            boolean containerSubject = (subjectofforum instanceof Project2) || (subjectofforum instanceof PDMLinkProduct) || (subjectofforum instanceof WTLibrary);
            String targetRef = referencefactory.getReferenceString(target);
            HashMap params = new HashMap();
            params.put("sub", subjectRef);
            // The subject reference is sent under both "sub" and "oid".
            params.put("oid", subjectRef);
            params.put("target", targetRef);
            params.put("emailReply", Boolean.TRUE.toString());
            NetmarketsHref netmarketshref;
            if(containerSubject)
            {
                netmarketshref = new NetmarketsHref(NetmarketsType.project, NetmarketsCommand.view_forum, subjectofforum);
                params.put("proj", subjectRef);
                netmarketshref.setParams(params);
            } else
            {
                netmarketshref = new NetmarketsHref(NetmarketsType.forum, NetmarketsCommand.discuss, subjectofforum);
                netmarketshref.setParams(params);
            }
            String href = netmarketshref.getHref();
            printwriter.print("<A id=\"FNProcessor04\"" + " HREF=\"" + href + "\"" + " target=\"newwindow\"" + ">" + linkText + "</A>");
            printwriter.flush();
        }
        catch(Exception exception)
        {
            logger.debug("Error occurred in ForumNotificationProcessor.replyLink..");
            logger.error(exception.getMessage());
            // Any failure, including a failed cast or lookup, is logged and rethrown as a
            // WTException, so nothing is printed for the link.
            throw new WTException(exception);
        }
        finally
        {
            SessionServerHelper.manager.setAccessEnforced(accessEnforced);
        }
        if(logger.isDebugEnabled())
            logger.debug("ForumNotificationProcessor.replyLink() OUT");
    }

    /**
     * Follows getParent upward until it returns null and casts the topmost Discussion to a forum,
     * so the chain must end at a DiscussionForum.
     */
    private DiscussionForum getParent(WTObject wtobject) throws WTException {
        Discussion discussion = null;
        Discussion parent = (Discussion)wtobject;
        do {
            discussion = parent;
            parent = (Discussion)discussion.getParent();
        } while(parent != null);
        return (DiscussionForum)discussion;
    }
    
    private String getForumLink(DiscussionForum discussionforum, Locale locale) throws WTException {
    	return getForumURL(discussionforum, locale);
    }

    private String getForumURL(DiscussionForum discussionforum, Locale locale)
        throws WTException
    {
        String url = "";
        // The early return for a null subject still passes through finally, so the enforcement
        // setting is restored on every exit.
        boolean accessEnforced = SessionServerHelper.manager.setAccessEnforced(false);
        try
        {
            SubjectOfForum subjectofforum = discussionforum.getSubject();
            if(subjectofforum == null)
                return url;
            NetmarketsHref netmarketshref;
            // Unlike replyLink, the choice here is based on any WTContainer rather than on three
            // specific types.
            if(subjectofforum instanceof WTContainer) {
                netmarketshref = new NetmarketsHref(NetmarketsType.project, NetmarketsCommand.view_forum, subjectofforum);
            } else {
                netmarketshref = new NetmarketsHref(NetmarketsType.forum, NetmarketsCommand.discuss, subjectofforum);
            }
            url = netmarketshref.getHref();
            if(url != null) {
                String linkText;
                if(subjectofforum instanceof Project2) {
                    // A Project2 gets one of two fixed labels depending on whether its pseudo type
                    // is TYPE_PROJECT. Any other subject's localized display identity is inserted
                    // into a parameterized label.
                    if(((Project2)subjectofforum).getPseudoType() == Project2.TYPE_PROJECT)
                        linkText = WTMessage.getLocalizedMessage(RESOURCE, "99", null, locale);
                    else
                        linkText = WTMessage.getLocalizedMessage(RESOURCE, "99_prg", null, locale);
                } else {
                    LocalizableMessage localizablemessage = (LocalizableMessage)((WTObject)subjectofforum).getDisplayIdentity();
                    String subjectName = localizablemessage.getLocalizedMessage(locale);
                    linkText = WTMessage.getLocalizedMessage(RESOURCE, "100", new String[] {
                        subjectName
                    }, locale);
                }
                // The href is wrapped in an anchor only when getHref returns non-null; otherwise
                // null is returned as the url.
                url = "<A id=\"FNProcessor05\" HREF=\"" + url + "\"" + ">" + linkText + "</A>";
            }
        }
        catch(Exception exception)
        {
            logger.debug("Error occurred in ForumNotificationProcessor.getForumURL..");
            logger.error(exception.getMessage());
            throw new WTException(exception);
        }
        finally
        {
            SessionServerHelper.manager.setAccessEnforced(accessEnforced);
        }
        return url;
    }

    static 
    {
        try
        {
            logger = LogR.getLogger(CLASSNAME);
            // Loading the local properties here means any failure surfaces as a class
            // initialization error rather than later, during rendering.
            WTProperties.getLocalProperties();
        }
        catch(Exception exception)
        {
            throw new ExceptionInInitializerError(exception);
        }
    }
}
