/*
 * Fills in the change order for a change activity at START. executemethod_1 looks up the order
 * that belongs to the activity in slot 1 and stores it in slot 2 of the four-slot parameter array,
 * which is how the order reaches the caller. The method always returns TRUE.
 */
package wt.workflow.expr;

import com.ptc.windchill.pdmlink.change.server.impl.WorkflowProcessHelper;

import java.util.HashMap;

import wt.change2.WTChangeActivity2;
import wt.change2.WTChangeOrder2;
import wt.fc.ObjectReference;
import wt.fc.WTObject;
import wt.workflow.definer.InvalidEventException;

/** EXPRESSION METHOD: WfExpression60796  **/

public class WfExpression60796 {

	private static HashMap transitionMap = new HashMap();
	
	static {
		transitionMap.put("START", "method_1");
	}
	
	public WfExpression60796() { }
	
	public static Object executemethod_1(Object[] parameters) throws Exception {
		boolean retObj = true;
			
		ObjectReference process = (ObjectReference) parameters[0];
		WTObject activity = (WTObject) parameters[1]; // representative
		// The incoming slot 2 value is only cast, and a non-WTChangeOrder2 value there throws
		// ClassCastException. It is then replaced by the lookup below.
		WTChangeOrder2 changeOrder = (WTChangeOrder2) parameters[2];
		String procName = (String) parameters[3];

		// Slot 1 must be a WTChangeActivity2. Whatever the lookup returns, null included, is what
		// slot 2 receives.
		changeOrder = (WTChangeOrder2) WorkflowProcessHelper.findChangeOrder((WTChangeActivity2) activity);

		parameters[0] = process;
		parameters[1] = activity;
		parameters[2] = changeOrder;
		parameters[3] = procName;
		
		return new Boolean(retObj);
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
