package wt.lifecycle;

import java.io.Serializable;

import wt.fc.ObjectReference;

/**
 * The phase that a life cycle managed object is in: the phase template of its life cycle
 * template that holds the object's current state (see LifeCycleService).
 */
public class Phase implements Serializable {
    static final long serialVersionUID = 1;

    /**
     * Fixed at construction. The constructor accepts null, in which case toString prints "Phase
     * null".
     */
    private final ObjectReference phaseTemplateId;

    public Phase(ObjectReference phaseTemplateId) {
        this.phaseTemplateId = phaseTemplateId;
    }

    /** The reference to the PhaseTemplate of the phase. */
    public ObjectReference getPhaseTemplateId() {
        return phaseTemplateId;
    }

    public String toString() {
        return "Phase " + phaseTemplateId;
    }
}
