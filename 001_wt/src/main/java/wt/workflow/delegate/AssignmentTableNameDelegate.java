package wt.workflow.delegate;

import wt.util.WTException;

/**
 * Delegate used to retrieve a value of a Workflow Assignment or Notification subject.
 */
public interface AssignmentTableNameDelegate
{
	/**
	 * Retrieves a value of a Workflow Assignment or Notification subject.
	 * 
	 * @param  aAttributeName Name of the value to retrieve.
	 * @param  aObject The workflow object to read the value from.
	 * 
	 * @return The requested value.
	 */
	Object getAssignmentSubjectLcState( String aAttributeName, Object aObject ) throws WTException;
}
