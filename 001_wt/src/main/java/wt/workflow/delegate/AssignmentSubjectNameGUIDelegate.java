package wt.workflow.delegate;

import wt.fc.WTObject;
import wt.util.WTException;

/**
 * The return type is Object, so callers must not assume a String.
 */
public interface AssignmentSubjectNameGUIDelegate
{
	/**
	 * Utility used to get the GUI control for the assignment subject.
	 * @param object the assignment subject
	 * @return the GUI value for the subject
	 */
	public Object getAssignmentSubjectGUI(WTObject object) throws WTException;
}
