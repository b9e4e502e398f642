/*
 * Builds and starts an ad hoc workflow process from rows of activity data posted in a form.
 * processAction first has validateActivities read each numbered row into an AdHocActivityInfo
 * stored in the activities table, keyed by row number. Only if every assignee was accepted and no
 * refresh was requested does createAdHocProcess run. That method saves a block template with a
 * start and an end connector, saves each activity's template, wires them together by their
 * predecessor numbers and hands the block to the engine to start. The table is shared state, so
 * validation must fill it before creation reads it.
 */
package wt.workflow.worklist;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

import wt.content.ContentHTTPStream;
import wt.fc.PersistenceHelper;
import wt.inf.container.WTContained;
import wt.inf.container.WTContainerHelper;
import wt.inf.container.WTContainerRef;
import wt.log4j.LogR;
import wt.org.WTPrincipal;
import wt.session.SessionContext;
import wt.session.SessionHelper;
import wt.templateutil.processor.FormTaskDelegate;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.util.WTProperties;
import wt.workflow.definer.WfBlockTemplate;
import wt.workflow.definer.WfConnectorTemplate;
import wt.workflow.definer.WfDefinerHelper;
import wt.workflow.engine.WfAdHocActivity;
import wt.workflow.engine.WfConnectorFunction;
import wt.workflow.engine.WfConnectorType;
import wt.workflow.engine.WfEngineHelper;

/**
 * The task delegate that creates and starts an ad hoc process from the
 * activities entered in a form.
 * The following form variables are read, each suffixed with the row number:
 * ACTIVITY_NAME-<string> name of the activity.
 * ACTIVITY_INSTRUCTIONS-<string> instructions for the activity.
 * ACTIVITY_ASSIGNEE-<string> assignee of the activity.
 * ACTIVITY_PREDECESSORS-<string> numbers of the predecessor activities.
 * ACTIVITY_TASK-<string> task name (defaults to "WfTask").
 * ACTIVITY_DURATION-<string> duration of the activity.
 * ACTIVITY_OFFER-<string> present if the activity is offered.
 * ACTIVITY_NOTIFICATION-<string> "ON" to send e-mail notifications
 * (not suffixed).
 */

public class AdHocActivitiesTaskDelegate extends FormTaskDelegate {

    /**
     * Resource bundle that supplies the "109" and "100" response messages.
     */
    private final static String RESOURCE =
    "wt.workflow.worklist.worklistResource";
    private static final String CLASSNAME = AdHocActivitiesTaskDelegate.class
    .getName();
    private static final Logger logger = LogR.getLogger(CLASSNAME);

    /**
     * Set once in the static block from the local "wt.workflow.worklist.verbose" property.
     */
    private static boolean VERBOSE = false;

    /**
     * Form variable holding the instructions.
     */
    public static final String INSTRUCTIONS = "AD_HOC_INSTRUCTIONS";
    /**
     * Each per-row key is read with the row number appended, so row 2's name comes from
     * "AD_HOC_ACTIVITY_NAME2"; the notification key is read without a suffix.
     */
    protected static final String ACTIVITY_NAME = "AD_HOC_ACTIVITY_NAME";
    /**
     * Holds the same string as INSTRUCTIONS, so both constants read the same form key.
     */
    protected static final String ACTIVITY_INSTRUCTIONS =
    "AD_HOC_INSTRUCTIONS";
    protected static final String ACTIVITY_ASSIGNEE = "AD_HOC_ASSIGNEE";
    protected static final String ACTIVITY_PREDECESSORS =
    "AD_HOC_PREDECESSORS";
    protected static final String ACTIVITY_TASK = "AD_HOC_TASK";
    protected static final String ACTIVITY_DURATION = "AD_HOC_DURATION";
    protected static final String ACTIVITY_NOTIFICATION =
    "AD_HOC_EMAIL_NOTIFICATION";
    protected static final String ACTIVITY_OFFER = "AD_HOC_OFFER";
    private static final String REFRESH_ACTION = "refreshAction";
    private static final String REFRESH_OID = "refreshOid";
    private static final String AD_HOC_CREATE = "create";

    /**
     * Row number (as Integer) to AdHocActivityInfo; predecessor numbers given in the form are
     * looked up against these keys.
     */
    private Hashtable activities;

    static {
        try {

            // When verbose is on, the logger is raised to DEBUG even if the log configuration set
            // it lower.
            VERBOSE =
            WTProperties.getLocalProperties().getProperty(
            "wt.workflow.worklist.verbose", false);
            if (VERBOSE && !logger.isDebugEnabled())
                logger.setLevel(Level.DEBUG);
        } catch (Throwable t) {
            // Any failure while reading properties stops the class from loading rather than
            // running with an unknown verbose setting.
            throw new ExceptionInInitializerError(t);
        }
    }

    public AdHocActivitiesTaskDelegate() {
        super();
        activities = new Hashtable(10);
    }

    @Override
    public void processAction(ContentHTTPStream stream) throws Exception {

        Properties fd = getFormData();
        Properties cp = getContextProperties();
        // The refresh flag below needs a context properties object, so one is created and
        // registered when none exists.
        if (cp == null) {
            cp = new Properties();
            setContextProperties(cp);
        }
        // A rejected assignee sets "refresh", which skips creation so the form is shown again
        // instead.
        if (!validateActivities()) {
            cp.put("refresh", "true");
        }
        // Also skips creation when the caller had already set "refresh" before this call.
        if (cp.getProperty("refresh") == null) {
            createAdHocProcess();
        }
    }

    /**
     * Method to validate the values given for the task handler
     * variables ACTIVITY_*.
     * @return false if an assignee could not be set
     */
    private boolean validateActivities() throws wt.util.WTException {
        boolean ret = true;
        Object obj = null;
        AdHocActivityInfo info = null;
        Properties fd = getFormData();
        // The row count arrives as text; a missing or empty value leaves it at 0, and non-numeric
        // text makes Integer.valueOf throw NumberFormatException.
        String numrow = fd.getProperty("numActivities");
        int row_count = 0;

        if (numrow != null && numrow.length() > 0)
            row_count = Integer.valueOf(numrow).intValue();

        if (logger.isDebugEnabled())
            logger.debug("row_count = " + row_count);
        boolean send_email = false;
        String email = fd.getProperty(ACTIVITY_NOTIFICATION);

        if (logger.isDebugEnabled())
            logger.debug("AdHocActivitiesTaskDelegate: send email = " + email);

        // Only the exact string "ON" turns notification on; any other value, including "on",
        // leaves it off.
        if (email != null && email.length() != 0) {
            if (email.equals("ON"))
                send_email = true;
        }
        WfAdHocActivity wfproc = (WfAdHocActivity) getContextObj();

        boolean isDebug = logger.isDebugEnabled();
        // Reads one row past the stated count, so "numActivities" = 3 reads rows 1 to 4; with no
        // count only row 1 is read. Rows with a missing or empty name are skipped and never
        // stored.
        for (int index = 1; index <= (row_count + 1); index++) {
            String name = fd.getProperty(ACTIVITY_NAME + index);
            if (name != null && name.length() != 0) {
                if (isDebug) {
                    logger.debug("Creating AdHocActivityTemplate for " + name
                    + " length = " + name.length());
                }
                WTContainerRef wtcont = null;

                // The container comes from the context object when it is contained; otherwise, or
                // when its reference is null, the exchange container is used.
                if (wfproc instanceof WTContained)
                    wtcont = wfproc.getContainerReference();
                if (wtcont == null)
                    wtcont = WTContainerHelper.service.getExchangeRef();
                info = new AdHocActivityInfo(index, name, getState(),
                send_email, wtcont);
                String assignee = fd.getProperty(ACTIVITY_ASSIGNEE
                + index);
                // Offering is decided only by the key being present, whatever its value.
                String offer = fd.getProperty(ACTIVITY_OFFER + index);
                boolean bool_offer = false;
                if (offer != null) {
                    bool_offer = true;
                }
                // A rejected assignee only clears the result; the row is still stored and later
                // rows are still read.
                if (!info.setAssignee(assignee, bool_offer))
                    ret = false;

                String instructions =
                fd.getProperty(ACTIVITY_INSTRUCTIONS + index);
                if (instructions != null) {
                    info.setInstructions(instructions);
                }

                String pred = (String) fd.getProperty(ACTIVITY_PREDECESSORS
                + index);
                if (pred != null && pred.length() != 0) {
                    info.setPredecessors(pred);
                }
                String task_name = (String) fd.getProperty(ACTIVITY_TASK
                + index);
                if (isDebug)
                    logger.debug("Setting task_name " + task_name);
                // A missing or empty task name defaults to "WfTask".
                if (task_name != null && task_name.length() > 0)
                    info.setTaskName(task_name);
                else
                    info.setTaskName("WfTask");

                String duration = (String) fd.getProperty(ACTIVITY_DURATION
                + index);

                if (duration != null && duration.length() > 0)
                    info.setDuration(duration);

                activities.put(new Integer(index), info);

            }
        }
        return ret;
    }

    /**
     * Creates the block template with its connectors and activity
     * templates, links them and starts the ad hoc process.
     */
    private void createAdHocProcess() throws wt.util.WTException {
        WfAdHocActivity wfproc = null;
        wfproc = (WfAdHocActivity) getContextObj();
        AdHocActivityInfo info = null;
        Enumeration e = activities.elements();
        // With no stored rows, message "109" is returned and nothing is saved or started.
        if (!e.hasMoreElements()) {
            addToResponseHeaders(new WTMessage(RESOURCE, "109",
            (Object[]) null));
            return;
        }
        WfBlockTemplate wfblock;
        WfConnectorTemplate wfas;
        WfConnectorTemplate wfae;
        WTContainerRef wtcont = null;
        if (wfproc instanceof WTContained)
            wtcont = ((WTContained) wfproc).getContainerReference();
        if (wtcont == null)
            wtcont = WTContainerHelper.service.getExchangeRef();
        wfblock = WfBlockTemplate.newWfBlockTemplate(wtcont);
        wfblock.setName(wfproc.getName() + "Block");
        // The block, connectors and activity templates are saved as the administrator; the finally
        // block restores the previous principal even when saving fails.
        WTPrincipal priv = SessionHelper.manager.getAdministrator();
        WTPrincipal real = SessionContext.setEffectivePrincipal(priv);
        try {
            wfblock = (WfBlockTemplate) PersistenceHelper.manager.save(wfblock);
            // Create the OR start connector for the network
            WfConnectorTemplate wfcAS =
            WfConnectorTemplate.newWfConnectorTemplate(wfblock);
            // The OR start connector fires each activity that has no predecessors.
            wfcAS.setConnectorFunction(WfConnectorFunction.OR);
            wfcAS.setConnectorType(WfConnectorType.START);
            // Persist the start connector
            wfas = (WfConnectorTemplate) PersistenceHelper.manager.save(wfcAS);

            // Create the AND end connector for the network
            WfConnectorTemplate wfcAE =
            WfConnectorTemplate.newWfConnectorTemplate(wfblock);
            // The AND end connector waits for every activity that no other activity lists as a
            // predecessor.
            wfcAE.setConnectorFunction(WfConnectorFunction.AND);
            wfcAE.setConnectorType(WfConnectorType.END);
            // Persist the end connector
            wfae = (WfConnectorTemplate) PersistenceHelper.manager.save(wfcAE);
            while (e.hasMoreElements()) {
                info = (AdHocActivityInfo) e.nextElement();
                // Saving each activity's template must finish before the linking loop, which calls
                // getTemplate on every row.
                info.save(wfblock);
            }

        } catch (wt.util.WTPropertyVetoException pve) {
            throw new WTException(pve.getLocalizedMessage());
        } finally {
            SessionContext.setEffectivePrincipal(real);
        }
        // Links are made after the principal is restored, so they run as the session's own user.
        Enumeration epred = activities.elements();
        boolean isDebug = logger.isDebugEnabled();
        while (epred.hasMoreElements()) {
            info = (AdHocActivityInfo) epred.nextElement();
            int[] predecessors = info.getPredecessors();
            // Example: rows 1 and 2 with no predecessors and row 3 naming 1 and 2 give START->1
            // and START->2, then 1 and 2 feed a new AND connector that leads to 3.
            if (predecessors == null) {
                // We have a start activity; join them with the start connector
                if (isDebug)
                    logger.debug("START -> " + info.getName());
                WfDefinerHelper.service.addLinkTemplate(wfas,
                info.getTemplate());
            } else if (predecessors.length == 1) {
                if (isDebug)
                    logger.debug("Found exactly one predecessor: "
                    + info.getName());
                // A predecessor number with no stored row, such as a skipped blank row, yields
                // null and no link is made.
                AdHocActivityInfo pinfo =
                (AdHocActivityInfo) activities.get(new Integer(predecessors[0]));
                if (pinfo != null) {
                    if (isDebug)
                        logger.debug(pinfo.getName() + " -> " + info.getName());
                    WfDefinerHelper.service.addLinkTemplate(
                    pinfo.getTemplate(), info.getTemplate());
                }
            } else if (predecessors.length > 1) {
                // Create an AND connector
                if (isDebug) {
                    logger.debug("Creating an AND connector for :"
                    + info.getName() + " number of predecessors = "
                    + predecessors.length);
                }
                // Save AND connector to join activities
                WfConnectorTemplate wfcAnd =
                WfConnectorTemplate.newWfConnectorTemplate(wfblock);
                // Each activity with several predecessors gets its own AND connector, so it starts
                // only after all of them finish.
                wfcAnd.setConnectorFunction(WfConnectorFunction.AND);
                try {
                    wfcAnd.setConnectorType(WfConnectorType.DEFAULT);
                } catch (wt.util.WTPropertyVetoException pve) {
                    throw new WTException(pve.getLocalizedMessage());
                }

                WfConnectorTemplate awfc =
                (WfConnectorTemplate) PersistenceHelper.manager.save(wfcAnd);
                // Create the links to all prerequisite activities
                for (int i = 0; i < predecessors.length; i++) {
                    AdHocActivityInfo pinfo =
                    (AdHocActivityInfo) activities.get(new Integer(
                    predecessors[i]));
                    // Predecessor numbers that match no stored row are ignored, so the AND
                    // connector may end up with fewer inputs than numbers given.
                    if (pinfo != null) {
                        if (isDebug)
                            logger.debug(pinfo.getName() + " AND "
                            + info.getName());
                        WfDefinerHelper.service.addLinkTemplate(
                        pinfo.getTemplate(), awfc);
                    }
                }
                // Now we have to create a link from the new AND connector
                // to the actual activity template
                if (isDebug)
                    logger.debug("AND -> " + info.getName());
                WfDefinerHelper.service.addLinkTemplate(awfc,
                info.getTemplate());
            }

            // Link the activity to the end connector if no other
            // activity has it as a predecessor
            boolean end_pred = true;
            // Scans every stored row; in the example above only row 3 is never named as a
            // predecessor, so only 3 links to the end connector.
            Enumeration es = activities.elements();
            while (es.hasMoreElements()) {
                AdHocActivityInfo succ = (AdHocActivityInfo) es.nextElement();
                if (succ.isPredecessor(info.getId())) {
                    end_pred = false;
                    break;
                }
            }
            if (end_pred)
                WfDefinerHelper.service.addLinkTemplate(info.getTemplate(),
                wfae);
        }
        // Create and start the ad hoc process from the block template
        WfEngineHelper.service.createStartAdHocProcess(wfproc, wfblock);

        // Message "100" reports success, and removing "create" from the form data clears the
        // create request.
        addToResponseHeaders(new WTMessage(RESOURCE, "100", (Object[]) null));
        getFormData().remove(AD_HOC_CREATE);
    }
}
