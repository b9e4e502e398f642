package wt.lifecycle;

import wt.util.WTException;

/**
 * A reference to the master of a life cycle template: the template whatever its iteration. Life
 * cycle templates are not iterated here, so the master is the template itself, and the reference
 * keeps its name like a LifeCycleTemplateReference.
 */
public class LifeCycleTemplateMasterReference extends LifeCycleTemplateReference {
    static final long serialVersionUID = 1;

    /**
     * Built like a plain template reference: the name and basic flag are copied from the template,
     * and the reference is marked inflated.
     */
    public static LifeCycleTemplateMasterReference newLifeCycleTemplateMasterReference(LifeCycleTemplate template) throws WTException {
        LifeCycleTemplateMasterReference reference = new LifeCycleTemplateMasterReference();
        reference.initialize(template);
        return reference;
    }
}
