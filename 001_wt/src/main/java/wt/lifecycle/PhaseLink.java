package wt.lifecycle;

import com.ptc.windchill.annotations.metadata.GenAsBinaryLink;
import com.ptc.windchill.annotations.metadata.GeneratedRole;

import wt.fc.ObjectToObjectLink;

/**
 * Links a life cycle template (role A, "template") to one of its phase templates (role B,
 * "phase").
 */
@GenAsBinaryLink(superClass = ObjectToObjectLink.class,
        roleA = @GeneratedRole(name = "template", type = LifeCycleTemplate.class),
        roleB = @GeneratedRole(name = "phase", type = PhaseTemplate.class))
public class PhaseLink extends ObjectToObjectLink {
    static final long serialVersionUID = 1;

    public LifeCycleTemplate getTemplate() {
        // Role A is cast, so a link whose role A is not a LifeCycleTemplate throws
        // ClassCastException.
        return (LifeCycleTemplate) getRoleAObject();
    }

    public PhaseTemplate getPhase() {
        // Role B is cast, so a link whose role B is not a PhaseTemplate throws ClassCastException.
        return (PhaseTemplate) getRoleBObject();
    }
}
