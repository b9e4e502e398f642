package wt.part;

import com.ptc.windchill.annotations.metadata.GenAsEnumeratedType;

/**
 * How a part usage is allocated to the operations of a process plan. Its values are those of OperationAllocationTypeRB.
 */
@GenAsEnumeratedType
public final class OperationAllocationType extends _OperationAllocationType {

	/**
	 * Fixed so serialized values stay readable while the class keeps its shape.
	 */
	private static final long serialVersionUID = 1L;


}
