package wt.workflow.engine;

import wt.fc.Persistable;
import wt.fc.ReferenceFactory;
import wt.fc.WTReference;
import wt.org.WTPrincipalReference;

/**
 * A workflow process as seen by the light weight process classes.
 */
public interface LWWfProcessIfc extends Persistable {

    /**
     * Returns the reference to the primary business object of the process, made by the
     * factory, or null when the process has none.
     */
    public WTReference getBusinessObjectReference(ReferenceFactory referenceFactory);

    public String getName();

    public WfState getState();

    /**
     * Returns a reference to the principal that created the process, not the principal object
     * itself.
     */
    public WTPrincipalReference getCreator();
}
