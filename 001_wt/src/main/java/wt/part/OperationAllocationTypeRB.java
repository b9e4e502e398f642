package wt.part;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

/**
 * The values of OperationAllocationType.
 */
@RBUUID("wt.part.OperationAllocationTypeRB")
public class OperationAllocationTypeRB extends WTListResourceBundle {
}
