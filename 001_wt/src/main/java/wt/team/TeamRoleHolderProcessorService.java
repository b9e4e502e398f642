/*
 * Renders team role data of the current HTTPState context object as text for template pages, and
 * carries that state through Java externalization. getRoleParticipants takes the context's roles,
 * drops duplicates, and sorts their labels with locale collation. For each role it writes the
 * label, then its role targets, actor roles and principals, with principals as mailto links when
 * an email exists. getTeamIdentityLink writes the identity of the team of a LifeCycleManaged
 * context. The context accessors delegate to theState: the getters turn a NullPointerException
 * into null or 0, while the setters need setState called first. writeExternal writes a version
 * long and, outside PDS streams, the state; readExternal reads the version and picks the matching
 * reader.
 */
package wt.team;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

import wt.fc.EvolvableHelper;
import wt.htmlutil.HtmlUtil;
import wt.htmlutil.TemplateOutputStream;
import wt.lifecycle.LifeCycleManaged;
import wt.log4j.LogR;
import wt.org.WTPrincipal;
import wt.org.WTPrincipalReference;
import wt.pds.PDSObjectInput;
import wt.pds.PDSObjectOutput;
import wt.project.ActorRole;
import wt.project.Role;
import wt.templateutil.processor.HTTPState;
import wt.templateutil.processor.ProcessorService;
import wt.util.CollationKeyFactory;
import wt.util.LocalizableMessage;
import wt.util.SortedEnumeration;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.util.WTProperties;

/**
 * a TeamRoleHolderProcessorService instance.
 *
 * this is an implementation of ProcessorService which provides
 * methods necessary in order to show team role holder properties in a form
 * which thin client can view them.  These methods provide HTML links to
 * e-mail addresses of team role participants.
 */
public class TeamRoleHolderProcessorService implements ProcessorService, Externalizable {

    private static final String RESOURCE = "wt.team.teamResource";
    private static final String CLASSNAME = TeamRoleHolderProcessorService.class.getName();
    /**
     * Every context getter and setter reads or writes through this field. If it is unset,
     * getContextObj returns null and both render methods write nothing.
     */
    private HTTPState theState;

    static final long serialVersionUID = 1;
    /**
     * writeExternal writes this first and readVersion compares against it to choose the reader. A
     * stream carrying any other value is sent to readOldVersion instead.
     */
    public static final long EXTERNALIZATION_VERSION_UID = 957977401221134810L;
    /**
     * The only older stream version readOldVersion accepts. In that layout the state object
     * follows the version on every stream type.
     */
    protected static final long OLD_FORMAT_VERSION_UID = 717681110085829483L;
    
    /**
     * For PDS outputs only the version marker is written, so blob storage never holds the
     * HTTPState.
     */
    public void writeExternal(ObjectOutput output) throws IOException {
        output.writeLong(EXTERNALIZATION_VERSION_UID);

        if (!(output instanceof PDSObjectOutput)) {
            output.writeObject(theState);
        }
    }

    /**
     * Both false flags pass through to readVersion unchanged.
     */
    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        long version = input.readLong();
        readVersion(this, input, version, false, false);
    }

    /**
     * Returns the reader's result, which is true on every path that does not throw.
     */
    protected boolean readVersion(TeamRoleHolderProcessorService _this, ObjectInput input, long version, boolean diffVers, boolean passedSuper) throws IOException, ClassNotFoundException {

        if (version == EXTERNALIZATION_VERSION_UID) {
            return readVersion957977401221134810L(input, version, passedSuper);
        }

        // older formats are read here; unrecognized versions throw an exception
        boolean supResult = readOldVersion(input, version, diffVers, passedSuper);

        // Asks EvolvableHelper to rewrite the evolved blobbed object after an older format is read
        // from PDS storage.
        if (input instanceof PDSObjectInput) {
            EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
        }

        return supResult;
    }

    private boolean readOldVersion(ObjectInput input, long version, boolean diffVers, boolean passedSuper)
            throws IOException, ClassNotFoundException {

        boolean result = true;

        // Unlike the current format, this layout reads the state without checking the stream type.
        if (version == OLD_FORMAT_VERSION_UID) {
            theState = (HTTPState) input.readObject();
            return result;
        }

        // Any other version ends the read. The message carries both the stream's and the local
        // version numbers.
        throw new InvalidClassException(CLASSNAME,
                "Local class not compatible: stream classdesc externalizationVersionUID="
                        + version
                        + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
    }

    /**
     * Holds wt.team.verbose, false when unset; when true the class logger is raised to DEBUG.
     */
    private static final boolean VERBOSE;
    private static final Logger logger = LogR.getLogger(CLASSNAME);

    static {
        try {
            final WTProperties p = WTProperties.getLocalProperties();

            VERBOSE = p.getProperty("wt.team.verbose", false);

            // The level is only changed when debug is not already enabled, so an existing finer
            // setting is kept.
            if (VERBOSE && !logger.isDebugEnabled()) {
                logger.setLevel(Level.DEBUG);
            }

        } catch (Throwable t) {
            // The error is rethrown as ExceptionInInitializerError, so class initialization fails
            // rather than leaving the final VERBOSE unassigned.
            logger.error("Error reading wt.team.* properties", t);
            throw new ExceptionInInitializerError(t);
        }
    }

    /**
     * method which sends back participants associated with the various roles
     * of a given object which implements the WTRoleHolder2 interface as an
     * OutputStream.
     *
     * @param arguments - the parameters of this method are not used
     *
     * @param locale - represents the locale which the thin client
     *                 is currently operating in.
     *
     * @param stream - represents the destination of this method's
     *                 resulting string.
     */
    public void getRoleParticipants(Properties arguments, Locale locale, OutputStream stream) {
        // Collects all output, which is also logged on exit when debug is on.
        StringBuffer fieldContent = new StringBuffer();

        logger.debug("Enter RoleHolderProcessorService.getRoleParticipants");

        // Null when no state is set, which fails the instanceof test below, so nothing is written.
        Object roleHolder = this.getContextObj();

        //   make sure the current context object is a RoleHolder.
        if (!(roleHolder instanceof WTRoleHolder2)) {
            logger.debug("The current context object is not a WTRoleHolder - doing nothing");
        } else //   the context is a RoleHolder.  build the field string
        {
            //   get the principal participants
            Map rolePrincipal = null;

            try {
                // Keyed by Role; each value is a List of WTPrincipalReference, as the casts
                // further down require.
                rolePrincipal = ((WTRoleHolder2) roleHolder).getRolePrincipalMap();
            } catch (WTException ex) {
                logger.error("Error encountered trying to get the principal participants.", ex);
            }

            //   open a print writer for this method's output stream
            PrintWriter pw = this.getPrintWriter(stream, locale);

            //   initialize participants information.
            Enumeration roles = null;
            Vector v = null;

            try {
                v = ((WTRoleHolder2) roleHolder).getRoles();

                Vector vUniq = new Vector();

                // Keeps only the first occurrence of each role by equals, in the original order.
                // For example, [A, B, A] becomes [A, B].
                for (int i = 0; i < v.size(); i++) {
                    if (!vUniq.contains((Role) v.get(i))) {
                        vUniq.add(v.get(i));
                    }
                }

                roles = vUniq.elements();
            } catch (WTException ex) {
                logger.error("", ex);
                logger.debug("encountered error trying to get role list");
            }

            // displays holds one label per unique role for sorting. map turns a label back into
            // its Role.
            Vector displays = new Vector(v.size());
            HashMap map = new HashMap();

            while (roles.hasMoreElements()) {
                Role r = (Role) roles.nextElement();

                map.put(r.getDisplay(locale), r);
                displays.add(r.getDisplay(locale));
            }

            Object keys[] = map.keySet().toArray();
            int numRoles = map.size();
            // Orders the role labels with locale collation keys, so roles print in the locale's
            // alphabetical order.
            Enumeration a = new SortedEnumeration(displays.elements(), new CollationKeyFactory(locale));

            //   gather line item strings.
            StringBuffer prefix = new StringBuffer(new WTMessage(RESOURCE, "29", null).getLocalizedMessage(locale));
            // Localized resource strings: prefix and suffix wrap each role label, and delim
            // separates participants within one role.
            StringBuffer suffix = new StringBuffer(new WTMessage(RESOURCE, "9", null).getLocalizedMessage(locale));
            StringBuffer delim = new StringBuffer(new WTMessage(RESOURCE, "6", null).getLocalizedMessage(locale));

            while (a.hasMoreElements()) {
                // Counts participants of this role across all three sources, so delim goes only
                // between entries. For example, one role target and two principals give T, delim,
                // P1, delim, P2.
                int participantCount = 0;

                // Labels come out sorted, and map gives back the Role for each label.
                Role role = (Role) map.get(a.nextElement());

                // append the role label to the string.
                fieldContent.append(prefix);
                fieldContent.append(role.getDisplay(locale));
                fieldContent.append(suffix);

                //   see if the participant is an indirect role holder.
                if (roleHolder instanceof WTIndirectRoleHolder2) {
                    Enumeration rl = null;

                    try {
                        // Role targets are other Roles. Only their display labels are appended.
                        rl = ((WTIndirectRoleHolder2) roleHolder).getRoleTarget(role);
                    } catch (WTException ex) {
                        logger.error("", ex);
                        logger.debug("encountered error trying to get role participants");
                    }

                    while (rl.hasMoreElements()) {
                        if (participantCount > 0) {
                            fieldContent.append(delim);
                        }

                        participantCount++;
                        fieldContent.append(((Role) rl.nextElement()).getDisplay(locale));
                    }
                }

                if (roleHolder instanceof WTActorRoleHolder2) {
                    //   get the actor roles.
                    Map roleToActorRole = null;

                    try {
                        // Keyed by Role; each value is a List of ActorRole.
                        roleToActorRole = ((WTActorRoleHolder2) roleHolder).getRoleActorRoleMap();
                    } catch (WTException ex) {
                        logger.error("Error encountered trying to get the actor roles.", ex);
                    }

                    if (roleToActorRole != null) {
                        //   get the actor roles for the current role.
                        List actorRoles = (List) roleToActorRole.get(role);

                        if (actorRoles != null)   //   there are actor roles for the current role.  get the participants.
                        {
                            for (int j = 0; j < actorRoles.size(); j++) {
                                if (participantCount > 0) {
                                    fieldContent.append(delim);
                                }

                                participantCount++;
                                fieldContent.append(((ActorRole) actorRoles.get(j)).getDisplay(locale));
                            }
                        }
                    }
                }

                //   gather principal participants.
                WTPrincipal participant = null;
                WTPrincipalReference ref = null;
                // A role with no entry here gets no principals appended.
                List principals = (List) rolePrincipal.get(role);

                for (int i = 0; (principals != null) && (i < principals.size()); i++) {
                    //   if not first principal, put a delimiter between principals and append.
                    if (participantCount > 0) {
                        fieldContent.append(delim);
                    }

                    // The count rises even for a null entry, so a null element still puts a
                    // delimiter before the next principal. For example, [null, P] writes delim,
                    // then P.
                    participantCount++;

                    Object obj = principals.get(i);

                    if (obj != null) {
                        ref = (WTPrincipalReference) obj;

                        // getPrincipalEmailLink returns a mailto link when the reference has a
                        // non-empty email, and otherwise the display name.
                        if ((ref != null) && getPrincipalEmailLink(ref) != null) {
                            fieldContent.append(getPrincipalEmailLink(ref));
                        } else
                            fieldContent.append(((WTPrincipal) ref.getObject()).getName());
                    }
                }
            }

            // print out field content data.
            pw.println(fieldContent);
            // Flushes the writer so the text reaches the caller's stream. The stream itself is
            // left open.
            pw.flush();
        }

        // The check keeps the concatenated message from being built when debug is off.
        if (logger.isDebugEnabled()) {
            logger.debug("Exit RoleHolderProcessorService.getRoleParticipants " + fieldContent);
        }
    }

    /**
     * method which writes the identity of the Team of the context object
     * to an OutputStream.
     *
     * @param arguments - the parameters of this method are not used
     *
     * @param locale - represents the locale which the thin client
     *                 is currently operating in.
     *
     * @param stream - represents the destination of this method's
     *                 resulting string.
     */
    public void getTeamIdentityLink(Properties arguments, Locale locale, OutputStream stream) {
        String fieldContent = "";

        logger.debug("Enter TeamRoleHolderProcessorService.getTeamIdentityLink");

        Object roleHolder = this.getContextObj();

        //   make sure the current context object is LifeCycleManaged.
        if (!(roleHolder instanceof LifeCycleManaged)) {
            logger.debug("The current context object is not Life Cycle Managed - doing nothing");
        } else //   the context is a LifeCycleManaged.
        {
            // Only LifeCycleManaged contexts get here, and they are passed to
            // TeamHelper.service.getTeam.
            LifeCycleManaged managedObj = (LifeCycleManaged) roleHolder;

            //   open a print writer for this method's output stream
            PrintWriter pw = this.getPrintWriter(stream, locale);

            //   get the Team for the lifecycle managed.
            Team team = null;

            try {
                // On WTException the error is logged, team stays null, and nothing is written.
                team = TeamHelper.service.getTeam(managedObj);
            } catch (WTException ex) {
                logger.error("", ex);
                logger.debug("Error getting the team associated with the LCMD object");
            }

            // Output is written only when a team was found. Otherwise the stream gets nothing.
            if (team != null) {
                // print out the team identity.
                pw.println(team.getIdentity());
                pw.flush();
            }
        }

        if (logger.isDebugEnabled()) {
            logger.debug("Exit TeamRoleHolderProcessorService.getTeamIdentityLink " + fieldContent);
        }
    }

    public HTTPState getState() {
        return theState;
    }

    public void setState(HTTPState s) {
        theState = s;
    }

    public String getContextAction() {
        // Like the other getters, this turns a NullPointerException, such as one from an unset
        // state, into null.
        try {
            return getState().getContextAction();
        } catch (NullPointerException e) {
            return null;
        }
    }

    public void setContextAction(String s) {
        // None of the setters guard against an unset state, so each throws NullPointerException
        // until setState is called.
        getState().setContextAction(s);
    }

    public Object getContextObj() {
        try {
            return getState().getContextObj();
        } catch (NullPointerException e) {
            return null;
        }
    }

    public void setContextObj(Object o) {
        getState().setContextObj(o);
    }

    public String getContextClassName() {
        try {
            return getState().getContextClassName();
        } catch (NullPointerException e) {
            return null;
        }
    }

    public void setContextClassName(String s) {
        getState().setContextClassName(s);
    }

    public Properties getContextProperties() {
        try {
            return getState().getContextProperties();
        } catch (NullPointerException e) {
            return null;
        }
    }

    public void setContextProperties(Properties p) {
        getState().setContextProperties(p);
    }

    public java.util.Vector getResponseExceptions() {
        try {
            return getState().getResponseExceptions();
        } catch (NullPointerException e) {
            return null;
        }
    }

    public void setResponseExceptions(java.util.Vector v) {
        getState().setResponseExceptions(v);
    }

    public void addToResponseExceptions(Exception e) {
    }

    public java.util.Vector getResponseFooters() {
        try {
            return getState().getResponseFooters();
        } catch (NullPointerException e) {
            return null;
        }
    }

    public void setResponseFooters(java.util.Vector v) {
        getState().setResponseFooters(v);
    }

    public void addToResponseFooters(LocalizableMessage message) {
    }

    public java.util.Vector getResponseHeaders() {
        try {
            return getState().getResponseHeaders();
        } catch (NullPointerException e) {
            return null;
        }
    }

    public void setResponseHeaders(java.util.Vector v) {
        getState().setResponseHeaders(v);
    }

    public void addToResponseHeaders(LocalizableMessage message) {
    }

    public java.util.Vector getResponseMessages() {
        try {
            return getState().getResponseMessages();
        } catch (NullPointerException e) {
            return null;
        }
    }

    public void setResponseMessages(java.util.Vector v) {
        getState().setResponseMessages(v);
    }

    public void addToResponseMessages(LocalizableMessage message) {
    }

    public String getResponseString() {
        try {
            return getState().getResponseString();
        } catch (NullPointerException e) {
            return null;
        }
    }

    public void setResponseString(String s) {
        getState().setResponseString(s);
    }

    public int getStatus() {
        // Falls back to status 0 when the state is missing.
        try {
            return getState().getStatus();
        } catch (NullPointerException e) {
            return 0;
        }
    }

    public void setStatus(int s) {
        getState().setStatus(s);
    }

    public java.util.Properties getFormData() {
        try {
            return getState().getFormData();
        } catch (NullPointerException ne) {
            return null;
        }
    }

    public void setFormData(java.util.Properties p) {
        getState().setFormData(p);
    }

    public java.util.Properties getQueryData() {
        try {
            return getState().getQueryData();
        } catch (NullPointerException ne) {
            return null;
        }
    }

    public void setQueryData(java.util.Properties p) {
        getState().setQueryData(p);
    }

    /**
     * Returns a new buffer each time and never returns null. The buffer is empty for a null ref or
     * when reading the email or display name fails.
     */
    private StringBuffer getPrincipalEmailLink(WTPrincipalReference ref) {
        final StringBuffer buffer = new StringBuffer();

        if (ref != null) {
            try {
                String email = ref.getEMail();

                if (email != null && email.length() > 0) {
                    // Builds an inline link whose target is the email prefixed with mailto: and
                    // whose text is the principal's display name.
                    buffer.append(HtmlUtil.createInlineLink(new StringBuffer("mailto:").append(email), null,
                            ref.getDisplayName()));
                } else
                    buffer.append(ref.getDisplayName());
            } catch (WTException e) {
                // On WTException, whatever was appended before the failure stays in the buffer.
                buffer.append("");
            }
        }

        return buffer;
    }

    /**
     * Mirrors writeExternal: the state is read only from non-PDS input, so a PDS read leaves
     * theState unchanged.
     */
    private boolean readVersion957977401221134810L(ObjectInput input, long version, boolean passedSuper)
            throws IOException, ClassNotFoundException {
        if (!(input instanceof PDSObjectInput)) {
            theState = (HTTPState) input.readObject();
        }
        return true;
    }

    /**
     * Both render methods write through this locale-aware writer from TemplateOutputStream.
     */
    private PrintWriter getPrintWriter(OutputStream stream, Locale locale) {
        return TemplateOutputStream.getPrintWriter(stream, locale);
    }
}
