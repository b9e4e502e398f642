package wt.lifecycle;

import java.util.Collection;
import java.util.Set;
import java.util.Vector;

import wt.fc.QueryResult;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTKeyedMap;
import wt.inf.container.WTContainerRef;
import wt.method.RemoteInterface;
import wt.util.WTException;

/**
 * The remote interface of the life cycle service: the phases of life cycle templates, the history
 * of life cycle managed objects and the series ranges their new versions take labels from.
 */
@RemoteInterface
public interface LifeCycleService {

    /**
     * Returns the phase templates of the life cycle template, in order.
     */
    public Vector getPhaseTemplates(LifeCycleTemplate template) throws WTException;

    /**
     * Tells whether the object is in the first phase of its life cycle template.
     */
    public boolean isInInitialPhase(LifeCycleManaged object) throws WTException;

    /**
     * Returns the LifeCycleHistory records of the object.
     */
    public QueryResult getHistory(LifeCycleManaged object) throws WTException;

    public QueryResult getHistory(LifeCycleManaged object, boolean allIterations) throws WTException;

    /**
     * Maps each life cycle managed object of the collection to the SeriesRangeSelector of its
     * current phase.
     */
    public WTKeyedMap getSeriesSelectors(WTCollection objects) throws WTException;

    /**
     * Returns the reference to the life cycle template of that name found from the container,
     * or null if there is none.
     */
    public LifeCycleTemplateReference getLifeCycleTemplateReference(String name, WTContainerRef containerRef) throws WTException;

    /** The life cycle template of that name found from the container, or null if there is none. */
    public LifeCycleTemplate getLifeCycleTemplate(String name, WTContainerRef containerRef) throws WTException;

    /** The life cycle template of that name, site-wide, or null if there is none. */
    public LifeCycleTemplate getLifeCycleTemplate(String name) throws WTException;

    /**
     * The life cycle templates (as LifeCycleTemplateMasterReference) that objects of the class may
     * be given in the container, by name.
     */
    public Vector findCandidateMasterReferences(Class targetClass, WTContainerRef containerRef) throws WTException;

    /**
     * Adds to the object's team the roles of its current phase, and returns the object.
     */
    public LifeCycleManaged augmentRoles(LifeCycleManaged object) throws WTException;

    /**
     * Adds to the objects' teams the roles of their current phases; returns the objects.
     */
    public Collection augmentRoles(Set objects) throws WTException;

    /**
     * Adds to the team the roles of the current phases of the objects that use it.
     */
    public void augmentRoles(wt.team.Team team) throws WTException;

    /**
     * Submits the object for promotion: it waits at the gate of its current phase.
     */
    public LifeCycleManaged submitForApproval(LifeCycleManaged object) throws WTException;

    /**
     * The criteria (Criterion) the object must meet in its current phase.
     */
    public Vector getCriteria(LifeCycleManaged object) throws WTException;

    /**
     * A new, not yet stored signature of the principal on the object in its current state.
     */
    public LifeCycleSignature createLifeCycleSignature(LifeCycleManaged object, wt.org.WTPrincipal signer, String comments, wt.project.Role role, boolean vote) throws WTException;

    /**
     * Records the vote of the signature on the object.
     */
    public LifeCycleSignature vote(LifeCycleManaged object, LifeCycleSignature signature) throws WTException;

    /**
     * Moves the object to the next phase of its life cycle template, recording the signature.
     */
    public LifeCycleManaged promote(LifeCycleManaged object, LifeCycleSignature signature) throws WTException;

    /**
     * Refuses the promotion the object was submitted for: it leaves the gate and goes back to
     * work in its current phase.
     */
    public LifeCycleManaged deny(LifeCycleManaged object, LifeCycleSignature signature) throws WTException;

    /**
     * Moves the object back to the previous phase of its life cycle template.
     */
    public LifeCycleManaged demote(LifeCycleManaged object, LifeCycleSignature signature) throws WTException;

    /**
     * Ends the life cycle of the object: it leaves the gate and its running workflows end.
     */
    public LifeCycleManaged drop(LifeCycleManaged object, LifeCycleSignature signature) throws WTException;
}
