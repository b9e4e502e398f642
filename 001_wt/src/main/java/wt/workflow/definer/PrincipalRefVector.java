/*
 * An assignee list whose entries name principals. AssigneeVector reads and writes the
 * comma-separated string form, and this subclass only turns each entry's identifier into a
 * principal assignee.
 */
package wt.workflow.definer;

import wt.pom.DatastoreException;
import wt.fc.ObjectIdentifier;
import wt.org.WTPrincipalReference;
import wt.workflow.work.WfPrincipalAssignee;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.workflow.work.WfAssignee;

/**
 * The principals an activity template is assigned to.
 */
public class PrincipalRefVector extends AssigneeVector {
    static final long serialVersionUID = 1;

    public PrincipalRefVector() {
    }

    public PrincipalRefVector(String form) throws DatastoreException {
        super(form);
    }

    WfAssignee newAssignee(String identifier) throws WTException, WTPropertyVetoException {
        WfPrincipalAssignee assignee = new WfPrincipalAssignee();
        // The identifier is read as an object identifier. If this throws, the base constructor
        // converts it: an invalid-parameter exception becomes a WTRuntimeException, and other
        // WTExceptions and veto exceptions become a DatastoreException.
        assignee.setPrincipal(WTPrincipalReference.newWTPrincipalReference(ObjectIdentifier.newObjectIdentifier(identifier)));
        return assignee;
    }
}
