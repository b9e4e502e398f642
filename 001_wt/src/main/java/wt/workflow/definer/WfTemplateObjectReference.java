/*
 * Factories for references to workflow template objects. Each one creates the reference and then
 * initializes it in one of three ways: with no argument, from the template object itself, or from
 * an object identifier.
 */
package wt.workflow.definer;

import wt.fc.ObjectIdentifier;
import wt.fc.ObjectReference;
import wt.util.WTException;

/**
 * A reference to a workflow template object.
 */
public class WfTemplateObjectReference extends ObjectReference {
    static final long serialVersionUID = 1;

    /**
     * Calls the no-argument initialize, so no target object is given.
     */
    public static WfTemplateObjectReference newWfTemplateObjectReference() throws WTException {
        WfTemplateObjectReference reference = new WfTemplateObjectReference();
        reference.initialize();
        return reference;
    }

    public static WfTemplateObjectReference newWfTemplateObjectReference(WfTemplateObject object) throws WTException {
        WfTemplateObjectReference reference = new WfTemplateObjectReference();
        reference.initialize(object);
        return reference;
    }

    public static WfTemplateObjectReference newWfTemplateObjectReference(ObjectIdentifier oid) throws WTException {
        WfTemplateObjectReference reference = new WfTemplateObjectReference();
        reference.initialize(oid);
        return reference;
    }
}
