package wt.workflow.work;

import java.util.Hashtable;

/**
 * The access permissions a work item gives its owner on the workflow variables: each variable
 * name is mapped to its PermissionSet.
 */
public class VariablePermissionTable extends Hashtable {
    /**
     * Kept at 1 so that serialized tables stay readable.
     */
    static final long serialVersionUID = 1;
}
