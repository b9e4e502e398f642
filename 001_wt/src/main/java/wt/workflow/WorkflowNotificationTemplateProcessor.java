/*
 * Answers tags in workflow notification templates by writing text to the template's output stream:
 * the activity name, the process name, the primary business object, process or activity variables,
 * literal text or the subject. The activity and process are looked up lazily. getProcess resolves
 * actRefStr through ReferenceFactory once, caches the activity and its parent process in the
 * shared fields and makes the activity the context object. Every tag writes through processValues,
 * which prints one line per value and skips null. Text written before endSubject is collected in a
 * StringOutputStream, flattened to one line, optionally replaced for notification robots and
 * stored with setSubject.
 */
package wt.workflow;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.Date;
import java.util.Locale;
import java.util.Properties;
import java.util.ResourceBundle;

import org.apache.log4j.Logger;

import wt.change2.WTChangeActivity2;
import wt.change2.WTChangeInvestigation;
import wt.change2.WTChangeIssue;
import wt.change2.WTChangeOrder2;
import wt.change2.WTChangeProposal;
import wt.change2.WTChangeRequest2;
import wt.doc.WTDocument;
import wt.enterprise.Managed;
import wt.epm.EPMDocument;
import wt.fc.Named;
import wt.fc.ReferenceFactory;
import wt.fc.WTObject;
import wt.htmlutil.StringOutputStream;
import wt.identity.IdentityFactory;
import wt.inf.library.WTLibrary;
import wt.log4j.LogR;
import wt.notify.templateProcessor.BasicNotificationTemplateProcessor;
import wt.part.WTPart;
import wt.pdmlink.PDMLinkProduct;
import wt.session.SessionHelper;
import wt.util.WTContext;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.util.WTRuntimeException;
import wt.util.WTStandardDateFormat;
import wt.workflow.engine.ProcessData;
import wt.workflow.engine.WfActivity;
import wt.workflow.engine.WfProcess;
import wt.workflow.engine.WfVariable;
import wt.workflow.work.NotificationRobotProcessor;
import wt.workflow.work.WorkItem;
import wt.workflow.work.WorkflowHelper;

public abstract class WorkflowNotificationTemplateProcessor extends BasicNotificationTemplateProcessor {

    /**
     * Reference string for the activity; getProcess resolves it only while the process field is
     * still null.
     */
    protected String actRefStr;
    /**
     * Tag handlers call getActivity() and then read this field directly, so an implementation must
     * have filled it by the time getActivity() returns non-null.
     */
    protected WfActivity activity;
    protected WfProcess process;
    protected WorkItem workItem;

    /**
     * Returned by translateToHtml for null or empty input, so an empty value still renders as a
     * space in HTML.
     */
    protected static final String BLANK_SPACE = "&nbsp;";
    protected static final Logger logger = LogR.getLogger("wt.workflow");

    public abstract WfActivity getActivity();

    public abstract void setActivity(WfActivity activity);

    public WfProcess getProcess() {
        // Resolves only on first use; once process is set, or while actRefStr is null, the cached
        // field is returned as it is.
        if (process == null && actRefStr != null) {
            try {
                activity = (WfActivity) new ReferenceFactory().getReference(actRefStr).getObject();
                process = activity.getParentProcess();
            } catch (WTException e) {
                // Lookup failures come out unchecked, so tag methods that call this need no throws
                // clause.
                throw new WTRuntimeException(e);
            }
            // After this, getTargetClassName reports the activity's class.
            setContextObj(activity);
        }
        return process;
    }

    protected String getTargetClassName() {
        return getContextObj().getClass().getName();
    }

    protected String getNotificationType() {
        String notificationType = null;
        // Both hooks return null here, so the notification type stays null unless a subclass
        // supplies both a resource class and a title key.
        if (getTitleKey() != null && getResourceClassName() != null) {
            notificationType = WTMessage.getLocalizedMessage(getResourceClassName(), getTitleKey(), null);
        }
        return notificationType;
    }

    protected String getResourceClassName() { return null; }

    protected String getTitleKey() { return null; }

    // Tag handling functions.
    // These functions provide information to replace tags found in
    // notification templates.

    /**
     * <B>Tag type</B>: Subject.
     */
    public void getInitSubject(Properties tagProperties, Locale locale, OutputStream out) {
        // check for existing subject
        // set by a custom template
        String subject = "";
        WTMessage sub = getState().getSubject();
        if (sub != null) {
            subject = sub.getLocalizedMessage(locale);
        }
        // A non-null notification type replaces the state's subject instead of prefixing it; with
        // type Review the written subject is Review: and the earlier subject is dropped.
        String notificationType = getNotificationType();
        if (notificationType != null) {
            subject = notificationType + ": ";
        }
        processValues(locale, out, subject);
    }

    /**
     * <B>Tag type</B>: Activity name.
     */
    public void getActivityName(Properties tagProperties, Locale locale, OutputStream out) {
        if (getActivity() != null) {
            // Reads the activity field filled by getActivity() above; nothing is written when the
            // name is null.
            String name = activity.getName();
            if (name != null) {
                processValues(locale, out, name);
            }
        }
    }

    /**
     * <B>Tag type</B>: Process name.
     */
    public void getProcessName(Properties tagProperties, Locale locale, OutputStream out) {
        String procName;
        if (getProcess() != null) {
            procName = process.getName();
            if (procName != null) {
                processValues(locale, out, procName);
            }
        }
    }

    /**
     * <B>Tag type</B>: Business Object.
     */
    public void getPrimaryBusinessObjectName(Properties tagProperties, Locale locale, OutputStream out) {
        try {
            String objName;
            WTObject targetObj = null;
            if (getProcess() != null) {
                // The business object is read from the process variable primaryBusinessObject and
                // cast to WTObject; its display text comes from getTargetDisplayName.
                targetObj = (WTObject) process.getContext().getValue("primaryBusinessObject");
                objName = getTargetDisplayName(targetObj, locale);
                if (objName != null) {
                    processValues(locale, out, objName);
                }
            }
        } catch (WTException e) {
            // Lookup errors are swallowed, so the tag produces no text; the stack trace is printed
            // only in verbose mode.
            if (VERBOSE) {
                e.printStackTrace(System.err);
            }
        }
    }

    /**
     * User may choose a process variable with this tag.
     */
    public void getProcessVariable(Properties tagProperties, Locale locale, OutputStream out) {
        if (logger.isDebugEnabled()) {
            logger.debug("==>WorkflowNotificationTemplateProcessor.getProcessVariable START");
        }
        // The tag's varName property is matched against variable display names in the given
        // locale, not against internal names.
        String varName = tagProperties.getProperty("varName");
        StringBuffer value_ = new StringBuffer();
        if (getProcess() != null) {
            ProcessData processData = process.getContext();
            String value = getVariables(locale, value_, processData, varName);
            if (logger.isDebugEnabled()) {
                logger.debug("WorkflowNotificationTemplateProcessor.getProcessVariable :: Variable Name : " + varName);
                logger.debug("WorkflowNotificationTemplateProcessor.getProcessVariable :: Variable Value : " + value);
            }
            // An unmatched name or a blank value writes nothing, so the tag yields no text at all
            // rather than an empty line.
            if (value != null && !value.equals("")) {
                processValues(locale, out, value);
            }
        }
        if (logger.isDebugEnabled()) {
            logger.debug("==>WorkflowNotificationTemplateProcessor.getProcessVariable END");
        }
    }

    /**
     * User may choose an activity variable with this tag.
     */
    public void getActivityVariable(Properties tagProperties, Locale locale, OutputStream out) {
        if (logger.isDebugEnabled()) {
            logger.debug("==>WorkflowNotificationTemplateProcessor.getActivityVariable START");
        }
        String varName = tagProperties.getProperty("varName");
        StringBuffer value_ = new StringBuffer();
        if (getActivity() != null) {
            ProcessData data = activity.getContext();
            // Same lookup as getProcessVariable, but over the activity's own context instead of
            // the process context.
            String value = getVariables(locale, value_, data, varName);
            if (logger.isDebugEnabled()) {
                logger.debug("WorkflowNotificationTemplateProcessor.getProcessVariable :: Variable Name : " + varName);
                logger.debug("WorkflowNotificationTemplateProcessor.getProcessVariable :: Variable Value : " + value);
            }
            if (value != null && !value.equals("")) {
                processValues(locale, out, value);
            }
        }
        if (logger.isDebugEnabled()) {
            logger.debug("==>WorkflowNotificationTemplateProcessor.getActivityVariable END");
        }
    }

    /**
     * Appends the string form of every variable whose display name equals varName, so two matches
     * with values A and B give AB, and then trims the result. A null varName gives an empty
     * string, and value_ must start empty because its existing contents are kept.
     */
    private String getVariables(Locale locale, StringBuffer value_, ProcessData data, String varName) {
        if (varName != null) {
            for (WfVariable var : data.getVariableList()) {
                if ((var.getDisplayName(locale)).equals(varName)) {
                    value_.append(getStringRepresentation(var.getValue()));
                }
            }
        }
        return value_.toString().trim();
    }

    public void addText(Properties tagProperties, Locale locale, OutputStream out) {
        String text = tagProperties.getProperty("text");
        // A missing text property gives null, which processValues ignores.
        processValues(locale, out, text);
    }

    private final void startSubject(Properties tagProperties, Locale locale, OutputStream out) {
        if (logger.isDebugEnabled()) {
            logger.debug("==>WorkflowNotificationTemplateProcessor.startSubject START");
        }
        // Only fetches the notification state; nothing is written to out.
        getState();
        if (logger.isDebugEnabled()) {
            logger.debug("==>WorkflowNotificationTemplateProcessor.startSubject END");
        }
    }

    public void endSubject(Properties tagProperties, Locale locale, OutputStream out) {
        if (logger.isDebugEnabled()) {
            logger.debug("==>WorkflowNotificationTemplateProcessor.endSubject START");
        }
        String subject = "";
        StringBuffer temp = null;
        // Subject text can be recovered only from a StringOutputStream; any other stream leaves
        // the subject empty unless the robot branch supplies one.
        if (out instanceof StringOutputStream) {
            temp = ((StringOutputStream) out).getStringBuffer();
        }
        if (temp != null) {
            // Line breaks and tabs are removed before trimming, so a newline, Review due, a tab
            // and a newline become Review due.
            subject = temp.toString().replaceAll("(\\r|\\n)", "").replaceAll("\\t", "").trim();
        }
        if (this instanceof NotificationRobotProcessor) {
            // For notification robots, the collected text is handed to
            // getNotificationRobotSubject, which may replace it with a subject taken from the
            // activity's variables.
            subject = getNotificationRobotSubject(locale, subject);
        }
        setSubject(subject);
        try {
            // The stream is closed once the subject is stored; an IOException is only printed.
            out.close();
            temp = null;
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (logger.isDebugEnabled()) {
            logger.debug("==>WorkflowNotificationTemplateProcessor.endSubject :: value of subject :" + subject);
            logger.debug("==>WorkflowNotificationTemplateProcessor.endSubject END");
        }
    }

    // Support functions

    public final void processValues(Locale locale, OutputStream out, String msgText) {
        if (msgText != null) {
            // println adds a line separator after each value, and the immediate flush puts the
            // text into out before the next tag writes.
            PrintWriter p = getPrintWriter(out, locale);
            p.println(msgText);
            p.flush();
        }
    }

    private String getNotificationRobotSubject(Locale locale, String subject) {
        if (logger.isDebugEnabled()) {
            logger.debug("==>WorkflowNotificationTemplateProcessor.getNotificationRobotSubject START");
        }
        String notificationSubject = "";
        try {
            // Uses the cached activity when present and sets process and the context object from
            // it, without going through getProcess.
            if (activity == null) {
                activity = getActivity();
            }
            process = activity.getParentProcess();
            setContextObj(activity);
            ProcessData activityContext = activity.getContext();
            WfVariable subjectCheck = activityContext.getVariable("subjectCheck");
            boolean isSubjectCheck = false;
            if (subjectCheck != null) {
                // The subjectCheck variable must hold a Boolean, since its value is cast and
                // unboxed directly.
                isSubjectCheck = (Boolean) (subjectCheck).getValue();
                if (logger.isDebugEnabled()) {
                    logger.debug("subjectCheck variable :: " + subjectCheck.getValue());
                }
            }
            // With subjectCheck true, the collected template subject is used; if it is empty, a
            // localized message built from the activity and process names is used instead.
            // Otherwise the activity's subject variable is expanded against the process context,
            // and the result stays empty when that variable is absent.
            if (isSubjectCheck) {
                if (subject != null && !subject.equals("")) {
                    notificationSubject = subject;
                } else {
                    notificationSubject = WTMessage.getLocalizedMessage(getResourceClassName(), "141", new Object[] {activity.getName(), process.getName()}, locale);
                }
            } else {
                WfVariable subjectVar = activityContext.getVariable("subject");
                if (subjectVar != null) {
                    notificationSubject = WorkflowHelper.service.replaceVariables((String) subjectVar.getValue(), process.getContext(), Boolean.TRUE);
                }
            }
        } catch (WTException e) {
            // Failures are rethrown unchecked to endSubject's caller.
            throw new WTRuntimeException(e);
        } finally {
            if (logger.isDebugEnabled()) {
                logger.debug("==>WorkflowNotificationTemplateProcessor.getNotificationRobotSubject notificationSubject : " + notificationSubject);
                logger.debug("==>WorkflowNotificationTemplateProcessor.getNotificationRobotSubject END");
            }
        }
        return notificationSubject;
    }

    private String getStringRepresentation(Object value) {
        // Dates are formatted with the pattern stored under key 22 of the util resource bundle, in
        // the session locale, falling back to the context locale when that lookup fails.
        if (value instanceof Date) {
            String dateString = null;
            Locale locale;
            try {
                locale = SessionHelper.manager.getLocale();
            } catch (WTException e) {
                locale = WTContext.getContext().getLocale();
                if (logger.isDebugEnabled()) {
                    logger.debug(e.getLocalizedMessage(), e);
                }
            }
            ResourceBundle rb = ResourceBundle.getBundle("wt.util.utilResource", locale);
            String formatKey = rb.getString("22");
            Date date = (Date) value;
            dateString = WTStandardDateFormat.format(date, formatKey).toString();
            return dateString;
        } else if (!(value instanceof WTObject)) {
            // Values that are not WTObjects use toString, and null becomes an empty string.
            return value == null ? "" : value.toString();
        } else {
            String result = "-";
            try {
                Locale localLocale = SessionHelper.manager.getLocale();
                // For a WTObject, the localized display identifier is computed first and, for
                // named types, prefixed with the name and a comma; a WTPart named Bracket gives
                // Bracket, followed by its identifier.
                String displayCache = IdentityFactory.getDisplayIdentifier(value).getLocalizedMessage(localLocale);
                if (value instanceof WTPart) {
                    String identity = ((WTPart) value).getName();
                    result = identity + "," + displayCache;
                } else if (value instanceof WTDocument) {
                    String identity = ((WTDocument) value).getName();
                    result = identity + "," + displayCache;
                } else if (value instanceof EPMDocument) {
                    String identity = ((EPMDocument) value).getName();
                    result = identity + "," + displayCache;
                } else if (value instanceof PDMLinkProduct) {
                    String identity = ((PDMLinkProduct) value).getName();
                    result = identity + "," + displayCache;
                } else if (value instanceof WTLibrary) {
                    String identity = ((WTLibrary) value).getName();
                    result = identity + "," + displayCache;
                } else if (value instanceof WTChangeIssue) {
                    String identity = ((WTChangeIssue) value).getName();
                    result = identity + "," + displayCache;
                } else if (value instanceof WTChangeOrder2) {
                    String identity = ((WTChangeOrder2) value).getName();
                    result = identity + "," + displayCache;
                } else if (value instanceof WTChangeRequest2) {
                    String identity = ((WTChangeRequest2) value).getName();
                    result = identity + "," + displayCache;
                } else if (value instanceof WTChangeActivity2) {
                    String identity = ((WTChangeActivity2) value).getName();
                    result = identity + "," + displayCache;
                } else if (value instanceof WTChangeProposal) {
                    String identity = ((WTChangeProposal) value).getName();
                    result = identity + "," + displayCache;
                } else if (value instanceof WTChangeInvestigation) {
                    String identity = ((WTChangeInvestigation) value).getName();
                    result = identity + "," + displayCache;
                } else if (value instanceof Managed) {
                    String identity = ((Managed) value).getName();
                    result = identity + "," + displayCache;
                } else if (value instanceof Named) {
                    String identity = ((Named) value).getName();
                    result = identity + "," + displayCache;
                } else {
                    // Objects matching none of the named types are shown by their identifier
                    // alone.
                    return displayCache;
                }
            } catch (WTException e) {
                if (logger.isDebugEnabled()) {
                    logger.debug(e.getLocalizedMessage(), e);
                }
                // An error is written into the text instead of being thrown, so the tag still
                // produces a value.
                result = "*** error: " + e.getLocalizedMessage();
            }
            return result;
        }
    }

    public String translateToHtml(String inString) {
        // Null and empty strings become a non-breaking space, and text without a newline is
        // returned unchanged.
        if (inString == null)
            return BLANK_SPACE;
        else if (inString.equals(""))
            return BLANK_SPACE;
        else if (inString.indexOf('\n') == -1)
            return inString;
        StringBuffer outText = new StringBuffer();
        int lastIndex = 0;
        int thisIndex = 0;
        // Each pass copies the text up to the next newline, adds <BR> and moves lastIndex past the
        // newline; the loop ends when no newline remains, and the tail is appended afterwards. For
        // example, a, newline, b gives a<BR>b, and a trailing newline after a gives a<BR>.
        while (thisIndex != -1) {
            thisIndex = inString.indexOf('\n', lastIndex);
            if (thisIndex != -1) {
                String aLine = inString.substring(lastIndex, thisIndex);
                outText.append(aLine + "<BR>");
                lastIndex = thisIndex + 1;
            }
        }
        outText.append(inString.substring(lastIndex));
        try {
            return outText.toString();
        } catch (Exception e) {
            logger.error("", e);
            return outText.toString();
        }
    }

}
