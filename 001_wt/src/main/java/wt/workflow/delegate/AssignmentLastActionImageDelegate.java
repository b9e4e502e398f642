package wt.workflow.delegate;

import wt.util.WTException;

/**
 * Delegate used to retrieve a Workflow Activity's "last action image" value.
 */
public interface AssignmentLastActionImageDelegate
{
	/**
	 * Retrieves an "image" value of a Workflow Assignment.
	 * 
	 * @param  aAttributeName Name of the value to retrieve.
	 * @param  aObject The workflow object to read the value from.
	 * 
	 * @return Any "value" pertaining to the specified Workflow Activity.
	 */
	Object getAssignmentLastActionImage( String aAttributeName, Object aObject ) throws WTException;
}
