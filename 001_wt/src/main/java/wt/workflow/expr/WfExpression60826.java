/*
 * Routes a change item that runs under a change order. It chooses "REVISE" for an item with a
 * predecessor version and "CREATE" otherwise, then reschedules the item through
 * WorkflowProcessHelper. It writes the four parameter slots back and returns the event after
 * checking it against the allowed list.
 */
package wt.workflow.expr;

import com.ptc.windchill.pdmlink.change.server.impl.WorkflowProcessHelper;

import java.util.HashMap;
import java.util.Vector;

import wt.change2.VersionableChangeItem;
import wt.change2.WTChangeOrder2;
import wt.fc.ObjectReference;
import wt.fc.WTObject;
import wt.vc.VersionControlHelper;
import wt.workflow.definer.InvalidEventException;

/** EXPRESSION METHOD: WfExpression60826  **/

public class WfExpression60826 {

	private static HashMap transitionMap = new HashMap();
	
	static {
		transitionMap.put("_ROUTER_EXPRESSION_", "method_1");
	}
	
	public WfExpression60826() { }
	
	public static Object executemethod_1(Object[] parameters, Object[] allowed) throws Exception {
		Object retObj = null;
		
		ObjectReference process = (ObjectReference) parameters[0];
		WTObject object = (WTObject) parameters[1]; // representative
		// The change order is only read and written back. It plays no part in the routing
		// decision.
		WTChangeOrder2 changeOrder = (WTChangeOrder2) parameters[2];
		String procName = (String) parameters[3];

		VersionableChangeItem changeItem = (VersionableChangeItem)object;
		String event;
 
		// An item with no earlier version gives "CREATE", and one derived from an earlier version
		// gives "REVISE".
		if (VersionControlHelper.hasPredecessor(changeItem)) {
				// revise
				event = "REVISE";
		}
		else {
				// create
				event = "CREATE";
		}
	
		// This call happens for either event and before the allowed check, so it has already been
		// made when a rejected event throws.
		WorkflowProcessHelper.rescheduleChangeItem(changeItem);
		
		parameters[0] = process;
		parameters[1] = object;
		parameters[2] = changeOrder;
		parameters[3] = procName;
		
		if (event==null) throw new InvalidEventException("null event");
		if (event instanceof String) {
			checkEvent((String)event, allowed);
		}
		else if ((Object)event instanceof Vector) {
			for (int i=0; i<((Vector)(Object)event).size(); i++) {
				checkEvent((((Vector)(Object)event).elementAt(i)), allowed);
			}
		}
		else {
			throw new InvalidEventException("invalid result type");
		}
		
		return event;
	}	

	public static boolean checkEvent(Object event, Object[] allowed) throws Exception {
		boolean invalid = true;
		for (int i=0; i<allowed.length; i++) {
			if (event.equals(allowed[i])) {
				invalid = false;
				break;
			}
		}
		if (invalid) {
			throw new InvalidEventException(event.toString());
		}
		return true;
	}

	/**
	 * "_ROUTER_EXPRESSION_" gives "executemethod_1". Any other name gets the "execute" prefix
	 * unchanged.
	 */
	public static String getTransitionMethodName(String transition) {
		String methodName = "";
		if (transitionMap != null) {
			if (transitionMap.containsKey(transition)) {
				methodName = (String)transitionMap.get(transition);
			}
			else {
				methodName = transition;
			}
		}
		return "execute" + methodName;
	}	
	
}
