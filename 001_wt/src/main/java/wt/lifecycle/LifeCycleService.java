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
}
