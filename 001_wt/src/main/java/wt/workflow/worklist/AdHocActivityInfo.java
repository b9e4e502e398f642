/*
 * Builds one ad hoc workflow activity template from form-style input and attaches it as a step of
 * a workflow block. A constructor creates a fresh WfAdHocActivityTemplate and copies the signing
 * requirement from an existing activity's template. Setters then fill in instructions, duration,
 * task name, predecessors and assignees. setAssignee resolves each name to a user, group, role or
 * team template, in that order, and then sets completion policies on the resulting assignees,
 * reporting names it cannot resolve. save persists the template and adds it to a block, while
 * predecessors are kept as zero-based indexes that isPredecessor checks.
 */
package wt.workflow.worklist;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Locale;
import java.util.StringTokenizer;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

import wt.fc.PersistenceHelper;
import wt.fc.ReferenceFactory;
import wt.httpgw.LanguagePreference;
import wt.inf.container.PrincipalSpec;
import wt.inf.container.WTContainerHelper;
import wt.inf.container.WTContainerRef;
import wt.log4j.LogR;
import wt.org.DirectoryContextProvider;
import wt.org.OrganizationServicesHelper;
import wt.org.WTGroup;
import wt.org.WTPrincipal;
import wt.org.WTUser;
import wt.project.ActorRole;
import wt.team.TeamHelper;
import wt.team.TeamTemplate;
import wt.team.TeamTemplateReference;
import wt.templateutil.processor.HTTPState;
import wt.util.LocalizableMessage;
import wt.util.WTContext;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.util.WTProperties;
import wt.util.WTPropertyVetoException;
import wt.util.WTRuntimeException;
import wt.workflow.definer.WfAdHocActivityTemplate;
import wt.workflow.definer.WfAssignedActivityTemplate;
import wt.workflow.definer.WfBlockTemplate;
import wt.workflow.definer.WfDefinerHelper;
import wt.workflow.definer.WfVariableInfo;
import wt.workflow.engine.WfActivity;
import wt.workflow.engine.WfAdHocActivity;
import wt.workflow.work.WfAssignee;
import wt.workflow.work.WfCompletionPolicy;
import wt.workflow.work.WfCompletionType;
import wt.workflow.work.WfPrincipalAssignee;

public class AdHocActivityInfo {
    private static final String RESOURCE = "wt.workflow.worklist.worklistResource";
    private static final String CLASSNAME = AdHocActivityInfo.class.getName();
    private static final Logger logger;
    public static final String INSTRUCTIONS = "instructions";
    /**
     * Set once from the wt.workflow.worklist.verbose property in the static block; when true, the
     * logger is raised to DEBUG so every debug branch below runs.
     */
    private static boolean VERBOSE;
    /**
     * Comma, semicolon, tab, carriage return and newline all split lists; spaces do not, so names
     * such as full names with spaces stay one token and are trimmed afterwards.
     */
    private static final String TOKEN_SEPARATORS = ",;\t\r\n";
    /**
     * Placeholder only; every constructor overwrites it through initialize.
     */
    private String name = "defaultName";
    private int[] predecessorList;
    /**
     * Owned and mutated by every setter, and replaced by the stored instance in save.
     */
    private WfAdHocActivityTemplate activityTemplate = null;
    private String instructions;
    private String task;

    static {
        logger = LogR.getLogger(AdHocActivityInfo.CLASSNAME);
        VERBOSE = false;
        // Any failure reading the properties is logged and rethrown as
        // ExceptionInInitializerError, so the class then fails to load rather than running with a
        // half-set logger.
        try {
            final WTProperties wtProperties = WTProperties.getLocalProperties();
            AdHocActivityInfo.VERBOSE = wtProperties.getProperty("wt.workflow.worklist.verbose", false);
            if (AdHocActivityInfo.VERBOSE && !AdHocActivityInfo.logger.isDebugEnabled()) {
                AdHocActivityInfo.logger.setLevel(Level.DEBUG);
            }
        } catch (Throwable throwable) {
            AdHocActivityInfo.logger.error("", throwable);
            throw new ExceptionInInitializerError(throwable);
        }
    }
    private String duration;
    private String dueDate;
    private int id;
    /**
     * Zero-based step indexes filled by setPredecessors; null until that is called, which
     * isPredecessor treats as having no predecessors.
     */
    private int[] predecessors = null;
    /**
     * Null when built from an existing ad hoc activity; setAssignee then uses the server locale
     * for both role-name comparisons and writes nothing to response headers.
     */
    private HTTPState httpState = null;
    /**
     * Holds the last assignee error, or null once a later token resolves; read by callers through
     * getLocalizableMessage.
     */
    private LocalizableMessage localizableMessage = null;
    /**
     * Container used for the group search in setAssignee; a null value makes initialize build a
     * template with no container.
     */
    private WTContainerRef containerReference = null;
    static final String BLANK_CHOICE = "";
    private String selectedGroup = "";

    /**
     * The HTTP state's context object must be a WfActivity whose template is a
     * WfAssignedActivityTemplate, since both casts are unchecked; its signing requirement is
     * copied to the new template, and a veto is rethrown as a checked WTException.
     */
    private void initialize(final int id, final String name, final HTTPState httpState, final boolean sendNotification, final WTContainerRef wtContainerRef) throws WTException {
        this.containerReference = wtContainerRef;
        this.name = name;
        this.id = id;
        if (wtContainerRef != null) {
            this.activityTemplate = WfAdHocActivityTemplate.newWfAdHocActivityTemplate(wtContainerRef);
        } else {
            this.activityTemplate = WfAdHocActivityTemplate.newWfAdHocActivityTemplate();
        }
        this.activityTemplate.setName(name);
        this.activityTemplate.setSendNotification(sendNotification);
        this.httpState = httpState;
        final WfActivity wfActivity = (WfActivity) httpState.getContextObj();
        try {
            final boolean signingRequired = ((WfAssignedActivityTemplate) wfActivity.getTemplateReference().getObject()).isSigningRequired();
            this.activityTemplate.setSigningRequired(signingRequired);
        } catch (WTPropertyVetoException wtpve) {
            throw new WTException(wtpve);
        }
    }

    /**
     * Gives the new template the context signature of the existing ad hoc activity's template, so
     * the new step sees the same process variables.
     */
    private void initialize(final int id, final String name, final boolean sendNotification, final WTContainerRef containerReference, final WfAdHocActivity wfAdHocActivity) throws WTException {
        this.containerReference = containerReference;
        this.name = name;
        this.id = id;
        if (containerReference != null) {
            this.activityTemplate = WfAdHocActivityTemplate.newWfAdHocActivityTemplate(containerReference);
        } else {
            this.activityTemplate = WfAdHocActivityTemplate.newWfAdHocActivityTemplate();
        }
        this.activityTemplate.setName(name);
        this.activityTemplate.setSendNotification(sendNotification);
        // Taken before the signature is replaced, because the replacement would otherwise drop the
        // fresh template's own "self" entry; it is added back on the next lines.
        final WfVariableInfo selfVariableInfo = this.activityTemplate.getContextSignature().getVariableInfo("self");
        this.activityTemplate.setContextSignature(((WfAssignedActivityTemplate) wfAdHocActivity.getTemplateReference().getObject()).getContextSignature());
        this.activityTemplate.getContextSignature().addVariableInfo(selfVariableInfo);
        try {
            final boolean signingRequired = ((WfAssignedActivityTemplate) wfAdHocActivity.getTemplateReference().getObject()).isSigningRequired();
            this.activityTemplate.setSigningRequired(signingRequired);
        } catch (WTPropertyVetoException wtpve) {
            throw new WTException(wtpve);
        }
    }

    public AdHocActivityInfo(final int id, final String name, final HTTPState httpState, final boolean sendNotification) throws WTException {
        this.initialize(id, name, httpState, sendNotification, null);
    }

    public AdHocActivityInfo(final int id, final String name, final HTTPState httpState, final boolean sendNotification, final WTContainerRef wtContainerRef) throws WTException {
        this.initialize(id, name, httpState, sendNotification, wtContainerRef);
    }

    public AdHocActivityInfo(final int id, final String name, final boolean sendNotification, final WTContainerRef wtContainerRef, final WfAdHocActivity wfAdHocActivity) throws WTException {
        this.initialize(id, name, sendNotification, wtContainerRef, wfAdHocActivity);
    }

    public void setInstructions(final String value) {
        try {
            this.activityTemplate.setInstructions(value);
        } catch (WTPropertyVetoException pve) {
            throw new WTRuntimeException(pve);
        }
    }

    /**
     * The string is parsed with Integer.valueOf and becomes the first of four time components,
     * with the other three zero, so "5" gives (5, 0, 0, 0); a non-numeric value throws
     * NumberFormatException.
     */
    public void setDuration(final String s) {
        this.activityTemplate.getDuration().setTimeToElapse(Integer.valueOf(s), 0, 0, 0);
    }

    public void setTaskName(final String taskName) {
        this.activityTemplate.setTaskName(taskName);
    }

    public WfAdHocActivityTemplate getTemplate() {
        return this.activityTemplate;
    }

    /**
     * Persists the template first and then adds it to the block, keeping each returned instance so
     * later calls work on the stored object; any WTException is logged and rethrown unchecked.
     */
    public void save(final WfBlockTemplate wfBlockTemplate) {
        try {
            this.activityTemplate = (WfAdHocActivityTemplate) PersistenceHelper.manager.save(this.activityTemplate);
            this.activityTemplate = (WfAdHocActivityTemplate) WfDefinerHelper.service.addStepTemplate(wfBlockTemplate, this.activityTemplate);
        } catch (WTException wte) {
            AdHocActivityInfo.logger.error("", wte);
            throw new WTRuntimeException(wte);
        }
    }

    public int getId() {
        return this.id;
    }

    public int[] getPredecessors() {
        return this.predecessors;
    }

    /**
     * Converts the one-based numbers in the list to zero-based indexes: "1, 3" splits into "1" and
     * " 3", which are trimmed and decoded to give {0, 2}. Integer.decode also accepts hex or octal
     * forms; a non-numeric token throws NumberFormatException, and an empty string leaves an empty
     * array.
     */
    public void setPredecessors(final String predecessorList) {
        final StringTokenizer st = new StringTokenizer(predecessorList, ",;\t\r\n");
        this.predecessors = new int[st.countTokens()];
        int n = 0;
        final boolean debugEnabled = AdHocActivityInfo.logger.isDebugEnabled();
        while (st.hasMoreTokens()) {
            final String token = st.nextToken().trim();
            this.predecessors[n++] = Integer.decode(token) - 1;
            if (debugEnabled) {
                AdHocActivityInfo.logger.debug("index:" + (n - 1) + " = " + this.predecessors[n - 1]);
            }
        }
    }

    /**
     * Tries every token even after one fails, so valid names are still added. It returns false if
     * any token was unresolved or if setting a completion policy fails, and true otherwise.
     */
    public boolean setAssignee(final String assignees, final boolean completeOnAny) {
        boolean invalidAssignee = false;
        WTException ex = null;
        String token = null;
        final wt.project.Role[] roleSet = wt.project.Role.getRoleSet();
        WTPrincipal userOrGroup = null;
        final Locale serverLocale = WTContext.getContext().getLocale();
        Locale clientLocale = WTContext.getContext().getLocale();
        if (this.httpState != null) {
            // The client locale comes from the request's Accept-Language value, so a role typed in
            // the user's language can match.
            clientLocale = LanguagePreference.getLocale(this.httpState.getRequestObj().getProperty("cgi.http_accept_language"));
        }
        if (AdHocActivityInfo.logger.isDebugEnabled()) {
            AdHocActivityInfo.logger.debug("AdHocActivityInfo: Server Locale: " + serverLocale);
            AdHocActivityInfo.logger.debug("AdHocActivityInfo: Client Locale: " + clientLocale);
        }
        if (assignees != null && assignees.length() > 0) {
            final StringTokenizer st = new StringTokenizer(assignees, ",;\t\r\n");
            final boolean debugEnabled = AdHocActivityInfo.logger.isDebugEnabled();
            while (st.hasMoreTokens()) {
                boolean found = false;
                userOrGroup = null;
                token = st.nextToken().trim();
                // A quote or backslash in the name is escaped, so it stays inside the quoted value
                final String equalsClause = "='" + token.replace("\\", "\\\\").replace("'", "\\'") + "'";
                // Look for users by name, then by full name, then for groups by name
                try {
                    DirectoryContextProvider directoryContextProvider = OrganizationServicesHelper.manager.newDirectoryContextProvider((String[]) null, (String[]) null);
                    // Any user found by login name wins; full name is searched only when that
                    // finds nothing, and groups only when both find nothing.
                    Enumeration enumeration = OrganizationServicesHelper.manager.findLikeUsers("name", token, directoryContextProvider);
                    if (enumeration == null || !enumeration.hasMoreElements()) {
                        enumeration = OrganizationServicesHelper.manager.findLikeUsers("fullName", token, directoryContextProvider);
                        if (enumeration == null || !enumeration.hasMoreElements()) {
                            final WTContainerRef containerReference = this.containerReference;
                            final ArrayList contextProviders = this.getContextProviders(containerReference);
                            final PrincipalSpec principalSpec = new PrincipalSpec(containerReference, WTGroup.class);
                            // Applies to all internal groups in each context provider, so internal
                            // groups show up in the query; the loop below then skips them.
                            principalSpec.setInternalGroupSet("ALL");
                            final DirectoryContextProvider[] array = (DirectoryContextProvider[]) contextProviders.toArray(new DirectoryContextProvider[contextProviders.size()]);
                            for (int i = 0; i < array.length; ++i) {
                                array[i].setInternalGroupsSearchCriteria(principalSpec);
                            }
                            enumeration = OrganizationServicesHelper.manager.queryPrincipals(WTGroup.class, "name" + equalsClause, array);
                        }
                    }
                    if (enumeration != null) {
                        // Takes the first non-group principal, or the first non-internal group;
                        // internal groups are passed over, and if all matches are internal,
                        // userOrGroup stays null and the token falls through to the role check.
                        while (enumeration.hasMoreElements()) {
                            userOrGroup = (WTPrincipal) enumeration.nextElement();
                            if (!(userOrGroup instanceof WTGroup)) {
                                break;
                            }
                            final WTGroup wtGroup = (WTGroup) userOrGroup;
                            if (!wtGroup.isInternal()) {
                                userOrGroup = wtGroup;
                                break;
                            }
                            userOrGroup = null;
                        }
                    }
                    if (userOrGroup != null) {
                        this.activityTemplate.addPrincipal(userOrGroup);
                        if (debugEnabled) {
                            if (enumeration.hasMoreElements()) {
                                AdHocActivityInfo.logger.debug("Name " + token + " is not unique, using first match found");
                            }
                            AdHocActivityInfo.logger.debug("just added a Principal for :" + userOrGroup.getName());
                        }
                        found = true;
                        // Clears any error left by an earlier token, so the stored message
                        // reflects only the latest failure.
                        this.setLocalizableMessage(null);
                    }
                } catch (WTException wte) {
                    // Lookup failures are only logged; found stays false, so the token still gets
                    // the role and team checks.
                    AdHocActivityInfo.logger.error("", wte);
                } catch (WTPropertyVetoException wtpve) {
                    AdHocActivityInfo.logger.error("", wtpve);
                }
                if (!found) {
                    int n = 0;
                    while (n < wt.project.Role.getRoleSet().length) {
                        if (debugEnabled) {
                            AdHocActivityInfo.logger.debug("AdHocActivityInfo:setAssignee: " + token + " equals? " + roleSet[n].getDisplay(clientLocale) + " || " + roleSet[n].getDisplay(serverLocale));
                        }
                        // Matches the exact display name in either locale; the first matching role
                        // is added, and a WTException from addRole is ignored while the token
                        // still counts as found.
                        if (token.equals(roleSet[n].getDisplay(clientLocale)) || token.equals(roleSet[n].getDisplay(serverLocale))) {
                            found = true;
                            this.setLocalizableMessage(null);
                            try {
                                this.activityTemplate.addRole(roleSet[n]);
                            } catch (WTException ex2) {}
                            this.activityTemplate.getRoleAssignees();
                            break;
                        }
                        ++n;
                    }
                }
                TeamTemplate queryTeamTemplate = null;
                // Team templates are looked up in the template's own container rather than in the
                // containerReference field.
                final WTContainerRef containerReference2 = this.getTemplate().getContainerReference();
                try {
                    if (!found) {
                        queryTeamTemplate = TeamHelper.service.getTeamTemplate(containerReference2, token);
                        if (queryTeamTemplate != null) {
                            found = true;
                            this.setLocalizableMessage(null);
                            final ReferenceFactory referenceFactory = new ReferenceFactory();
                            this.activityTemplate.addTeamTemplate((TeamTemplateReference) referenceFactory.getReference(queryTeamTemplate));
                        }
                    }
                } catch (WTException wte2) {
                    // Kept so that it can be reported instead of the generic message if the token
                    // turns out to be invalid.
                    ex = wte2;
                }
                if (!found) {
                    final String[] entries = new String[1];
                    entries[0] = token;
                    if (debugEnabled) {
                        AdHocActivityInfo.logger.debug(token + " is not a valid User, Group, Role or Team");
                    }
                    // The stored message is the team lookup exception, or null; the response
                    // header gets that exception or, failing that, the resource message with key
                    // 88 and the token as its argument. ex is cleared only after it is written to
                    // the headers, so with no HTTP state it carries over to later tokens.
                    LocalizableMessage localizableMessage = ex;
                    this.setLocalizableMessage(localizableMessage);
                    if (localizableMessage == null) {
                        localizableMessage = new WTMessage("wt.workflow.worklist.worklistResource", "88", entries);
                    }
                    if (this.httpState != null) {
                        this.httpState.addToResponseHeaders(localizableMessage);
                        ex = null;
                    }
                    invalidAssignee = true;
                }
            }
        } else {
            // Null or empty input assigns the activity to the creator's actor role; an exception
            // from addActorRole is ignored, and completion policies are still applied below.
            AdHocActivityInfo.logger.debug("AdHocActivityInfo:setAssignee: No principal so adding the actorRole of creator");
            try {
                this.activityTemplate.addActorRole(ActorRole.CREATOR);
            } catch (WTException ex6) {}
        }
        if (invalidAssignee) {
            return false;
        }
        if (AdHocActivityInfo.logger.isDebugEnabled()) {
            AdHocActivityInfo.logger.debug("Setting assignees to " + assignees);
        }
        // Principal assignees are handled first, then teams, then roles; the first failure returns
        // false and leaves the later groups unchanged.
        final Enumeration principalAssignees = this.activityTemplate.getPrincipalAssignees();
        if (!this.setCompletionPolicy(principalAssignees, completeOnAny)) {
            return false;
        }
        final Enumeration teamAssignees = this.activityTemplate.getTeamAssignees();
        if (!this.setCompletionPolicy(teamAssignees, completeOnAny)) {
            return false;
        }
        final Enumeration roleAssignees = this.activityTemplate.getRoleAssignees();
        return this.setCompletionPolicy(roleAssignees, completeOnAny);
    }

    /**
     * A user assignee is marked required only when completeOnAny is false, and gets no policy.
     * Groups, roles and teams are always required, with an ANY or ALL policy deciding whether one
     * member's completion is enough. An exception is logged and stops the loop with false.
     */
    private boolean setCompletionPolicy(final Enumeration enumeration, final boolean completeOnAny) {
        while (enumeration.hasMoreElements()) {
            final WfAssignee wfAssignee = (WfAssignee) enumeration.nextElement();
            try {
                if (wfAssignee instanceof WfPrincipalAssignee && ((WfPrincipalAssignee) wfAssignee).getPrincipal().getPrincipal() instanceof WTUser) {
                    wfAssignee.setRequired(!completeOnAny);
                } else {
                    wfAssignee.setRequired(true);
                    final WfCompletionPolicy completionPolicy = new WfCompletionPolicy();
                    if (completeOnAny) {
                        completionPolicy.setName(WfCompletionType.ANY);
                    } else {
                        completionPolicy.setName(WfCompletionType.ALL);
                    }
                    wfAssignee.setCompletionPolicy(completionPolicy);
                }
            } catch (WTException ex) {
                AdHocActivityInfo.logger.error("", ex);
                return false;
            } catch (WTPropertyVetoException ex2) {
                AdHocActivityInfo.logger.error("", ex2);
                return false;
            }
        }
        return true;
    }

    /**
     * Returns the public directory providers for the container, including all services, as a list;
     * exceptions other than WTException are wrapped in one.
     */
    private ArrayList getContextProviders(final WTContainerRef wtContainerRef) throws WTException, WTPropertyVetoException {
        ArrayList temp = null;
        try {
            final PrincipalSpec principalSpec = new PrincipalSpec(wtContainerRef, WTGroup.class);
            principalSpec.setIncludeAllServices(true);
            final DirectoryContextProvider[] publicContextProviders = WTContainerHelper.service.getPublicContextProviders(principalSpec);
            temp = new ArrayList(publicContextProviders.length);
            for (int i = 0; i < publicContextProviders.length; ++i) {
                temp.add(publicContextProviders[i]);
            }
        } catch (Exception ex) {
            if (ex instanceof WTException) {
                throw (WTException) ex;
            }
            throw new WTException(ex);
        }
        return temp;
    }

    /**
     * Compares against the zero-based indexes from setPredecessors, so after "1,3"
     * isPredecessor(0) and isPredecessor(2) are true and isPredecessor(1) is false.
     */
    public boolean isPredecessor(final int index) {
        if (this.predecessors == null) {
            return false;
        }
        for (int length = this.predecessors.length, i = 0; i < length; ++i) {
            if (this.predecessors[i] == index) {
                return true;
            }
        }
        return false;
    }

    public String getName() {
        return this.name;
    }

    /**
     * With at least one argument, it builds an info with id 1 and no HTTP state, then passes
     * args[0] to setAssignee with completeOnAny false and prints the result.
     */
    public static void main(final String[] args) {
        System.out.println("args.length = " + args.length);
        if (args.length <= 0) {
            return;
        }
        final String s = args[0];
        try {
            final AdHocActivityInfo adHocActivityInfo = new AdHocActivityInfo(1, "testName", null, true);
            final boolean status = adHocActivityInfo.setAssignee(s, false);
            System.out.println("Status =" + status);
        } catch (WTException ex) {
            System.out.println("just threw an exception");
            System.out.println(ex.getLocalizedMessage());
        }
    }

    public LocalizableMessage getLocalizableMessage() {
        return this.localizableMessage;
    }

    /**
     * Also called with null by setAssignee whenever a token resolves, so it can clear an earlier
     * error.
     */
    public void setLocalizableMessage(final LocalizableMessage value) {
        this.localizableMessage = value;
    }
}
