/*
 * Completes a workflow task from a submitted form. It takes the work item from the delegate
 * context and converts each editable form field into the activity's process variable through
 * updateContext. It saves the activity, fires a data-change event, then either hands the request
 * to an ad-hoc activity delegate or applies the requested lifecycle action to the primary business
 * object. After that it completes the work item with the chosen user events and, when required,
 * stores an electronic signature. The finally block picks the next context action: goodToGoAction
 * on success, or the form's refreshAction with the work item restored so the form is shown again.
 */
package wt.workflow.worklist;

import java.net.URL;
import java.sql.Timestamp;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Vector;

import org.apache.log4j.Logger;

import wt.content.ContentHTTPStream;
import wt.enterprise.URLProcessor;
import wt.fc.EnumeratedType;
import wt.fc.PersistenceHelper;
import wt.fc.ReferenceFactory;
import wt.fc.WTObject;
import wt.lifecycle.Criterion;
import wt.lifecycle.LifeCycleHelper;
import wt.lifecycle.LifeCycleManaged;
import wt.lifecycle.LifeCycleSignature;
import wt.log4j.LogR;
import wt.org.OrganizationServicesMgr;
import wt.org.WTPrincipal;
import wt.org.WTPrincipalReference;
import wt.org.WTUser;
import wt.org.electronicIdentity.ElectronicallySignable;
import wt.org.electronicIdentity.SignElectronicSignature;
import wt.org.electronicIdentity.SignatureEngine;
import wt.org.electronicIdentity.SignatureEngineFactory;
import wt.project.ActorRole;
import wt.query.DateHelper;
import wt.session.SessionHelper;
import wt.team.TeamTemplate;
import wt.templateutil.processor.FormTaskDelegate;
import wt.templateutil.processor.FormTaskDelegateFactory;
import wt.util.HTMLEncoder;
import wt.util.InstalledProperties;
import wt.util.WTContext;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.util.WTProperties;
import wt.workflow.definer.WfAssignedActivityTemplate;
import wt.workflow.definer.WfVariableInfo;
import wt.workflow.engine.ProcessData;
import wt.workflow.engine.TransitionNotAllowedException;
import wt.workflow.engine.WfActivity;
import wt.workflow.engine.WfAdHocActivity;
import wt.workflow.engine.WfAssigneeNotification;
import wt.workflow.engine.WfDueDate;
import wt.workflow.engine.WfDuration;
import wt.workflow.engine.WfEngineServerHelper;
import wt.workflow.engine.WfEventHelper;
import wt.workflow.engine.WfInstruction;
import wt.workflow.engine.WfRouterType;
import wt.workflow.work.WfAssignedActivity;
import wt.workflow.work.WfAssignment;
import wt.workflow.work.WfBallot;
import wt.workflow.work.WorkItem;
import wt.workflow.work.WorkflowHelper;

/**
 * Task Completion FormTaskDelegate.
 */
public class TaskCompleteDelegate extends FormTaskDelegate {

    private static boolean VERBOSE;
    /**
     * Form field holding the action to return to when processing fails; the finally block of
     * processAction reads it from the form data.
     */
    private static final String REFRESH_ACTION = "refreshAction";
    private static final String REFRESH_OID = "refreshOid";
    /**
     * Context property key; processAction also writes the same key as the literal "refresh". Once
     * set, the lifecycle and completion branch is skipped.
     */
    protected static final String REFRESH_STATUS = "refresh";

    /**
     * A form field "create" equal to AD_HOC_CREATE_VALUE sends the submission to ad-hoc activity
     * creation instead of completing the task.
     */
    private static final String AD_HOC_CREATE = "create";
    private static final String AD_HOC_CREATE_VALUE = "adhocactivities";

    /**
     * Context action used after a successful submission; the static block replaces it with
     * pdmlGoodToGoAction when pdmSystem is installed.
     */
    private static String goodToGoAction = "WfMessage";
    private static String pdmlGoodToGoAction = "WfWorkList";
    private static boolean PDM_INSTALLED = false;

    /**
     * Value of wt.org.electronicIdentification. When null, signing is skipped entirely; the value
     * "ValidationOnly" validates the signature but stores none.
     */
    private static String ELECTRONIC_ID = null;
    private static final Logger logger = LogR.getLogger(TaskCompleteDelegate.class.getName());

    static {
        // Runs once per class load; any failure becomes an ExceptionInInitializerError, so the
        // class cannot be initialized at all.
        try {
            WTProperties props = WTProperties.getLocalProperties();
            ELECTRONIC_ID = props.getProperty("wt.org.electronicIdentification");
            VERBOSE = props.getProperty("wt.workflow.verbose", false);
            PDM_INSTALLED = InstalledProperties.isInstalled("pdmSystem");
            if (PDM_INSTALLED) {
                goodToGoAction = pdmlGoodToGoAction;
            }

            // Assigns the blank final bundles declared at the end of the class, using the context
            // locale at class load time; every later request shares these bundles.
            rb = ResourceBundle.getBundle("wt.workflow.worklist.worklistResource", WTContext.getContext().getLocale());
            lc_rb = ResourceBundle.getBundle("wt.lifecycle.lifecycleResource", WTContext.getContext().getLocale());
        } catch (Throwable e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    /**
     * Lazily creates and stores an empty Properties, so callers such as processAction can always
     * put the refresh flag without a null check.
     */
    @Override
    public java.util.Properties getContextProperties() {
        Properties contextProps = super.getContextProperties();
        if (contextProps == null)
        {
            contextProps = new Properties();
            setContextProperties(contextProps);
        }
        return contextProps;
    }

    /**
     * Completes the work item from the submitted form: updates the activity
     * context, performs any requested lifecycle action, records the user
     * events and, where required, the electronic signature.
     */

    @Override
    public void processAction(ContentHTTPStream request) throws Exception {
        // Stays null unless the form has at least one WfUserEvent field; the null value is what
        // the MANUAL router check tests.
        Vector<String> userEvents = null;
        // Holds the activity that is the work item's source. It is later cast to
        // WfAssignedActivity and, for ad-hoc requests, to WfAdHocActivity.
        WfActivity process = null;

        Properties props = getFormData();
        Properties contextProps = getContextProperties();
        // Primary business object, fetched only when signing is required; later signed if it is
        // ElectronicallySignable.
        Object obj = null;
        boolean adHocObjects = false;
        // stays true while the submitted form can be processed
        boolean goodToGo = true;
        //get the work item from the context
        if (getContextObj() == null) {
            // Without a work item, the method returns before the try block, so the finally block
            // does not run and the WfMessage action stays.
            addToResponseHeaders(new WTMessage("wt.workflow.worklist.worklistResource", "17", null));
            setContextAction("WfMessage");
            return;
        }

        WorkItem workitem = (WorkItem) getContextObj();

        // check whether the UI requires ad-hoc activities
        String create = props.getProperty(AD_HOC_CREATE);
        if (create != null && create.length() > 0 && create.equals(AD_HOC_CREATE_VALUE)) {
            adHocObjects = true;
        }

        try {
            if (logger.isDebugEnabled()) {
                logger.debug("action = " + getContextAction() + " origAction = " + props.getProperty("refreshAction"));
            }

            // Any exception thrown by the code below a WTException ends in the catch blocks at the
            // bottom.
            process = (WfActivity) workitem.getSource().getObject();

            WTPrincipalReference principalReference = (WTPrincipalReference) SessionHelper.manager.getPrincipalReference();
            WTUser currentUser = (WTUser) principalReference.getObject();
            boolean signingRequired = false;
            // The signature is validated before any variable is saved, so a WTException from
            // validateSig leaves the activity unchanged.
            if (ELECTRONIC_ID != null && ((WfAssignedActivityTemplate) process.getTemplateReference().getObject()).isSigningRequired()) {
                signingRequired = true;
                SignatureEngine aEngine = SignatureEngineFactory.getInstance();
                if (aEngine != null) {
                    aEngine.validateSig(principalReference, props);
                }
                obj = process.getParentProcess().getContext().getValue("primaryBusinessObject");
            }

            // Variables declared by the activity template's context signature, that is, the ones
            // the task form can carry.
            WfVariableInfo[] varList = ((WfAssignedActivityTemplate) process.getTemplateReference().getObject()).getContextSignature().getVariableList();
            int len = varList.length;
            // Updating the context
            ProcessData contextdata = process.getContext();
            // Snapshot taken before any update, passed later to changeDataEvent so the old and new
            // values can be compared.
            ProcessData oldContextData = contextdata.copy();
            for (int indx = 0; indx < varList.length; indx++) {
                // Hidden, read-only, instructions and primaryBusinessObject variables are never
                // taken from the form and keep their current values.
                if (!varList[indx].isVisible() || varList[indx].isReadOnly() || varList[indx].getName().equals("instructions") || varList[indx].getName().equals("primaryBusinessObject")) {
                    continue;
                }
                String tmpValue = props.getProperty(varList[indx].getName());
                // Unchecked checkboxes are not posted, so a missing boolean field counts as
                // "false". For example, an absent "approved" field is stored as Boolean false.
                if (tmpValue == null && (varList[indx].getTypeName().equals("java.lang.Boolean") || varList[indx].getTypeName().equals("boolean")))
                    tmpValue = "false";

                // The loop keeps going after a missing required value, so every missing field gets
                // its own message. updateContext still runs for that field.
                if (varList[indx].isRequired() && (tmpValue == null || tmpValue.equals(""))) {
                    goodToGo = false;
                    contextProps.put("refresh", "true");
                    Object[] params = { varList[indx].getName() };
                    addToResponseHeaders(new WTMessage("wt.workflow.worklist.worklistResource", "85", params));
                }

                try {
                    // updateContext has already added the error message; this only marks the
                    // failure and moves on to the next variable.
                    contextdata = updateContext(contextdata, varList[indx].getName(), tmpValue);
                } catch (WTException e) {
                    goodToGo = false;
                    contextProps.put("refresh", "true");
                }
            }

            // Need to get the UserEvents too

            Enumeration uekeys = props.propertyNames();
            // Only log keys if debug level is set
            boolean isDebug = logger.isDebugEnabled();
            String propName = null;
            String propValue = null;
            while (uekeys.hasMoreElements()) {
                // Every field whose name starts with WfUserEvent adds its value, not its name, to
                // the event list. Properties enumeration order is not defined, so neither is the
                // event order.
                propName = (String) uekeys.nextElement();
                if (isDebug) {
                    logger.debug("PropertyName " + propName + " Value = " + props.getProperty(propName));
                }
                if (propName.startsWith("WfUserEvent")) {
                    propValue = props.getProperty(propName);
                    if (isDebug) {
                        logger.debug("Found---EventName " + propName + " Value = " + propValue);
                    }
                    if (userEvents == null)
                        userEvents = new Vector<String>();
                    userEvents.addElement(propValue);
                }
            } // end of while

            // Saved even when goodToGo is false, so variables that converted are kept while the
            // form goes back for correction.
            if (contextdata != null) {
                process.setContext(contextdata);
                // save the activity directly
                PersistenceHelper.manager.save(process);

                // Reports the change using the snapshot from before the loop, together with the
                // work item's role and the activity instructions.
                WfEngineServerHelper.service.changeDataEvent(process, oldContextData, workitem.getRole(), ((WfAssignedActivity) process).getInstructions());
            }
            // reference to the principal completing the task
            WTPrincipal currentWTPrincipal = SessionHelper.manager.getPrincipal();
            WTPrincipalReference currentRef = WTPrincipalReference.newWTPrincipalReference(currentWTPrincipal);
            // A manual-router activity needs at least one chosen event unless ad-hoc activities
            // are being created; otherwise the form is sent back with a message.
            if (process.getRouterType().equals(WfRouterType.MANUAL) && userEvents == null && adHocObjects == false) {
                goodToGo = false;
                contextProps.put("refresh", "true");
                addToResponseHeaders(new WTMessage("wt.workflow.worklist.worklistResource", "76", null));
            } else {

                // need to let the user create ad-hoc activities for the work
                // processed
                if (adHocObjects == true) {
                    // Swaps the context object to the activity so the CreateAdHocActivities
                    // delegate, which shares this delegate's state, works on it. The work item is
                    // not completed on this path.
                    WfAdHocActivity adHocActivity = (WfAdHocActivity) workitem.getSource().getObject();
                    Object origContextObject = getContextObj();
                    setContextObj(adHocActivity);
                    // create the ad-hoc objects
                    FormTaskDelegateFactory delFactory = new FormTaskDelegateFactory();
                    FormTaskDelegate del = null;
                    del = delFactory.getFormTaskDelegate("java.lang.Object", "CreateAdHocActivities");
                    del.setState(getState());
                    del.processAction(request);
                    // A refresh flag present after the sub-delegate has run marks the submission
                    // as failed.
                    if (contextProps.getProperty("refresh") != null) {
                        goodToGo = false;
                    }

                    //reset the context object
                    setContextObj(origContextObject);

                } else if (workitem.isComplete()) {
                    // An already-completed work item only gets a message; goodToGo is untouched,
                    // so the finally block still routes to goodToGoAction.
                    addToResponseHeaders(new WTMessage("wt.workflow.worklist.worklistResource", "17", null));
                } else if (goodToGo && contextProps.getProperty(REFRESH_STATUS) == null) {
                    // for review, promotion and submit actions the lifecycle
                    // of the primary business object is updated first

                    if (getContextAction().equals("review") || getContextAction().equals("promote") || getContextAction().equals("DoSubmit")) {
                        Criterion criterion;
                        LifeCycleSignature signature;
                        WTObject primaryobj = null;
                        // Lifecycle actions apply to the parent process's primaryBusinessObject,
                        // which must be LifeCycleManaged.
                        LifeCycleManaged anObj = (LifeCycleManaged) process.getParentProcess().getContext().getValue("primaryBusinessObject");
                        ReferenceFactory rf = new ReferenceFactory();

                        if (getContextAction().equals("DoSubmit")) {
                            try {
                                // On failure the method returns from inside the try block, so the
                                // finally block still runs afterwards.
                                LifeCycleHelper.service.submitForApproval(anObj);
                            } catch (WTException e) {
                                addToResponseHeaders(new WTMessage("wt.workflow.worklist.worklistResource", "8", null));
                                addToResponseHeaders(e);
                                setContextAction("WfMessage");
                                return;
                            }

                        } else {
                            // A criterion counts as satisfied exactly when the form posts a field
                            // named by its reference string; each criterion is saved on its own.
                            for (Enumeration cr = LifeCycleHelper.service.getCriteria(anObj).elements(); cr.hasMoreElements();) {
                                criterion = (Criterion) cr.nextElement();
                                // a criterion is satisfied if it was checked on the form
                                criterion.setSatisfied(props.getProperty(rf.getReferenceString(criterion)) != null);
                                PersistenceHelper.manager.save(criterion);
                            }
                            if (getContextAction().equals("review")) {
                                // review action
                                String comments = HTMLEncoder.encodeForHTMLContent(props.getProperty("comments"));
                                // The vote is approving only when voteAction is "approve"; any
                                // other value, such as "notApprove", records a disapproving vote.
                                signature = LifeCycleHelper.service.createLifeCycleSignature(anObj, SessionHelper.manager.getPrincipal(), comments, workitem.getRole(), ( props.getProperty("voteAction").equals("approve") ? true : false ));
                                LifeCycleHelper.service.vote(anObj, signature);
                            } else if (getContextAction().equals("promote")) {
                                String comments = HTMLEncoder.encodeForHTMLContent(props.getProperty("comments"));
                                // Promote signatures always carry approval true; voteAction then
                                // selects promote, deny, demote or drop, and any other value
                                // changes nothing.
                                signature = LifeCycleHelper.service.createLifeCycleSignature(anObj, SessionHelper.manager.getPrincipal(), comments, workitem.getRole(), true);
                                if (props.getProperty("voteAction").equals("promote")) {
                                    LifeCycleHelper.service.promote(anObj, signature);
                                } else
                                if (props.getProperty("voteAction").equals("deny")) {
                                    LifeCycleHelper.service.deny(anObj, signature);
                                } else
                                if (props.getProperty("voteAction").equals("demote")) {
                                    LifeCycleHelper.service.demote(anObj, signature);
                                } else
                                if (props.getProperty("voteAction").equals("drop")) {
                                    LifeCycleHelper.service.drop(anObj, signature);
                                }
                            }
                        }
                    }

                    // Re-read because the lifecycle calls above may have changed the work item.
                    // For promote and DoSubmit the work item is not completed here.
                    workitem = (WorkItem) PersistenceHelper.manager.refresh(workitem);
                    if (!getContextAction().equals("promote") && !getContextAction().equals("DoSubmit")) {
                        WorkflowHelper.service.workComplete(workitem, currentRef, userEvents);
                    }
                    // try to get an electronic signature
                    if (ELECTRONIC_ID != null && !ELECTRONIC_ID.equals("ValidationOnly")
                            && ((WfAssignedActivityTemplate) process.getTemplateReference().getObject()).isSigningRequired()) {
                        // obj was fetched above under the same signing-required test; non-signable
                        // objects skip the signature.
                        if (obj instanceof ElectronicallySignable) {
                            String role = workitem.getRole().toString();
                            String voteActionR = "";
                            Vector<String> ballotEvents = null;
                            StringBuffer events = new StringBuffer("");
                            String name;
                            StringBuffer voteEvents;
                            Vector<String> batchEvents;
                            String item;

                            // collect the events the current user voted for
                            Enumeration ballots = ((WfAssignment) workitem.getParentWA().getObject()).getBallots();
                            boolean isDebug2 = logger.isDebugEnabled();
                            while (ballots.hasMoreElements()) {
                                WfBallot ballot = (WfBallot) ballots.nextElement();
                                WTPrincipalReference voter = ballot.getVoter();
                                if (isDebug2) {
                                    logger.debug("WHO VOTED: " + voter.getName());
                                    logger.debug("CURRENT SESSION USER: " + principalReference.getName());
                                }
                                if (voter.getName().equals(principalReference.getName())) {
                                    batchEvents = ballot.getEventList();
                                    if (batchEvents.size() > 0) {
                                        item = batchEvents.elementAt(0);
                                        events = new StringBuffer(item);
                                    }

                                    for (int indx = 1; indx < batchEvents.size(); indx++) {
                                        item = batchEvents.elementAt(indx);
                                        events.append("," + item);
                                    }

                                    voteEvents = events;
                                    voteActionR = voteEvents.toString();
                                }
                            }

                            // For review and promote, the ballot string is discarded and replaced
                            // by the localized label for voteAction, which is then appended to
                            // events. For example, ballot events "A" plus deny give "A," followed
                            // by the deny label.
                            if (getContextAction().equals("review") || getContextAction().equals("promote")) {

                                WTMessage thisVoteEvent = null;

                            	voteActionR = "";
                                // voteAction can equal only one of the six values, so at most one
                                // label is added; an unmatched value leaves voteActionR empty.
                                if (props.getProperty("voteAction").equals("approve")) {
                                	thisVoteEvent = new WTMessage("wt.lifecycle.lifecycleResource", "144", null);
                                	voteActionR	+= thisVoteEvent.getLocalizedMessage(WTContext.getContext().getLocale());
                                }
                                if (props.getProperty("voteAction").equals("notApprove")) {
                                	thisVoteEvent = new WTMessage("wt.lifecycle.lifecycleResource", "145", null);
                                	voteActionR	+= thisVoteEvent.getLocalizedMessage(WTContext.getContext().getLocale());
                                }
                                if (props.getProperty("voteAction").equals("promote")) {
                                	thisVoteEvent = new WTMessage("wt.lifecycle.lifecycleResource", "146", null);
                                	voteActionR	+= thisVoteEvent.getLocalizedMessage(WTContext.getContext().getLocale());
                                }
                                if (props.getProperty("voteAction").equals("deny")) {
                                	thisVoteEvent = new WTMessage("wt.lifecycle.lifecycleResource", "147", null);
                                	voteActionR	+= thisVoteEvent.getLocalizedMessage(WTContext.getContext().getLocale());
                                }
                                if (props.getProperty("voteAction").equals("demote")) {
                                	thisVoteEvent = new WTMessage("wt.lifecycle.lifecycleResource", "148", null);
                                	voteActionR	+= thisVoteEvent.getLocalizedMessage(WTContext.getContext().getLocale());
                                }
                                if (props.getProperty("voteAction").equals("drop")) {
                                	thisVoteEvent = new WTMessage("wt.lifecycle.lifecycleResource", "149", null);
                                	voteActionR	+= thisVoteEvent.getLocalizedMessage(WTContext.getContext().getLocale());
                                }

                                if (events.length() == 0) {
                                    events = new StringBuffer(voteActionR);
                                } else {
                                    events.append("," + voteActionR);
                                }

                                voteEvents = events;
                                voteActionR = voteEvents.toString();
                            }
                            name = "";
                            String instr;
                            instr = ((WfAssignedActivity) process).getInstructions();
                            name = "";
                            // The signature records the form comments (empty if absent), the
                            // activity instructions, the role and the vote string.
                            name = props.getProperty("comments", "");
                            try {
                                SignElectronicSignature.setObjectsElectronicSignature(currentUser, (ElectronicallySignable) obj, name, instr, role, voteActionR);
                            } catch (WTException e) {
                                // A signing failure is reported but does not change goodToGo, so
                                // the task still counts as completed.
                                addToResponseHeaders(e);
                            }
                        }
                    }

                    if (goodToGo)
                        addToResponseHeaders(new WTMessage("wt.workflow.worklist.worklistResource", "7", null));
                }
                // Re-read so the role and required flag passed to the voting event are current.
                workitem = (WorkItem) PersistenceHelper.manager.refresh(workitem);
            }

            // Finally create the WfVotingEvent with the comments
            String comments = props.getProperty("comments", "");
            // Reached on every path that neither threw nor returned, including failed validation
            // and ad-hoc creation; userEvents may be null here.
            WfEventHelper.createVotingEvent(null, process, workitem.getRole(), currentRef, comments, userEvents, signingRequired, workitem.isRequired());
        } catch (TransitionNotAllowedException e) {
            // Reports the message and returns; the finally block then sends the user back to
            // refreshAction with the work item.
            goodToGo = false;
            addToResponseHeaders(new WTMessage("wt.workflow.worklist.worklistResource", "77", null));

            return;
        } catch (WTException e) {
            // Any other WTException, including a conversion failure raised by signature validation
            // or a service call, is reported, logged and ends processing.
            goodToGo = false;
            addToResponseHeaders(new WTMessage("wt.workflow.worklist.worklistResource", "8", null));
            addToResponseHeaders(e);
            logger.error("", e);
            return;
        } finally {
            // Runs after normal completion and after the returns inside the try block. On failure
            // it restores the action named by the form's refreshAction field and the work item, so
            // the same form is redisplayed.
            if (goodToGo) {
                setContextAction(goodToGoAction);
            } else {
                // set it back so they can see what they did wrong...
                if (logger.isDebugEnabled()) {
                    logger.debug("---Setting the contextAction to: " + (String) getFormData().get(REFRESH_ACTION));
                }
                setContextAction((String) getFormData().get(REFRESH_ACTION));
                setContextObj(workitem);

            }
            if (logger.isDebugEnabled()) {
                logger.debug("Leaving TaskCompleteDelegate with action set to: " + getContextAction());
            }
        }

    }


    /**
     * Converts one posted string into the declared class of the named variable and stores it in
     * contextdata, returning the same object. In most branches an empty string stores null. Any
     * conversion exception is logged, reported with the variable name and class, and rethrown as a
     * WTException.
     */
    protected ProcessData updateContext(ProcessData contextdata, String name, String value) throws WTException {
        Class tempCls = contextdata.getVariableClass(name);
        // Request locale, used only for parsing dates.
        Locale locale = URLProcessor.getLocale(getState().getRequestObj());
        ReferenceFactory rf = new ReferenceFactory();
        if (logger.isDebugEnabled()) {
            logger.debug("For " + tempCls.getName() + " value is: [" + value + "].");
        }
        try {
            // Strings are stored unchanged, including null and "".
            if (tempCls == Class.forName("java.lang.String")) {
                contextdata.setValue(name, value);
            } else if (WTPrincipal.class.isAssignableFrom(tempCls)) {
                // Principals are looked up by the posted name; a null value throws, which the
                // catch turns into the WTException.
                contextdata.setValue(name, value.equals("") ? (Object) null : OrganizationServicesMgr.getPrincipal(value));

            } else if (tempCls == Class.forName("wt.team.Team")) {
                // a Team value is not set from the form
            } else if (tempCls == Class.forName("wt.team.TeamTemplate")) {
                // The posted value is a reference string resolved through the ReferenceFactory.
                if (value != null && !value.equals("")) {
                    TeamTemplate temp = (TeamTemplate) rf.getReference(value).getObject();
                    contextdata.setValue(name, (Object) temp);
                } else {
                    contextdata.setValue(name, (Object) null);
                }
            } else if (wt.team.Team.class.isAssignableFrom(tempCls)) {
                // Only subclasses of Team reach this branch, because the exact Team class is
                // matched first and left unchanged.
                if (value != null && !value.equals("")) {
                    WTObject participant = (WTObject) rf.getReference(value).getObject();
                    contextdata.setValue(name, (Object) participant);
                } else {
                    contextdata.setValue(name, (Object) null);
                }
            } else if (EnumeratedType.class.isAssignableFrom(tempCls)) {
                EnumeratedType tempEnum = null;
                // ActorRole is tested before Role, and other enumerated types are resolved by
                // class name and posted value.
                if (ActorRole.class.isAssignableFrom(tempCls)) {
                    tempEnum = ("".equals(value) ? (EnumeratedType) null : ActorRole.toActorRole(value));
                } else if (wt.project.Role.class.isAssignableFrom(tempCls)) {
                    tempEnum = ("".equals(value) ? (EnumeratedType) null : wt.project.Role.toRole(value));
                } else {
                    tempEnum = ("".equals(value) ? (EnumeratedType) null : EnumeratedType.toEnumeratedType(tempCls.getName(), value));
                }
                contextdata.setValue(name, tempEnum);
            } else if (WTObject.class.isAssignableFrom(tempCls)) {
                // other persistable objects are not set from the form

            } else if (tempCls == Class.forName("java.lang.Integer") || tempCls == Integer.TYPE) { // java.lang.Integer
                // A non-numeric value such as "12a" throws NumberFormatException, which becomes
                // the WTException below; the other number types behave the same way.
                contextdata.setValue(name, ("".equals(value) ? (Object) null : new Integer(value)));
            } else if (tempCls == Class.forName("java.lang.Character") || tempCls == Character.TYPE) { // java.lang.Character
                // Only the first character is kept, so "yes" becomes 'y'.
                contextdata.setValue(name, "".equals(value) ? (Object) null : new Character(value.charAt(0)));
            } else if (tempCls == Class.forName("java.lang.Byte") || tempCls == Byte.TYPE) { // java.lang.Byte
                contextdata.setValue(name, "".equals(value) ? (Object) null : Byte.valueOf(value));
            } else if (tempCls == Class.forName("java.lang.Short") || tempCls == Short.TYPE) { // java.lang.Short
                contextdata.setValue(name, ("".equals(value) ? (Object) null : Short.valueOf(value)));
            } else if (tempCls == Class.forName("java.lang.Long") || tempCls == Long.TYPE) { // java.lang.Long
                contextdata.setValue(name, ("".equals(value) ? (Object) null : Long.valueOf(value)));
            } else if (tempCls == Class.forName("java.lang.Float") || tempCls == Float.TYPE) { // java.lang.Float
                contextdata.setValue(name, ("".equals(value) ? (Object) null : Float.valueOf(value)));
            } else if (tempCls == Double.TYPE || tempCls == Class.forName("java.lang.Double")) { // java.lang.Double
                contextdata.setValue(name, ("".equals(value) ? (Object) null : Double.valueOf(value)));
            } else if (tempCls == Class.forName("java.util.Date")) { // java.util.Date
                // Parsed as a day in the request locale and stored as a Timestamp; WfDueDate below
                // uses the same parsing.
                contextdata.setValue(name, ("".equals(value) ? (Object) null : new Timestamp(new DateHelper(value, "day", locale).getDate().getTime())));
            } else if (tempCls == Class.forName("wt.workflow.engine.WfDueDate")) { // wt.workflow.engine.WfDueDate
                contextdata.setValue(name, ("".equals(value) ? (Object) null : new WfDueDate(new DateHelper(value, "day", locale).getDate().getTime())));
            } else if (tempCls == Class.forName("wt.workflow.engine.WfDuration")) { // wt.workflow.engine.WfDuration
                contextdata.setValue(name, ("".equals(value) ? (Object) null : new WfDuration(value)));
            } else if (tempCls == Class.forName("wt.workflow.engine.WfAssigneeNotification")) { // wt.workflow.engine.WfAssigneeNotification
                contextdata.setValue(name, ("".equals(value) ? (Object) null : new WfAssigneeNotification(value)));
            } else if (tempCls == Class.forName("wt.workflow.engine.WfInstruction")) { // wt.workflow.engine.WfInstruction
                contextdata.setValue(name, ("".equals(value) ? (Object) null : new WfInstruction(value)));
            } else if (tempCls == Class.forName("java.net.URL")) { // java.net.URL
                contextdata.setValue(name, ("".equals(value) ? (Object) null : new URL(value)));
            } else if (tempCls == Class.forName("java.lang.Boolean") || tempCls == Boolean.TYPE) { // java.lang.Boolean
                // Only the exact string "true" gives true; "TRUE" or "on" give false. A null value
                // would throw, but processAction posts "false" for missing booleans.
                contextdata.setValue(name, (value.equals("true") ? (Object) new Boolean(true) : new Boolean(false)));
            } else {
                // any other type gets the raw string value
                contextdata.setValue(name, value);
            }
        } catch (Exception e) {
        	// Catches parse errors, null values and lookup failures alike; processAction reacts to
        	// the rethrown exception by flagging the form for refresh.
        	logger.error("", e);
            Object[] params = { name, tempCls.getName() };
            addToResponseHeaders(new WTMessage("wt.workflow.worklist.worklistResource", "18", params));
            throw new WTException("wt.workflow.worklist.worklistResource", "18", params);
        }

        return contextdata;

    }

    /**
     * Same bundle name the code uses as string literals; rb and lc_rb are assigned in the static
     * block.
     */
    private static final String RESOURCE = "wt.workflow.worklist.worklistResource";
    private static final ResourceBundle rb;

    private static final String LIFECYCLE_RESOURCE = "wt.lifecycle.lifecycleResource";
    private static final ResourceBundle lc_rb;

}
