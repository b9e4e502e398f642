package wt.workflow.delegate;

import wt.util.WTException;

/**
 * Delegate used to retrieve a Workflow Activity's "name" setting.
 */
public interface AssignmentNameDelegate
{
	/**
	 * Retrieves a "value" of a Workflow Assignment.
	 * 
	 * @param  aAttributeName Name of the value to retrieve.
	 * @param  aObject The workflow object to read the value from.
	 * 
	 * @return Any "value" pertaining to the specified Workflow Activity.
	 */
	Object getAssignmentName( String aAttributeName, Object aObject ) throws WTException;
}
