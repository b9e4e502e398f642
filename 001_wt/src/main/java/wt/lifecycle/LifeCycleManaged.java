package wt.lifecycle;

import wt.fc.Persistable;
import wt.team.TeamReference;
import wt.util.WTPropertyVetoException;

/**
 * An object that follows a life cycle: its LifeCycleState holds its life cycle template, its current state and whether it waits at a gate.
 */
public interface LifeCycleManaged extends Persistable, wt.team.TeamManaged {

    /**
     * Returns the whole LifeCycleState holder. getLifeCycleState below returns only the current
     * State within it.
     */
    public LifeCycleState getState();

    public void setState(LifeCycleState state) throws WTPropertyVetoException;

    public String getLifeCycleName();

    public State getLifeCycleState();

    public boolean isLifeCycleAtGate();

    public LifeCycleTemplateReference getLifeCycleTemplate();

    public boolean isLifeCycleBasic();

    public TeamReference getTeamId();

    public wt.team.TeamTemplateReference getTeamTemplateId();
}
