/*
 * Runs the life cycle of managed objects on top of the persistence layer. A template's phases are
 * read by walking its chain of successor links, and an object's current phase is the phase in that
 * chain whose state equals the object's. Submit, promote, demote, deny and drop all go through
 * moveTo, which sets state and gate, stores the signature and writes history in one transaction,
 * then replaces the phase workflows when a new phase was entered. Vote stores only its signature
 * and a history record. History is also written by a post-store listener registered at startup,
 * for newly stored managed objects that have a state.
 */
package wt.lifecycle;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

import org.apache.log4j.Logger;

import wt.fc.ObjectReference;
import wt.fc.ObjectVector;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceManagerEvent;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTKeyedHashMap;
import wt.fc.collections.WTKeyedMap;
import wt.inf.container.WTContainerRef;
import wt.log4j.LogR;
import wt.org.WTPrincipalReference;
import wt.org.WTUser;
import wt.pom.Transaction;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.services.ManagerException;
import wt.services.ServiceEventListenerAdapter;
import wt.services.StandardManager;
import wt.session.SessionHelper;
import wt.team.Team;
import wt.team.TeamHelper;
import wt.team.TeamReference;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.vc.Iterated;
import wt.vc.VersionControlHelper;

/**
 * The life cycle service over the persistence layer: the phases of a template (its first phase
 * and each phase's successor), the current phase of an object (the phase of its template whose
 * state it is in), and the history of objects: a new life cycle managed object that is stored
 * gets an "Enter_Phase" record of its state.
 */
public class StandardLifeCycleService extends StandardManager implements LifeCycleService, LifeCycleServiceSvr, Serializable {

    static final long serialVersionUID = 1L;

    private static final String CLASSNAME = StandardLifeCycleService.class.getName();
    /**
     * Used only to log at debug level when a phase workflow starts.
     */
    private static final Logger logger = LogR.getLogger(CLASSNAME);

    /** The history action of an object entering a phase. */
    public static final String ENTER_PHASE = "Enter_Phase";

    /**
     * Resource bundle named in the LifeCycleException raised by promote and demote when there is
     * no phase to move to.
     */
    private static final String RESOURCE = "wt.lifecycle.lifecycleResource";

    @Override
    public String getConceptualClassname() {
        return CLASSNAME;
    }

    public static StandardLifeCycleService newStandardLifeCycleService() throws WTException {
        StandardLifeCycleService instance = new StandardLifeCycleService();
        instance.initialize();
        return instance;
    }

    /**
     * Registers a listener on the POST_STORE persistence event when the manager starts. An
     * exception thrown while writing history propagates out of this vetoable event to the store
     * that raised it.
     */
    @Override
    protected synchronized void performStartupProcess() throws ManagerException {
        getManagerService().addEventListener(new ServiceEventListenerAdapter(CLASSNAME) {
            @Override
            public void notifyVetoableMultiObjectEvent(Object event) throws WTException {
                WTCollection objects = (WTCollection) ((PersistenceManagerEvent) event).getEventTarget();
                // A quick check on the whole collection first, so a batch with no managed object
                // skips the per-object loop.
                if (objects.containsInstance(LifeCycleManaged.class)) {
                    for (Iterator i = objects.persistableIterator(); i.hasNext();) {
                        Object object = i.next();
                        // Objects stored without a state get no record, since the history entry
                        // would have no state to hold.
                        if (object instanceof LifeCycleManaged && ((LifeCycleManaged) object).getLifeCycleState() != null) {
                            newHistory((LifeCycleManaged) object, ENTER_PHASE);
                        }
                    }
                }
            }
        }, PersistenceManagerEvent.generateEventKey("POST_STORE"));
    }

    /** Stores a history record of the action, the object's state and the session's principal. */
    private static LifeCycleHistory newHistory(LifeCycleManaged object, String action) throws WTException {
        try {
            LifeCycleHistory history = new LifeCycleHistory();
            history.setAction(action);
            history.setState(object.getLifeCycleState());
            history.setObjectReference(ObjectReference.newObjectReference(object));
            history.setActorRef(SessionHelper.manager.getPrincipalReference());
            // When moveTo or vote calls this, the insert runs inside their transaction and rolls
            // back with it. The state saved is whatever the object holds at this moment.
            PersistenceServerHelper.manager.insert(history);
            return history;
        } catch (WTPropertyVetoException e) {
            throw new WTException(e);
        }
    }

    // ------------------------------------------------------------------ templates and phases

    public Vector getPhaseTemplates(LifeCycleTemplate template) throws WTException {
        Vector phases = new Vector();
        // Follows successor links from the template's first phase. The walk stops at a null
        // reference, a reference that no longer resolves, a phase already collected, or after 1000
        // phases. For example, a loop A→B→A yields [A, B] instead of running forever.
        for (ObjectReference ref = template.getPhaseTemplateId(); ref != null && phases.size() < 1000;) {
            PhaseTemplate phase = (PhaseTemplate) ref.getObject();
            if (phase == null || phases.contains(phase)) {
                break;
            }
            phases.add(phase);
            ref = phase.getSuccessor();
        }
        return phases;
    }

    /** The templates are known site-wide: the one of that name serves every container. */
    public LifeCycleTemplate getLifeCycleTemplate(String name, WTContainerRef containerRef) throws WTException {
        LifeCycleTemplateReference ref = getLifeCycleTemplateReference(name, containerRef);
        // A template name with no match gives null rather than an exception.
        return ref == null ? null : (LifeCycleTemplate) ref.getObject();
    }

    public LifeCycleTemplate getLifeCycleTemplate(String name) throws WTException {
        // The same lookup with no container reference.
        return getLifeCycleTemplate(name, null);
    }

    /**
     * Builds a master reference for each stored template, ordered by name. The query has no
     * condition, so every template is listed.
     */
    public Vector findCandidateMasterReferences(Class targetClass, WTContainerRef containerRef) throws WTException {
        QuerySpec spec = new QuerySpec(LifeCycleTemplate.class);
        spec.appendOrderBy(LifeCycleTemplate.class, LifeCycleTemplate.NAME, false);
        Vector references = new Vector();
        for (QueryResult result = PersistenceHelper.manager.find(spec); result.hasMoreElements();) {
            references.addElement(LifeCycleTemplateMasterReference.newLifeCycleTemplateMasterReference((LifeCycleTemplate) result.nextElement()));
        }
        return references;
    }

    public LifeCycleTemplateReference getLifeCycleTemplateReference(String name, WTContainerRef containerRef) throws WTException {
        QuerySpec spec = new QuerySpec(LifeCycleTemplate.class);
        // Matches the name exactly; if several templates share it, only the first row returned is
        // used.
        spec.appendWhere(new SearchCondition(LifeCycleTemplate.class, LifeCycleTemplate.NAME, SearchCondition.EQUAL, name), new int[] { 0 });
        QueryResult result = PersistenceHelper.manager.find(spec);
        return result.hasMoreElements() ? LifeCycleTemplateReference.newLifeCycleTemplateReference((LifeCycleTemplate) result.nextElement()) : null;
    }

    /** The phase of the object's template whose state the object is in, or null. */
    private PhaseTemplate getCurrentPhase(LifeCycleManaged object) throws WTException {
        LifeCycleTemplateReference ref = object.getLifeCycleTemplate();
        // A missing reference or one that no longer resolves both mean there is no current phase.
        LifeCycleTemplate template = (ref == null) ? null : (LifeCycleTemplate) ref.getObject();
        if (template == null) {
            return null;
        }
        for (Object phase : getPhaseTemplates(template)) {
            // A phase with no state never matches. The first phase in chain order whose state
            // equals the object's wins, so if two phases share a state the earlier one counts as
            // current.
            if (((PhaseTemplate) phase).getPhaseState() != null && ((PhaseTemplate) phase).getPhaseState().equals(object.getLifeCycleState())) {
                return (PhaseTemplate) phase;
            }
        }
        return null;
    }

    public boolean isInInitialPhase(LifeCycleManaged object) throws WTException {
        PhaseTemplate phase = getCurrentPhase(object);
        // True only when the current phase is first in the chain. With phases [In Work, Released],
        // an object in INWORK has index 0 and gives true, while one in RELEASED has index 1 and
        // gives false. An object whose state matches no phase gives false.
        return phase != null && getPhaseTemplates((LifeCycleTemplate) object.getLifeCycleTemplate().getObject()).indexOf(phase) == 0;
    }

    /**
     * Maps each managed object to its current phase's series selector. Non-managed objects,
     * objects without a current phase, and phases without a selector are left out of the map.
     */
    public WTKeyedMap getSeriesSelectors(WTCollection objects) throws WTException {
        WTKeyedMap map = new WTKeyedHashMap();
        for (Iterator i = objects.persistableIterator(); i.hasNext();) {
            Object object = i.next();
            PhaseTemplate phase = (object instanceof LifeCycleManaged) ? getCurrentPhase((LifeCycleManaged) object) : null;
            if (phase != null && phase.getSeriesSelector() != null) {
                map.put(object, phase.getSeriesSelector());
            }
        }
        return map;
    }

    // ------------------------------------------------------------------ history

    public QueryResult getHistory(LifeCycleManaged object) throws WTException {
        // By default only the object's own records are read, not those of its other iterations.
        return getHistory(object, false);
    }

    /** The history records of the object, or, when asked, of all iterations of its master; oldest first. */
    public QueryResult getHistory(LifeCycleManaged object, boolean allIterations) throws WTException {
        Vector histories = new Vector();
        // All iterations are read only for an Iterated object that has a master; anything else
        // falls back to the object's own records.
        if (allIterations && object instanceof Iterated && ((Iterated) object).getMaster() != null) {
            for (QueryResult qr = VersionControlHelper.service.allIterationsOf(((Iterated) object).getMaster()); qr.hasMoreElements();) {
                histories.addAll(historyOf((Persistable) qr.nextElement()));
            }
        } else {
            histories.addAll(historyOf(object));
        }
        // Records gathered per iteration are merged, then sorted by persistent id in ascending
        // order. This interleaves records of different iterations by id rather than grouping them
        // per iteration.
        histories.sort((a, b) -> Long.compare(PersistenceHelper.getObjectIdentifier((Persistable) a).getId(),
                PersistenceHelper.getObjectIdentifier((Persistable) b).getId()));
        return new QueryResult(new ObjectVector(histories));
    }

    private static Collection historyOf(Persistable object) throws WTException {
        Collection histories = new ArrayList();
        // An object that was never stored has no id, so it returns no records without running a
        // query.
        if (!PersistenceHelper.isPersistent(object)) {
            return histories;
        }
        QuerySpec spec = new QuerySpec(LifeCycleHistory.class);
        spec.appendWhere(new SearchCondition(LifeCycleHistory.class, LifeCycleHistory.OBJECT_REFERENCE + ".key.id", SearchCondition.EQUAL,
                PersistenceHelper.getObjectIdentifier(object).getId()), new int[] { 0 });
        for (QueryResult qr = PersistenceHelper.manager.find(spec); qr.hasMoreElements();) {
            LifeCycleHistory history = (LifeCycleHistory) qr.nextElement();
            // The query matched the referenced id only. Rows whose reference names another class
            // are dropped, so only records of this object's exact runtime class remain.
            if (history.getObjectReference().getKey().getClassname().equals(object.getClass().getName())) {
                histories.add(history);
            }
        }
        return histories;
    }

    public void updateHistory(WTUser replacedUser, WTUser user) throws WTException {
        QuerySpec spec = new QuerySpec(LifeCycleHistory.class);
        // Finds every history record whose actor id is the replaced user's; each is then pointed
        // at the new user.
        spec.appendWhere(new SearchCondition(LifeCycleHistory.class, LifeCycleHistory.ACTOR_REF + ".key.id", SearchCondition.EQUAL,
                PersistenceHelper.getObjectIdentifier(replacedUser).getId()), new int[] { 0 });
        WTPrincipalReference userRef = WTPrincipalReference.newWTPrincipalReference(user);
        Transaction trx = new Transaction();
        try {
            trx.start();
            for (QueryResult qr = PersistenceHelper.manager.find(spec); qr.hasMoreElements();) {
                LifeCycleHistory history = (LifeCycleHistory) qr.nextElement();
                history.setActorRef(userRef);
                PersistenceServerHelper.manager.update(history);
            }
            trx.commit();
            // Clearing trx after commit keeps the finally block from rolling back. Any exception
            // before this point rolls back every update made so far.
            trx = null;
        } catch (WTPropertyVetoException e) {
            throw new WTException(e);
        } finally {
            if (trx != null) {
                trx.rollback();
            }
        }
    }

    // ------------------------------------------------------------------ roles

    public LifeCycleManaged augmentRoles(LifeCycleManaged object) throws WTException {
        PhaseTemplate phase = getCurrentPhase(object);
        // Roles are added only when the object has both a current phase and a team; otherwise it
        // is returned unchanged.
        if (phase != null && object.getTeamId() != null) {
            TeamHelper.service.addLCRoles(phase, object);
        }
        return object;
    }

    /**
     * Each element must be a LifeCycleManaged or the cast fails. The result holds the same objects
     * in the set's iteration order.
     */
    public Collection augmentRoles(Set objects) throws WTException {
        Collection augmented = new ArrayList();
        for (Object object : objects) {
            augmented.add(augmentRoles((LifeCycleManaged) object));
        }
        return augmented;
    }

    /** Reads the stored life cycle managed objects and augments the roles of those on the team. */
    public void augmentRoles(Team team) throws WTException {
        TeamReference teamRef = TeamReference.newTeamReference(team);
        for (QueryResult qr = PersistenceHelper.manager.find(new QuerySpec(LifeCycleManaged.class)); qr.hasMoreElements();) {
            LifeCycleManaged object = (LifeCycleManaged) qr.nextElement();
            // Compares the team reference built from the given team with each stored object's team
            // reference; only equal ones are augmented.
            if (teamRef.equals(object.getTeamId())) {
                augmentRoles(object);
            }
        }
    }

    // ------------------------------------------------------------------ promotion

    /** The history actions of the promotion steps. */
    public static final String SUBMIT = "Submit";
    public static final String VOTE = "Vote";
    public static final String PROMOTE = "Promote";
    public static final String DENY = "Deny";
    public static final String DEMOTE = "Demote";
    public static final String DROP = "Drop";

    public LifeCycleManaged submitForApproval(LifeCycleManaged object) throws WTException {
        // Submitting keeps the current state and only raises the gate flag. No signature is
        // stored, and the history action is Submit.
        return moveTo(object, object.getLifeCycleState(), true, SUBMIT, null);
    }

    /** The stored criteria of the object that apply in its current state (or in every state). */
    public Vector getCriteria(LifeCycleManaged object) throws WTException {
        Vector criteria = new Vector();
        // An unsaved object has no id to match criteria against, so it gets an empty vector
        // without a query.
        if (!PersistenceHelper.isPersistent(object)) {
            return criteria;
        }
        QuerySpec spec = new QuerySpec(Criterion.class);
        spec.appendWhere(new SearchCondition(Criterion.class, Criterion.OBJECT_REFERENCE + ".key.id", SearchCondition.EQUAL,
                PersistenceHelper.getObjectIdentifier(object).getId()), new int[] { 0 });
        for (QueryResult qr = PersistenceHelper.manager.find(spec); qr.hasMoreElements();) {
            Criterion criterion = (Criterion) qr.nextElement();
            // A criterion with no state applies in every state; any other applies only when its
            // state equals the object's current state.
            if (criterion.getState() == null || criterion.getState().equals(object.getLifeCycleState())) {
                criteria.addElement(criterion);
            }
        }
        return criteria;
    }

    public LifeCycleSignature createLifeCycleSignature(LifeCycleManaged object, wt.org.WTPrincipal signer, String comments, wt.project.Role role, boolean vote) throws WTException {
        // Builds the signature without storing it; vote or a move step stores it. The state is
        // copied from the object now, so the signature holds the state in which it was made.
        try {
            LifeCycleSignature signature = new LifeCycleSignature();
            signature.setSigner(WTPrincipalReference.newWTPrincipalReference(signer));
            signature.setComments(comments);
            signature.setRole(role);
            signature.setVote(vote);
            signature.setState(object.getLifeCycleState());
            signature.setObjectReference(ObjectReference.newObjectReference(object));
            return signature;
        } catch (WTPropertyVetoException e) {
            throw new WTException(e);
        }
    }

    public LifeCycleSignature vote(LifeCycleManaged object, LifeCycleSignature signature) throws WTException {
        Transaction trx = new Transaction();
        try {
            // Stores the signature and a Vote history record together, so both commit or neither
            // does. The object's state and gate are not changed.
            trx.start();
            signature = (LifeCycleSignature) PersistenceHelper.manager.store(signature);
            newHistory(object, VOTE);
            trx.commit();
            trx = null;
            return signature;
        } finally {
            if (trx != null) {
                trx.rollback();
            }
        }
    }

    public LifeCycleManaged promote(LifeCycleManaged object, LifeCycleSignature signature) throws WTException {
        PhaseTemplate phase = getCurrentPhase(object);
        // The target is the current phase's successor. With phases [In Work, Released], an object
        // in INWORK moves to Released.
        PhaseTemplate next = (phase == null || phase.getSuccessor() == null) ? null : (PhaseTemplate) phase.getSuccessor().getObject();
        if (next == null) {
            // No current phase, or a last phase with no successor, is an error that reports the
            // object's state.
            throw new LifeCycleException(RESOURCE, "150", new Object[] { object.getLifeCycleState() });
        }
        // Passing the phase entered makes moveTo end the running workflows and start the new
        // phase's workflow after the commit. The gate flag is cleared.
        return moveTo(object, next.getPhaseState(), false, PROMOTE, signature, next);
    }

    public LifeCycleManaged deny(LifeCycleManaged object, LifeCycleSignature signature) throws WTException {
        // A denial keeps the state and clears the gate, storing the signature and a Deny record.
        // No phase is entered, so workflows are left running.
        return moveTo(object, object.getLifeCycleState(), false, DENY, signature);
    }

    public LifeCycleManaged demote(LifeCycleManaged object, LifeCycleSignature signature) throws WTException {
        PhaseTemplate phase = getCurrentPhase(object);
        // With no current phase the list is empty, and indexOf on it gives -1.
        Vector phases = (phase == null) ? new Vector() : getPhaseTemplates((LifeCycleTemplate) object.getLifeCycleTemplate().getObject());
        int index = phases.indexOf(phase);
        // Index 0 (first phase) and -1 (no phase) both throw, since there is no earlier phase. For
        // [In Work, Released], an object in RELEASED has index 1 and demotes to In Work.
        if (index < 1) {
            throw new LifeCycleException(RESOURCE, "151", new Object[] { object.getLifeCycleState() });
        }
        PhaseTemplate previous = (PhaseTemplate) phases.elementAt(index - 1);
        return moveTo(object, previous.getPhaseState(), false, DEMOTE, signature, previous);
    }

    public LifeCycleManaged drop(LifeCycleManaged object, LifeCycleSignature signature) throws WTException {
        // Running workflows end before the state transaction opens. No phase is entered, so none
        // start afterwards, and if the move then fails the workflows stay ended.
        wt.workflow.engine.WfEngineHelper.service.terminateObjectsRunningWorkflows(object);
        return moveTo(object, object.getLifeCycleState(), false, DROP, signature);
    }

    private LifeCycleManaged moveTo(LifeCycleManaged object, State state, boolean atGate, String action, LifeCycleSignature signature) throws WTException {
        // Overload for steps that stay in the same phase, so no workflow change follows the
        // commit.
        return moveTo(object, state, atGate, action, signature, null);
    }

    /**
     * Sets the object's state and gate, records the signature (if any) and the history of the
     * action, all in one transaction; then, when it entered another phase, ends its running
     * workflows and starts the workflow of the phase entered, if any.
     */
    private LifeCycleManaged moveTo(LifeCycleManaged object, State state, boolean atGate, String action, LifeCycleSignature signature,
            PhaseTemplate phaseEntered) throws WTException {
        Transaction trx = new Transaction();
        try {
            trx.start();
            // Reuses the object's state holder when it has one, otherwise creates a new one.
            LifeCycleState lcState = (object.getState() == null) ? LifeCycleState.newLifeCycleState() : object.getState();
            lcState.setState(state);
            lcState.setAtGate(atGate);
            object.setState(lcState);
            // The object update, signature store and history insert share one transaction, so all
            // three commit or roll back together.
            PersistenceServerHelper.manager.update(object);
            if (signature != null) {
                PersistenceHelper.manager.store(signature);
            }
            // The new state was set before this call, so the record holds the state entered, not
            // the one left.
            newHistory(object, action);
            trx.commit();
            trx = null;
        } catch (WTPropertyVetoException e) {
            throw new WTException(e);
        } finally {
            if (trx != null) {
                trx.rollback();
            }
        }
        // Runs after the commit and outside the transaction, so a failure here leaves the new
        // state committed.
        if (phaseEntered != null) {
            // the workflows of the phase left end; the one of the phase entered starts
            wt.workflow.engine.WfEngineHelper.service.terminateObjectsRunningWorkflows(object);
            startPhaseWorkflow(object, phaseEntered);
        }
        return object;
    }

    // ------------------------------------------------------------------ phases and workflows

    public WTKeyedMap getCurrentPhases(wt.fc.collections.WTList objects) throws WTException {
        WTKeyedMap phases = new WTKeyedHashMap();
        for (Iterator i = objects.persistableIterator(); i.hasNext();) {
            Object object = i.next();
            PhaseTemplate phase = (object instanceof LifeCycleManaged) ? getCurrentPhase((LifeCycleManaged) object) : null;
            if (phase != null) {
                // Each current phase is wrapped in a new Phase that holds a reference to its
                // template.
                phases.put(object, new Phase(ObjectReference.newObjectReference(phase)));
            }
        }
        return phases;
    }

    public void initiatePhaseWorkflow(WTKeyedMap phaseTemplates, WTKeyedMap currentPhases, WTCollection objects) throws WTException {
        for (Iterator i = objects.persistableIterator(); i.hasNext();) {
            Object object = i.next();
            // A phase template given for the object in phaseTemplates wins; otherwise the template
            // of its current phase in currentPhases is used.
            Object phase = phaseTemplates.get(object);
            if (phase == null && currentPhases.get(object) != null) {
                phase = ((Phase) currentPhases.get(object)).getPhaseTemplateId().getObject();
            }
            // Values that are not a PhaseTemplate, and objects with neither entry, start nothing.
            // Objects that do start are cast to LifeCycleManaged.
            if (phase instanceof PhaseTemplate) {
                startPhaseWorkflow((LifeCycleManaged) object, (PhaseTemplate) phase);
            }
        }
    }

    /** Creates and starts, on the object, the workflow of the phase, if the phase has one. */
    private void startPhaseWorkflow(LifeCycleManaged object, PhaseTemplate phase) throws WTException {
        // A phase with no workflow reference, or one that does not resolve to a process
        // definition, starts nothing.
        Object definition = (phase.getPhaseWorkflowId() == null) ? null : phase.getPhaseWorkflowId().getObject();
        if (definition instanceof wt.workflow.definer.WfProcessDefinition) {
            wt.workflow.engine.WfProcess process = wt.workflow.engine.WfEngineHelper.service.createProcess((wt.workflow.definer.WfProcessDefinition) definition, object);
            // The process is started with the context and priority it was created with.
            wt.workflow.engine.WfEngineHelper.service.startProcess(process, process.getContext(), process.getPriority());
            logger.debug("Started the workflow " + process.getName() + " of phase " + phase.getName() + " on " + object);
        }
    }
}
