/*
 * Models a persistent workflow connector node that counts incoming link firings and fires once its
 * function's condition is met. fireInput records each distinct predecessor in firedLinkList and,
 * for functions other than OR, increments numberFiredPredecessors, calling fire(false) when the
 * AND or THRESHOLD condition holds. fire disables the connector through changeState, may evaluate
 * a router expression against the parent process context inside a transaction, may terminate
 * still-open preceding activities, and then sends the resulting event or events to the successors.
 * changeState resets the counters on ENABLE, by one of two paths chosen by
 * WfEngineHelper.loopLinkBehavior(). resetConnectorForLoopLink drops fired links that come from
 * nodes outside a loop, and the read methods restore fields from externalized streams in a fixed
 * order.
 */
package wt.workflow.engine;

import com.ptc.windchill.annotations.metadata.GenAsPersistable;
import com.ptc.windchill.annotations.metadata.GeneratedProperty;
import com.ptc.windchill.annotations.metadata.GetAccess;
import com.ptc.windchill.annotations.metadata.OracleTableSize;
import com.ptc.windchill.annotations.metadata.PropertyAccessors;
import com.ptc.windchill.annotations.metadata.PropertyConstraints;
import com.ptc.windchill.annotations.metadata.SetAccess;
import com.ptc.windchill.annotations.metadata.TableProperties;

import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.util.Enumeration;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

import wt.fc.EnumeratedTypeUtil;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectReference;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.ReferenceFactory;
import wt.fc.WTObject;
import wt.log4j.LogR;
import wt.pom.Transaction;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.util.WTException;
import wt.util.WTInvalidParameterException;
import wt.util.WTProperties;
import wt.workflow.definer.NodeTemplateLink;
import wt.workflow.definer.UserEventVector;
import wt.workflow.definer.WfConnectorTemplate;
import wt.workflow.definer.WfDefinerHelper;
import wt.workflow.definer.WfExpression;
import wt.workflow.definer.WfNodeTemplate;
import wt.workflow.definer.WfNodeTemplateReference;
import wt.workflow.definer.WfTemplateObject;

/**
 * A connector node of a workflow, such as an AND, OR or THRESHOLD connector.
 *
 */
@GenAsPersistable(superClass = WTObject.class, interfaces = { WfNode.class }, versions = -7036831057748669944L, properties = {
        @GeneratedProperty(name = "connectorFunction", type = WfConnectorFunction.class, javaDoc = "Function of the connector.  "
                + "One of {AND, OR, XOR, THRESHOLD}.  Set at the time of object "
                + "creation, and can't be changed.", constraints = @PropertyConstraints(upperLimit = 40), accessors = @PropertyAccessors(setAccess = SetAccess.PROTECTED, setExceptions = {})),
        @GeneratedProperty(name = "state", type = WfConnectorState.class, javaDoc = "State of the connector: one of {ENABLED, DISABLED}"
                + ".  Set to \"ENABLED\" at creation time.", constraints = @PropertyConstraints(upperLimit = 40), accessors = @PropertyAccessors(setAccess = SetAccess.PROTECTED, setExceptions = {})),
        @GeneratedProperty(name = "firingThreshold", type = int.class, accessors = @PropertyAccessors(setExceptions = {}), javaDoc = "Number of fired incoming links necessary for the connector "
                + "to fire outgoing links. This attribute is only used if the connector's "
                + "function is THRESHOLD.  For the other functions it is ignored.  <p> "
                + "Initial value is zero that, in practice, is equivalent to an OR connector "
                + "because for a connector to fire its outgoing links is necessary that an "
                + "incoming link be fired."),
        @GeneratedProperty(name = "numberPredecessors", type = int.class, accessors = @PropertyAccessors(setExceptions = {}), javaDoc = "Total number of predecessor links.  Used to determine when "
                + " connector should fire for AND and THRESHOLD connector types."),
        @GeneratedProperty(name = "numberFiredPredecessors", type = int.class, accessors = @PropertyAccessors(setAccess = SetAccess.PROTECTED, setExceptions = {}), javaDoc = "Number of predecessor links that has fired.  Used to determine "
                + "when connector should fire for AND and THRESHOLD connector types."),
        @GeneratedProperty(name = "template", type = WfNodeTemplateReference.class, accessors = @PropertyAccessors(setExceptions = {}), javaDoc = "Reference to the template used to create connector."),
        @GeneratedProperty(name = "connectorType", type = WfConnectorType.class, constraints = @PropertyConstraints(upperLimit = 40), accessors = @PropertyAccessors(setAccess = SetAccess.PROTECTED, setExceptions = {}), javaDoc = "Type of the connector. One of {START, END, GROUND and DEFAULT}."),
        @GeneratedProperty(name = "routerType", type = WfRouterType.class, accessors = @PropertyAccessors(setExceptions = {}), javaDoc = "Whether the connector is a routing connector."),
        @GeneratedProperty(name = "userEventList", type = UserEventVector.class, constraints = @PropertyConstraints(upperLimit = 4000), accessors = @PropertyAccessors(setExceptions = {}), javaDoc = "List of events associated with the connector for routing "
                + "connectors."),
        @GeneratedProperty(name = "firedLinkList", type = FiredLinkVector.class, constraints = @PropertyConstraints(upperLimit = 4000), accessors = @PropertyAccessors(getAccess = GetAccess.PRIVATE, setExceptions = {}), javaDoc = "List of the fired inputs to the connector.  This is to avoid an "
                + "AND connector with 2 inputs firing after the same input fired "
                + "twice."),
        @GeneratedProperty(name = "terminateActivities", type = boolean.class, accessors = @PropertyAccessors(setExceptions = {})) }, tableProperties = @TableProperties(compositeIndex1 = "parentProcessRef.key.id", compositeIndex2 = "template.key.id", oracleTableSize = OracleTableSize.LARGE))
@SuppressWarnings({ "ucd", "CastToConcreteClass", "UnusedDeclaration" })
public class WfConnector extends _WfConnector {

    /**
     * The serialVersionUID static field is required on a Serializable class
     * to ensure that this class can be serialized across method versions.
     */
    static final long serialVersionUID = 1;

    // Assigned once in the static block from the local property wt.workflow.engine.verbose; when
    // true, the logger is forced to DEBUG so every debug branch below runs.
    private static final boolean VERBOSE;
    private static final Logger logger = LogR.getLogger(WfConnector.CLASSNAME);

    static {
        try {
            // The second argument is the default, so a missing property leaves verbose mode off.
            VERBOSE = WTProperties.getLocalProperties().getProperty("wt.workflow.engine.verbose", false);
            if (VERBOSE && !logger.isDebugEnabled()) {
                logger.setLevel(Level.DEBUG);
            }
        } catch (Throwable t) {
            logger.error("Error initializing " + WfConnector.class.getName(), t);
            // Rethrowing makes class loading fail, so the final VERBOSE field is never observed
            // unassigned.
            throw new ExceptionInInitializerError(t);
        }
    }

    // Key looked up in the current transaction map by evaluateRouterExpression to decide whether
    // to skip the router expression.
    private static final String SKIP_START_TRANSITION_EXPRESSION = "skipStartTransitionExpression";

    // Static and shared by every connector: each changeState call overwrites it with
    // WfEngineHelper.loopLinkBehavior(), so the initial true only matters before the first call.
    private static boolean ignoreNewLoopLinkBehavior = true;

    // Puts a new connector in its starting condition: enabled, with zero predecessor counts,
    // router type NONE and an empty fired-link list; function and type are fixed here and only
    // have protected setters afterwards.
    protected void initialize(WfContainer parentProcess, WfConnectorFunction connectorFunction, WfConnectorType connectorType) throws WTException {
        super.initialize();
        this.parentProcessRef = WfContainerReference.newWfContainerReference(parentProcess);
        this.connectorFunction = connectorFunction;
        this.connectorType = connectorType;
        state = WfConnectorState.ENABLED;
        numberPredecessors = 0;
        numberFiredPredecessors = 0;
        setRouterType(WfRouterType.NONE);
        // A fresh list means hasFired in fireInput is false for every predecessor until its first
        // firing.
        firedLinkList = new FiredLinkVector();
    }

    /**
     * Get template associated with receiver.
     *
     * @return
     */
    @Override
    public ObjectReference getTemplateReference() {
        return this.template;
    }

    /***************************
     * Non-persistent method Definitions **************************
     */
    public static WfConnector newWfConnector(WfContainer parentProcess, WfConnectorFunction connectorFunction, WfConnectorType connectorType) throws WTException {
        // Builds and initializes the connector in memory; nothing in this method saves it.
        WfConnector connector = new WfConnector();
        connector.initialize(parentProcess, connectorFunction, connectorType);
        return connector;
    }

    /**
     * This method after establishing that the node associated with <code>aPredecessor</code>
     * can traverse the link represented by a Link object, will take it into
     * account.
     *
     * @param aPredecessor
     *            is an object reference to the node on the source side of the
     *            link.
     * @throws WTException
     *             if the object cannot be persisted to the database
     */
    public void fireInput(ObjectReference aPredecessor) throws WTException {

        if (logger.isDebugEnabled()) {
            ReferenceFactory r = new ReferenceFactory();
            logger.debug("=> WfConnector.fireInput - IN: " + r.getReferenceString(aPredecessor) + ", fired links = " + firedLinkList);
        }
        // Disabled connectors ignore input, and a predecessor already in firedLinkList is ignored,
        // so an AND connector with two inputs cannot fire because one input fired twice.
        if (getState().equals(WfConnectorState.DISABLED) || firedLinkList.hasFired(aPredecessor)) {
            return;
        }
        // Recorded before the function check, so OR connectors also remember which predecessor
        // fired.
        firedLinkList.addLink(aPredecessor);
        // OR fires on the first distinct input; because fire disables the connector, any later
        // input returns early at the state check.
        if (connectorFunction.equals(WfConnectorFunction.OR)) {
            /*
             * change connector state and propagate event
             */
            fire(false);
        } else {
            // adjust the number of received inputs
            setNumberFiredPredecessors(getNumberFiredPredecessors() + 1);
            // check to see if all predecessors have fired
            if (connectorFunction.equals(WfConnectorFunction.AND)) {
                // For example, with 3 predecessors the third distinct input makes the count 3 and
                // fires; with a predecessor count of 0 the first input already satisfies the
                // comparison.
                if (getNumberFiredPredecessors() >= getNumberPredecessors()) {
                    fire(false);
                    return;
                }
            } else if (connectorFunction.equals(WfConnectorFunction.THRESHOLD)) {
                // For example, a threshold of 2 on a connector with 3 inputs fires on the second
                // distinct input; a threshold of 0 fires on the first input, like OR.
                if (getNumberFiredPredecessors() >= getFiringThreshold()) {
                    fire(false);
                    return;
                }
            }
            // Reached only when the connector did not fire, and persists the new count and fired
            // list; on the firing path changeState does the save.
            PersistenceHelper.manager.save(this);
        }
    }

    /**
     * Disables the connector, terminates the preceding activities if requested
     * and propagates the resulting event to the successors.
     */
    protected void fire(boolean terminatePredecessors) throws WTException {
        if (logger.isDebugEnabled()) {
            logger.debug("=> WfConnector.fire: is immediate = " + terminatePredecessors);
        }
        // Disabling first means any further fireInput call on this connector returns early, so a
        // connector fires at most once until it is enabled again.
        WfConnector connector = changeState(WfConnectorAction.DISABLE);
        // get events to propagate/send to successors
        Object eventToSend = WfConnectorEvent.FIRE;
        // Only CONDITIONAL routers evaluate an expression; a null result keeps the default FIRE
        // event.
        if (connector.getRouterType().equals(WfRouterType.CONDITIONAL)) {
            // evaluate router expression
            Object eventValue = this.evaluateRouterExpression();
            if (eventValue != null) {
                eventToSend = eventValue;
            }
        }
        // terminate all activities that are predecessors to this node
        if (isTerminateActivities()) {
            // Whether predecessors are terminated is decided by the terminateActivities property
            // of this connector.
            terminatePrecedingActivities();
        }
        // propagate the event to the successors
        this.propagateEvent(eventToSend);
        if (logger.isDebugEnabled()) {
            logger.debug("   WfConnector.fire - OUT");
        }
    }

    // Called with a robot's template node: instead of the robot, it terminates the open activity
    // that feeds the robot through the robot's first incoming link.
    private void terminateActivityBeforeRobot(WfNodeTemplate preceding) throws WTException {
        Enumeration enum2 = PersistenceHelper.manager.navigate(preceding, "source", NodeTemplateLink.class, false);
        // only the first incoming link of the robot is considered
        NodeTemplateLink nodeLink = (NodeTemplateLink) enum2.nextElement();
        WfNodeTemplate transitionObject = nodeLink.getSource();
        // Same rule as terminatePrecedingActivities: nothing is done when the source is not a
        // WfTemplateObject or when the link maps any of the six transitions to FIRE.
        if (!(transitionObject instanceof WfTemplateObject) || WfConnectorAction.FIRE.equals(nodeLink.getAction(WfTransition.START))
                || WfConnectorAction.FIRE.equals(nodeLink.getAction(WfTransition.DISABLE))
                || WfConnectorAction.FIRE.equals(nodeLink.getAction(WfTransition.ENABLE))
                || WfConnectorAction.FIRE.equals(nodeLink.getAction(WfTransition.SUSPEND))
                || WfConnectorAction.FIRE.equals(nodeLink.getAction(WfTransition.RESUME))
                || WfConnectorAction.FIRE.equals(nodeLink.getAction(WfTransition.RESET))) {
            return;
        }
        WfTemplateObject templateNodeObject = (WfTemplateObject) transitionObject;

        // The template's execution class is the persistent class queried for the running instance.
        Class bogusClass = templateNodeObject.getExecObjClass();
        QuerySpec qs = new QuerySpec(bogusClass);
        // Matches the instance that belongs to this connector's parent container and was created
        // from the source template.
        qs.appendWhere(new SearchCondition(bogusClass, "parentProcessRef.key", "=", (ObjectIdentifier) this.getParentProcessRef().getKey()));
        qs.appendAnd();
        qs.appendWhere(new SearchCondition(bogusClass, "template.key", "=", PersistenceHelper.getObjectIdentifier(transitionObject)));

        Enumeration enum3 = PersistenceHelper.manager.find(qs);

        // Only the first matching instance is looked at, and it is terminated only while its state
        // is within OPEN.
        if (enum3.hasMoreElements()) {
            WfActivity activity = (WfActivity) enum3.nextElement();
            if (WfState.OPEN.includes(activity.getState())) {
                activity.changeState(WfTransition.TERMINATE, true);
            }
        }
    }

    /**
     * Adds one to the firing threshold and returns the resulting WfConnector
     *
     * @return the result of adding one to the firing threshold.
     */
    protected WfConnector addOneToThreshold() throws WTException {

        if (logger.isDebugEnabled()) {
            logger.debug("=> WfConnector.addOneToThreshold: current = " + firingThreshold);
        }

        // For example, a threshold of 2 becomes 3; callers should use the returned object from
        // save rather than this instance.
        this.firingThreshold += 1;
        WfConnector connector = (WfConnector) PersistenceHelper.manager.save(this);
        return connector;
    }

    /**
     * Subtracts one to the firing threshold and returns the resulting
     * WfConnector
     *
     * @return the result of subtracting one from the firing threshold.
     * @throws WTException
     */
    protected WfConnector subtractOneFromThreshold() throws WTException {

        if (logger.isDebugEnabled()) {
            logger.debug("=> WfConnector.subtractOneFromThreshold: current = " + firingThreshold);
        }

        // The threshold never goes below zero: at 0 nothing changes and the unsaved receiver is
        // returned.
        if (this.firingThreshold > 0) {
            this.firingThreshold--;
            WfConnector connector = (WfConnector) PersistenceHelper.manager.save(this);
            return connector;
        }
        return this;

    }

    /**
     * Changes state of the WfConnector with the type of action on the event.
     *
     * @return
     * @throws WTException
     */
    public WfConnector changeState(WfConnectorAction action) throws WTException {

        // The engine setting is re-read on every call, so a change takes effect on the next state
        // change of any connector.
        ignoreNewLoopLinkBehavior = wt.workflow.engine.WfEngineHelper.loopLinkBehavior();
        if (ignoreNewLoopLinkBehavior) {

            // In this mode DISABLE only sets the state, while ENABLE reloads the firing threshold
            // from the template, undoing any add/subtract adjustments, and clears the fired count
            // and list; other actions change nothing but still save.
            if (action.equals(WfConnectorAction.DISABLE)) {
                setState(WfConnectorState.DISABLED);
            } else if (action.equals(WfConnectorAction.ENABLE)) {
                if (getConnectorFunction().equals(WfConnectorFunction.THRESHOLD)) {
                    WfConnectorTemplate template = (WfConnectorTemplate) this.getTemplate().getObject();
                    setFiringThreshold(template.getFiringThreshold());
                }
                setNumberFiredPredecessors(0);
                firedLinkList = new FiredLinkVector();
                setState(WfConnectorState.ENABLED);
            }
            // The save happens whatever the action, and the returned object is what fire uses
            // afterwards.
            WfConnector connector = (WfConnector) PersistenceHelper.manager.save(this);
            return connector;
        } else {
            // if action is ENABLE reset numerFiredPredecessors and
            // firedLinkList
            // before calling changeStateWithoutResetingFireLinkList
            if (action.equals(WfConnectorAction.ENABLE)) {
                // The reset is done here so that calling changeStateWithoutResetingFireLinkList
                // directly can enable a connector while keeping its fired links and count.
                setNumberFiredPredecessors(0);
                firedLinkList = new FiredLinkVector();
            }
            return changeStateWithoutResetingFireLinkList(action);
        }
    }

    /**
     * Changes the state of the WfConnector without resetting fire link List.
     * This is the core of old changeState method.
     *
     * @return
     * @throws WTException
     */
    protected WfConnector changeStateWithoutResetingFireLinkList(WfConnectorAction action) throws WTException {

        // DISABLE and ENABLE are the only actions that change fields; any other action just saves
        // the current values.
        if (action.equals(WfConnectorAction.DISABLE)) {

            setState(WfConnectorState.DISABLED);

        } else if (action.equals(WfConnectorAction.ENABLE)) {
            if (getConnectorFunction().equals(WfConnectorFunction.THRESHOLD)) {
                WfConnectorTemplate template = (WfConnectorTemplate) this.getTemplate().getObject();
                setFiringThreshold(template.getFiringThreshold());
            }
            setState(WfConnectorState.ENABLED);
        }
        WfConnector connector = (WfConnector) PersistenceHelper.manager.save(this);
        return connector;
    }

    /**
     * This method is called when loopLink fires. this connector should be reset
     * except remove those fired predecessor links started from activity outside
     * the loop projected. and recalculate the number fired predecessors
     *
     * @param outsideLoopActivityReferences
     * @return
     * @throws wt.util.WTException
     */
    public WfConnector resetConnectorForLoopLink(Vector<ObjectReference> outsideLoopActivityReferences) throws WTException {

        // Stays null when there is no fired-list value or no non-empty token, and in that case
        // nothing is removed or saved.
        Vector<ObjectReference> firedLinkListVector = null;
        if (firedLinkList.getValue() != null) {
            // create a firedLinkListVector from firedLinkList
            StringTokenizer iter = new StringTokenizer(firedLinkList.getValue().substring(1), ",");
            while (iter.hasMoreElements()) {
                String refId_str = (String) iter.nextToken();
                if (refId_str != null && refId_str.length() > 0) {
                    if (firedLinkListVector == null) {
                        firedLinkListVector = new Vector<>();
                    }

                    // The reference is built from the class and id alone, so the link is fetched
                    // from the database only when getObject is called below.
                    ObjectReference linkObjRef = ObjectReference.newObjectReference(ObjectIdentifier.newObjectIdentifier(NodeTemplateLink.class, Long.decode(refId_str).longValue()));
                    firedLinkListVector.addElement(linkObjRef);
                }
            }
        }
        if (firedLinkListVector != null) {
            // remove those fired links from outsideLoopActivityList
            int removed = 0;
            Enumeration enum2 = firedLinkListVector.elements();
            while (enum2.hasMoreElements()) {
                ObjectReference linkObjRef = (ObjectReference) enum2.nextElement();
                // Each fired link is fetched to find its source node, which is then compared with
                // the outside-loop references.
                NodeTemplateLink link = (NodeTemplateLink) linkObjRef.getObject();
                ObjectReference fromObjRef = ObjectReference.newObjectReference(link.getSource());
                // Relies on ObjectReference equality between the reference built here and those
                // passed in by the caller.
                if (outsideLoopActivityReferences.contains(fromObjRef)) {
                    // Iteration runs over the separate parsed vector, so removing entries from
                    // firedLinkList does not disturb the loop.
                    firedLinkList.removeLink(linkObjRef);
                    removed++;
                }
            }
            // For example, 3 fired predecessors with 1 coming from outside the loop leaves a count
            // of 2; the receiver is returned rather than the object from save.
            setNumberFiredPredecessors(getNumberFiredPredecessors() - removed);
            PersistenceHelper.manager.save(this);
        }
        return this;

    }

    /**
     * General utility method useful for debugging.
     *
     * @return a string representation of the receiver including most attributes
     *         of interest.
     */
    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer("CONNECTOR: ");
        sb.append("\n function = " + this.connectorFunction);
        sb.append("\n type = " + this.connectorType);
        sb.append("\n state = " + this.state.getDisplay());
        sb.append("\n firing threshold = " + this.firingThreshold);
        sb.append("\n number predecessors = " + this.numberPredecessors);
        sb.append("\n number fired predecessors = " + this.numberFiredPredecessors);
        // The user event list is included only when it is set.
        if (this.getUserEventList() != null) {
            sb.append("\n user event list = " + this.getUserEventList());
        }
        sb.append("\n template = " + this.template);
        return sb.toString();
    }

    /**
     * Terminates the activities that are preceding this connector in case such
     * preceding activities hasn't yet finished (closed).
     *
     * @throws WTException
     */
    protected void terminatePrecedingActivities() throws WTException {
        // Works from the template's incoming links, not from runtime links, to find which
        // activities precede this connector.
        WfConnectorTemplate template = (WfConnectorTemplate) this.getTemplate().getObject();

        // get all nodes that enter the connector
        Enumeration enum1 = PersistenceHelper.manager.navigate(template, "source", NodeTemplateLink.class, false);
        while (enum1.hasMoreElements()) {
            NodeTemplateLink nodeLink = (NodeTemplateLink) enum1.nextElement();
            WfNodeTemplate transitionObject = nodeLink.getSource();
            // Sources that are not WfTemplateObject instances are skipped and never terminated.
            if (transitionObject instanceof WfTemplateObject) {
                // don't terminate activities which have Fire as one of
                // their transitions.
                if (WfConnectorAction.FIRE.equals(nodeLink.getAction(WfTransition.START)) || WfConnectorAction.FIRE.equals(nodeLink.getAction(WfTransition.DISABLE))
                        || WfConnectorAction.FIRE.equals(nodeLink.getAction(WfTransition.ENABLE)) || WfConnectorAction.FIRE.equals(nodeLink.getAction(WfTransition.SUSPEND))
                        || WfConnectorAction.FIRE.equals(nodeLink.getAction(WfTransition.RESUME)) || WfConnectorAction.FIRE.equals(nodeLink.getAction(WfTransition.RESET))) {
                    continue;
                }
                WfTemplateObject templateNodeObject = (WfTemplateObject) transitionObject;

                Class bogusClass = templateNodeObject.getExecObjClass();
                // For a robot the activity before it is terminated instead, through
                // terminateActivityBeforeRobot.
                if (bogusClass.getName().equals("wt.workflow.robots.WfInternalMethod")) {
                    terminateActivityBeforeRobot(transitionObject);
                    continue;
                }
                QuerySpec qs = new QuerySpec(bogusClass);
                // Finds the instance created from the source template inside this connector's
                // parent container.
                qs.appendWhere(new SearchCondition(bogusClass, "parentProcessRef.key", "=", (ObjectIdentifier) this.getParentProcessRef().getKey()));
                qs.appendAnd();
                qs.appendWhere(new SearchCondition(bogusClass, "template.key", "=", PersistenceHelper.getObjectIdentifier(transitionObject)));

                Enumeration enum3 = PersistenceHelper.manager.find(qs);

                // Only the first matching instance is checked, and only an instance in an OPEN
                // state is terminated.
                if (enum3.hasMoreElements()) {
                    WfActivity activity = (WfActivity) enum3.nextElement();
                    if (WfState.OPEN.includes(activity.getState())) {
                        activity.changeState(WfTransition.TERMINATE, true);
                    }
                }
            }
        } // end of while for incoming nodes
    }

    // The public no-argument form passes true to fire.
    public void fire() throws WTException {
        fire(true);
    }

    /********************************
     * non generated methods.
     *******************************/
    public Object evaluateRouterExpression() throws WTException {

        // Returns null when the template has no router expression, which makes fire send the
        // default FIRE event.
        logger.debug("=> WfConnector.evaluateRouterExpression");
        WfNodeTemplate templateObject = (WfNodeTemplate) this.getTemplate().getObject();
        WfExpression routerExpression = WfDefinerHelper.service.getRouterExpression(templateObject);

        // evaluate the expression only if a router expression exists
        if (routerExpression == null) {
            logger.debug("   WfConnector.evaluateRouterExpression - OUT: expression not found");
            return null;
        }

        Object eventValue = null;
        Persistable contextPersistable = getParentProcessRef().getObject();

        WfProcess process = null;

        if (logger.isDebugEnabled()) {
            logger.debug("=> In WfConnector::checking value SKIP_START_TRANSITION_EXPRESSION from global transactoin map " + this);
        }
        boolean skipStartTransitionExpression = false;
        // The map comes from the current transaction: the shared map for a shared transaction,
        // otherwise the global map.
        Map gaMap = getTransactionMap();
        // The flag counts only when it is stored as a Boolean; any other value is treated as
        // false.
        if (gaMap.containsKey(SKIP_START_TRANSITION_EXPRESSION) && (gaMap.get(SKIP_START_TRANSITION_EXPRESSION) instanceof Boolean)) {
            skipStartTransitionExpression = ((Boolean) gaMap.get(SKIP_START_TRANSITION_EXPRESSION)).booleanValue();
        }
        if (logger.isDebugEnabled()) {
            logger.debug("=> In WfConnector::value  of SKIP_START_TRANSITION_EXPRESSION from global transactoin map " + skipStartTransitionExpression);
        }
        if (skipStartTransitionExpression) {
            if (logger.isDebugEnabled()) {
                logger.debug("=> skipping evaluateRouterExpressoin for " + this);
            }
            // When skipping, the parent container object itself is returned and becomes the event
            // sent to successors.
            return contextPersistable;
        } else {
            // The parent may be a process or a block; for a block, the context comes from the
            // block's parent process.
            if (contextPersistable instanceof WfProcess) {
                process = (WfProcess) contextPersistable;
            } else {
                process = ((WfBlock) contextPersistable).getParentProcess();
            }
        }

        // Locking, evaluating, writing the context back and saving happen in one transaction so a
        // failure rolls back the context update.
        Transaction trx = new Transaction();
        try {
            trx.start();
            // The locked copy returned here replaces the earlier one, and its context is what the
            // expression reads and changes.
            process = (WfProcess) WfEngineServerHelper.lock(process);
            // retrieve contextual values into array
            Object[] values = process.getContext().getObjects();

            // evaluate router expression
            eventValue = routerExpression.execute(values);

            // save context values
            process.getContext().setValues(values);
            process = (WfProcess) PersistenceHelper.manager.save(process);

            trx.commit();
            // Clearing the reference after commit tells the finally block not to roll back.
            trx = null;

        } finally {
            if (trx != null)
                trx.rollback();
        }

        if (logger.isDebugEnabled()) {
            logger.debug("   evaluateRouterExpression - OUT: " + eventValue);
        }
        return eventValue;
    }

    protected void propagateEvent(Object event) throws WTException {
        // A single event is sent once; a Vector has each element sent separately, in enumeration
        // order.
        if (!(event instanceof Vector)) {
            if (logger.isDebugEnabled()) {
                logger.debug("   change state, event to propagate = " + event);
            }
            WfEngineServerHelper.service.sendEventToSuccessors(ObjectReference.newObjectReference(this), event, false);
        } else {
            Enumeration events = ((Vector) event).elements();
            Object eventObject = null;
            boolean isDebugEnabled = logger.isDebugEnabled();
            while (events.hasMoreElements()) {
                eventObject = events.nextElement();
                if (isDebugEnabled) {
                    logger.debug("   change state, event to propagate = " + eventObject);
                }
                WfEngineServerHelper.service.sendEventToSuccessors(ObjectReference.newObjectReference(this), eventObject, false);
            }
        }
    }

    private Map getTransactionMap() throws WTException {
        // Chooses which map evaluateRouterExpression reads the skip flag from.
        Transaction trans = Transaction.getCurrentTransaction();
        // Use the shared map when the current transaction is shared,
        // otherwise the global map.
        if (trans.isShared())
            return Transaction.getSharedMap();
        else
            return Transaction.getGlobalMap();
    }

    /************************************
     * property manipulation methods.
     ***********************************/
    @Override
    boolean readVersion_7036831057748669944L(ObjectInput in, long readSerialVersionUID, boolean superAlreadyRead) throws IOException, ClassNotFoundException {
        // Superclass data comes first in the stream, so it is read here unless a caller already
        // read it.
        if (!superAlreadyRead) {
            super.super_readExternal_WfConnector(in);
        }
        // Field order must match the writer: function, type, fired list, threshold, fired count,
        // predecessor count, parent reference, router type, state, template, terminate flag and
        // user events.
        String tmp0pt = (String) in.readObject();
        try {
            // Enumerated values are stored as strings; the generic conversion is tried first and
            // the type-specific lookup is the fallback.
            this.connectorFunction = (WfConnectorFunction) EnumeratedTypeUtil.toEnumeratedType(tmp0pt);
        } catch (WTInvalidParameterException wtipe) {
            // This value, shouldn't get here
            this.connectorFunction = WfConnectorFunction.toWfConnectorFunction(tmp0pt);
        }
        tmp0pt = (String) in.readObject();
        try {
            this.connectorType = (WfConnectorType) EnumeratedTypeUtil.toEnumeratedType(tmp0pt);
        } catch (WTInvalidParameterException wtipe) {
            // This value, shouldn't get here
            this.connectorType = WfConnectorType.toWfConnectorType(tmp0pt);
        }
        this.firedLinkList = (FiredLinkVector) in.readObject();
        this.firingThreshold = in.readInt();
        this.numberFiredPredecessors = in.readInt();
        this.numberPredecessors = in.readInt();
        this.parentProcessRef = (WfContainerReference) in.readObject();
        tmp0pt = (String) in.readObject();
        try {
            this.routerType = (WfRouterType) EnumeratedTypeUtil.toEnumeratedType(tmp0pt);
        } catch (WTInvalidParameterException wtipe) {
            // This value, shouldn't get here
            this.routerType = WfRouterType.toWfRouterType(tmp0pt);
        }
        tmp0pt = (String) in.readObject();
        try {
            this.state = (WfConnectorState) EnumeratedTypeUtil.toEnumeratedType(tmp0pt);
        } catch (WTInvalidParameterException wtipe) {
            // This value, shouldn't get here
            this.state = WfConnectorState.toWfConnectorState(tmp0pt);
        }
        this.template = (WfNodeTemplateReference) in.readObject();
        this.terminateActivities = in.readBoolean();
        this.userEventList = (UserEventVector) in.readObject();
        // True tells the caller that every field of this version was read.
        return true;
    }

    @Override
    boolean readOldVersion(ObjectInput in, long readSerialVersionUID, boolean superAlreadyRead, boolean isExternalizedCompatible) throws java.io.IOException, java.lang.ClassNotFoundException {
        boolean fullyRead = true;
        // This older layout has no terminate flag, and its parent reference and template are read
        // and discarded at the two bare readObject calls, so those fields are not set by this
        // branch.
        if (-1187410653420613980L == readSerialVersionUID) {

            // deserialize the data from older jars
            String tmpString = (String) in.readObject();

            connectorFunction = WfConnectorFunction.toWfConnectorFunction(tmpString);
            tmpString = (String) in.readObject();
            this.connectorType = WfConnectorType.toWfConnectorType(tmpString);
            this.firedLinkList = (FiredLinkVector) in.readObject();
            this.firingThreshold = in.readInt();
            this.numberFiredPredecessors = in.readInt();
            this.numberPredecessors = in.readInt();
            in.readObject();
            tmpString = (String) in.readObject();
            this.routerType = WfRouterType.toWfRouterType(tmpString);
            tmpString = (String) in.readObject();
            this.state = WfConnectorState.toWfConnectorState(tmpString);
            in.readObject();
            this.userEventList = (UserEventVector) in.readObject();

        } else {

            if (isExternalizedCompatible) {
                // An externalized stream with an unrecognized version id is rejected instead of
                // being guessed at.
                throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID=" + readSerialVersionUID + " local class externalizationVersionUID=" + -7036831057748669944L);
            } else {
                // Otherwise the superclass attempts the read; when it completes and the superclass
                // data was not already read, a version id is read from the stream and passed to
                // readVersion unless the stream's id equals EXTERNALIZATION_VERSION_UID.
                fullyRead = super.super_readVersion_WfConnector(this, in, readSerialVersionUID, false, false);
                if (fullyRead && !superAlreadyRead) {
                    if (readSerialVersionUID != EXTERNALIZATION_VERSION_UID)
                        super.readVersion(this, in, in.readLong(), false, true);
                }
            }
        }
        return fullyRead;
    }
}
