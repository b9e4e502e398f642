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
    private static final Logger logger = LogR.getLogger(CLASSNAME);

    /** The history action of an object entering a phase. */
    public static final String ENTER_PHASE = "Enter_Phase";

    @Override
    public String getConceptualClassname() {
        return CLASSNAME;
    }

    public static StandardLifeCycleService newStandardLifeCycleService() throws WTException {
        StandardLifeCycleService instance = new StandardLifeCycleService();
        instance.initialize();
        return instance;
    }

    @Override
    protected synchronized void performStartupProcess() throws ManagerException {
        getManagerService().addEventListener(new ServiceEventListenerAdapter(CLASSNAME) {
            @Override
            public void notifyVetoableMultiObjectEvent(Object event) throws WTException {
                WTCollection objects = (WTCollection) ((PersistenceManagerEvent) event).getEventTarget();
                if (objects.containsInstance(LifeCycleManaged.class)) {
                    for (Iterator i = objects.persistableIterator(); i.hasNext();) {
                        Object object = i.next();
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
            PersistenceServerHelper.manager.insert(history);
            return history;
        } catch (WTPropertyVetoException e) {
            throw new WTException(e);
        }
    }

    // ------------------------------------------------------------------ templates and phases

    public Vector getPhaseTemplates(LifeCycleTemplate template) throws WTException {
        Vector phases = new Vector();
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
    public LifeCycleTemplateReference getLifeCycleTemplateReference(String name, WTContainerRef containerRef) throws WTException {
        QuerySpec spec = new QuerySpec(LifeCycleTemplate.class);
        spec.appendWhere(new SearchCondition(LifeCycleTemplate.class, LifeCycleTemplate.NAME, SearchCondition.EQUAL, name), new int[] { 0 });
        QueryResult result = PersistenceHelper.manager.find(spec);
        return result.hasMoreElements() ? LifeCycleTemplateReference.newLifeCycleTemplateReference((LifeCycleTemplate) result.nextElement()) : null;
    }

    /** The phase of the object's template whose state the object is in, or null. */
    private PhaseTemplate getCurrentPhase(LifeCycleManaged object) throws WTException {
        LifeCycleTemplateReference ref = object.getLifeCycleTemplate();
        LifeCycleTemplate template = (ref == null) ? null : (LifeCycleTemplate) ref.getObject();
        if (template == null) {
            return null;
        }
        for (Object phase : getPhaseTemplates(template)) {
            if (((PhaseTemplate) phase).getPhaseState() != null && ((PhaseTemplate) phase).getPhaseState().equals(object.getLifeCycleState())) {
                return (PhaseTemplate) phase;
            }
        }
        return null;
    }

    public boolean isInInitialPhase(LifeCycleManaged object) throws WTException {
        PhaseTemplate phase = getCurrentPhase(object);
        return phase != null && getPhaseTemplates((LifeCycleTemplate) object.getLifeCycleTemplate().getObject()).indexOf(phase) == 0;
    }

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
        return getHistory(object, false);
    }

    /** The history records of the object, or, when asked, of all iterations of its master; oldest first. */
    public QueryResult getHistory(LifeCycleManaged object, boolean allIterations) throws WTException {
        Vector histories = new Vector();
        if (allIterations && object instanceof Iterated && ((Iterated) object).getMaster() != null) {
            for (QueryResult qr = VersionControlHelper.service.allIterationsOf(((Iterated) object).getMaster()); qr.hasMoreElements();) {
                histories.addAll(historyOf((Persistable) qr.nextElement()));
            }
        } else {
            histories.addAll(historyOf(object));
        }
        histories.sort((a, b) -> Long.compare(PersistenceHelper.getObjectIdentifier((Persistable) a).getId(),
                PersistenceHelper.getObjectIdentifier((Persistable) b).getId()));
        return new QueryResult(new ObjectVector(histories));
    }

    private static Collection historyOf(Persistable object) throws WTException {
        Collection histories = new ArrayList();
        if (!PersistenceHelper.isPersistent(object)) {
            return histories;
        }
        QuerySpec spec = new QuerySpec(LifeCycleHistory.class);
        spec.appendWhere(new SearchCondition(LifeCycleHistory.class, LifeCycleHistory.OBJECT_REFERENCE + ".key.id", SearchCondition.EQUAL,
                PersistenceHelper.getObjectIdentifier(object).getId()), new int[] { 0 });
        for (QueryResult qr = PersistenceHelper.manager.find(spec); qr.hasMoreElements();) {
            LifeCycleHistory history = (LifeCycleHistory) qr.nextElement();
            if (history.getObjectReference().getKey().getClassname().equals(object.getClass().getName())) {
                histories.add(history);
            }
        }
        return histories;
    }

    public void updateHistory(WTUser replacedUser, WTUser user) throws WTException {
        QuerySpec spec = new QuerySpec(LifeCycleHistory.class);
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
        if (phase != null && object.getTeamId() != null) {
            TeamHelper.service.addLCRoles(phase, object);
        }
        return object;
    }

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
            if (teamRef.equals(object.getTeamId())) {
                augmentRoles(object);
            }
        }
    }
}
