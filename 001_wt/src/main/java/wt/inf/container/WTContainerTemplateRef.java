/*
 * Creates references to container templates, either from an object identifier or from a template
 * itself, and resolves them back. Both factories build an empty reference and then initialize it.
 * getTemplate casts the resolved object to WTContainerTemplate.
 */
package wt.inf.container;

import wt.fc.ObjectReference;
import wt.util.WTException;

/**
 * A reference to a container template.
 */
public class WTContainerTemplateRef extends ObjectReference {

    static final long serialVersionUID = 1L;

    public WTContainerTemplateRef() {
    }

    public static WTContainerTemplateRef newWTContainerTemplateRef(wt.fc.ObjectIdentifier oid) throws WTException {
        WTContainerTemplateRef ref = new WTContainerTemplateRef();
        ref.initialize(oid);
        return ref;
    }

    /** The referenced template. */
    public WTContainerTemplate getTemplate() {
        // Throws ClassCastException if the reference resolves to an object that is not a container
        // template.
        return (WTContainerTemplate) getObject();
    }

    public static WTContainerTemplateRef newWTContainerTemplateRef(WTContainerTemplate template) throws WTException {
        WTContainerTemplateRef ref = new WTContainerTemplateRef();
        ref.initialize(template);
        return ref;
    }
}
