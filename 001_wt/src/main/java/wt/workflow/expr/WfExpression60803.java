/*
 * Holds a change activity's synchronization until the activity is ready. Both expressions ask
 * WorkflowProcessHelper whether the activity in slot 1 is ready and return "Go" if so, or null
 * otherwise. getTransitionMethodName maps "_INITIAL_SYNCH_EXPRESSION_" to "executemethod_1" and
 * "_SYNCH_EXPRESSION_" to "executemethod_2". Both methods take a four-slot array of process
 * reference, representative, change order and process name. They write those slots back and check
 * any non-null result against the allowed events.
 */
package wt.workflow.expr;

import com.ptc.windchill.pdmlink.change.server.impl.WorkflowProcessHelper;

import java.util.HashMap;
import java.util.Vector;

import wt.change2.ChangeActivity2;
import wt.change2.WTChangeOrder2;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectReference;
import wt.fc.WTObject;
import wt.workflow.definer.InvalidEventException;

/** EXPRESSION METHOD: WfExpression60803  **/

public class WfExpression60803 {

	private static HashMap transitionMap = new HashMap();
	
	static {
		transitionMap.put("_INITIAL_SYNCH_EXPRESSION_", "method_1");
		transitionMap.put("_SYNCH_EXPRESSION_", "method_2");
	}
	
	public WfExpression60803() { }
	
	/**
	 * Slot 1 must be a ChangeActivity2 or the cast throws ClassCastException. The type and name
	 * arguments are not read.
	 */
	public static Object executemethod_1(Object[] parameters, Object[] allowed, ObjectIdentifier type, String name) throws Exception {
		Object retObj = null;
		
		ObjectReference process = (ObjectReference) parameters[0];
		WTObject object = (WTObject) parameters[1]; // representative
		WTChangeOrder2 change = (WTChangeOrder2) parameters[2];
		String procName = (String) parameters[3];

		boolean ready = WorkflowProcessHelper.isChangeActivityReady((ChangeActivity2)object);
		
		if (ready)
		{
			retObj = "Go";
		}

		parameters[0] = process;
		parameters[1] = object;
		parameters[2] = change;
		parameters[3] = procName;
		
		// An activity that is not ready leaves retObj null, so the method returns null without
		// consulting allowed. A ready activity yields "Go", which throws InvalidEventException
		// unless allowed contains "Go".
		if (retObj==null) return null;
		if (retObj instanceof String) {
			checkEvent((String)retObj, allowed);
		}
		else if (retObj instanceof Vector) {
			for (int i=0; i<((Vector)retObj).size(); i++) {
				checkEvent((((Vector)retObj).elementAt(i)), allowed);
			}
		}
		else {
			throw new InvalidEventException("invalid result type");
		}
		
		return retObj;
	}	
	
	/**
	 * Same logic as executemethod_1, chosen for the "_SYNCH_EXPRESSION_" transition.
	 */
	public static Object executemethod_2(Object[] parameters, Object[] allowed, ObjectIdentifier type, String name) throws Exception {
		Object retObj = null;
		
		ObjectReference process = (ObjectReference) parameters[0];
		WTObject object = (WTObject) parameters[1]; // representative
		WTChangeOrder2 change = (WTChangeOrder2) parameters[2];
		String procName = (String) parameters[3];

		boolean ready = WorkflowProcessHelper.isChangeActivityReady((ChangeActivity2)object);
		
		if (ready)
		{
			retObj = "Go";
		}
		
		parameters[0] = process;
		parameters[1] = object;
		parameters[2] = change;
		parameters[3] = procName;
		
		if (retObj==null) return null;
		if (retObj instanceof String) {
			checkEvent((String)retObj, allowed);
		}
		else if (retObj instanceof Vector) {
			for (int i=0; i<((Vector)retObj).size(); i++) {
				checkEvent((((Vector)retObj).elementAt(i)), allowed);
			}
		}
		else {
			throw new InvalidEventException("invalid result type");
		}
		
		return retObj;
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
	 * A name without a map entry is appended unchanged. "_SYNCH_EXPRESSION_" gives
	 * "executemethod_2", but "END" gives "executeEND".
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
