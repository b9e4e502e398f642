/*
 * Routes a change item by its version history. The router expression picks "REVISE" when the
 * representative object has a predecessor version and "CREATE" otherwise, then has
 * WorkflowProcessHelper reschedule the item. It writes the eleven parameter slots back and checks
 * the chosen event against the allowed list before returning it. getTransitionMethodName maps
 * "_ROUTER_EXPRESSION_" to "executemethod_1".
 */
package wt.workflow.expr;

import com.ptc.windchill.pdmlink.change.server.impl.WorkflowProcessHelper;

import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Vector;

import wt.change2.VersionableChangeItem;
import wt.fc.ObjectReference;
import wt.fc.WTObject;
import wt.vc.VersionControlHelper;
import wt.workflow.definer.InvalidEventException;

/** EXPRESSION METHOD: WfExpression60724  **/

public class WfExpression60724 {

	private static HashMap transitionMap = new HashMap();
	
	static {
		transitionMap.put("_ROUTER_EXPRESSION_", "method_1");
	}
	
	public WfExpression60724() { }
	
	public static Object executemethod_1(Object[] parameters, Object[] allowed) throws Exception {
		Object retObj = null;
		
		ObjectReference process = (ObjectReference) parameters[0];
		WTObject object = (WTObject) parameters[1]; // representative
		Timestamp time = (Timestamp) parameters[2];
		Timestamp endTime = (Timestamp) parameters[3];
		boolean isParallel = ((Boolean) parameters[4]).booleanValue();
		String procName = (String) parameters[5];
		boolean asynch = ((Boolean) parameters[6]).booleanValue();
		String str1 = (String) parameters[7];
		String str2 = (String) parameters[8];
		String str3 = (String) parameters[9];
		boolean test = ((Boolean) parameters[10]).booleanValue();
		// Slot 1 must be a VersionableChangeItem, or this cast throws ClassCastException before
		// any rescheduling happens.
		VersionableChangeItem changeItem = (VersionableChangeItem) object;

		String event;

		if (VersionControlHelper.hasPredecessor(changeItem)) {
			// revise
			event = "REVISE";
		}
		else {
			// create
			event = "CREATE";
		}
	
		// This call runs before the event is checked, so an event missing from allowed still
		// throws after rescheduling was requested.
		WorkflowProcessHelper.rescheduleChangeItem(changeItem);
	
		parameters[0] = process;
		parameters[1] = object;
		parameters[2] = time;
		parameters[3] = endTime;
		parameters[4] = new Boolean(isParallel);
		parameters[5] = procName;
		// As in the synch expressions, slot 6 keeps its incoming asynch value.
		parameters[6] = new Boolean(asynch);
		parameters[7] = str1;
		parameters[8] = str2;
		parameters[9] = str3;
		parameters[10] = new Boolean(test);
		
		// The event here is "REVISE" or "CREATE", so the String branch checks it. Whichever was
		// chosen must be in allowed, or InvalidEventException is thrown.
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

	/**
	 * Scans allowed with equals and stops at the first match. No match throws
	 * InvalidEventException carrying the event text.
	 */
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
