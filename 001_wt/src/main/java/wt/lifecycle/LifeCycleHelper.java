package wt.lifecycle;

import wt.fc.ObjectReference;
import wt.services.ServiceFactory;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

/**
 * Gives access to the life cycle service and puts objects on a life cycle.
 */
public class LifeCycleHelper {

    /**
     * Looked up once, when the class loads, and shared by every caller.
     */
    public static final LifeCycleService service = ServiceFactory.getService(LifeCycleService.class);

    /**
     * Puts a non-persistent object on the life cycle of the template: its state becomes the state
     * of the template's first phase, not at a gate. The object is not stored.
     */
    public static LifeCycleManaged setLifeCycle(LifeCycleManaged object, LifeCycleTemplate template)
        throws WTException, WTPropertyVetoException {
        return setLifeCycle(object, LifeCycleTemplateReference.newLifeCycleTemplateReference(template));
    }

    public static LifeCycleManaged setLifeCycle(LifeCycleManaged object, LifeCycleTemplateReference templateRef)
        throws WTException {
        try {
            LifeCycleState state = LifeCycleState.newLifeCycleState();
            state.setLifeCycleId(templateRef);
            // With no template, or a template with no phase, the state keeps only the template
            // reference and the gate flag.
            LifeCycleTemplate template = (LifeCycleTemplate) templateRef.getObject();
            ObjectReference firstPhase = (template == null) ? null : template.getPhaseTemplateId();
            if (firstPhase != null) {
                state.setState(((PhaseTemplate) firstPhase.getObject()).getPhaseState());
            }
            // A new object starts working in its phase and is not waiting at a gate.
            state.setAtGate(false);
            object.setState(state);
            return object;
        } catch (WTPropertyVetoException e) {
            throw new WTException(e);
        }
    }
}
