/*
 * Gates a synchronization on lifecycle state. Both expressions return "Go" once the representative
 * object has left its initial lifecycle phase, and null while it is still in that phase.
 * getTransitionMethodName maps "_INITIAL_SYNCH_EXPRESSION_" to "executemethod_1" and
 * "_SYNCH_EXPRESSION_" to "executemethod_2". The caller invokes the chosen method with an
 * eleven-slot parameter array and the allowed events. Each method writes every slot back and
 * passes a non-null result through checkEvent.
 */
package wt.workflow.expr;

import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Vector;

import wt.fc.ObjectIdentifier;
import wt.fc.ObjectReference;
import wt.fc.WTObject;
import wt.lifecycle.LifeCycleHelper;
import wt.lifecycle.LifeCycleManaged;
import wt.workflow.definer.InvalidEventException;

/** EXPRESSION METHOD: WfExpression60720  **/

public class WfExpression60720 {

	private static HashMap transitionMap = new HashMap();
	
	static {
		transitionMap.put("_INITIAL_SYNCH_EXPRESSION_", "method_1");
		transitionMap.put("_SYNCH_EXPRESSION_", "method_2");
	}
	
	public WfExpression60720() { }
	
	/**
	 * Slot 1 must be LifeCycleManaged or the cast throws ClassCastException. Slots 4, 6 and 10 are
	 * unboxed, so they must hold non-null Booleans. The type and name arguments are not read.
	 */
	public static Object executemethod_1(Object[] parameters, Object[] allowed, ObjectIdentifier type, String name) throws Exception {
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

		// An object in its initial phase gives initial = true, so retObj stays null and the method
		// returns null without consulting allowed. Any later phase gives "Go".
		boolean initial = (boolean)(LifeCycleHelper.service.isInInitialPhase((LifeCycleManaged)object));
		
		retObj = !initial ? "Go" : null;
	
		parameters[0] = process;
		parameters[1] = object;
		parameters[2] = time;
		parameters[3] = endTime;
		parameters[4] = new Boolean(isParallel);
		parameters[5] = procName;
		parameters[6] = new Boolean(asynch);
		parameters[7] = str1;
		parameters[8] = str2;
		parameters[9] = str3;
		parameters[10] = new Boolean(test);
		
		// "Go" must appear in allowed, or InvalidEventException is thrown after the slots have
		// already been written back.
		if (retObj==null) return null;
		if (retObj instanceof String) {
			checkEvent((String)retObj, allowed);
		}
		else if (retObj instanceof Vector) {
			// Each element of a Vector result is checked on its own, so a single disallowed
			// element fails the whole result.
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
	 * Same body as executemethod_1, reached through "_SYNCH_EXPRESSION_".
	 */
	public static Object executemethod_2(Object[] parameters, Object[] allowed, ObjectIdentifier type, String name) throws Exception {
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

		boolean initial = (boolean)(LifeCycleHelper.service.isInInitialPhase((LifeCycleManaged)object));
		
		retObj = !initial ? "Go" : null;
		
		parameters[0] = process;
		parameters[1] = object;
		parameters[2] = time;
		parameters[3] = endTime;
		parameters[4] = new Boolean(isParallel);
		parameters[5] = procName;
		parameters[6] = new Boolean(asynch);
		parameters[7] = str1;
		parameters[8] = str2;
		parameters[9] = str3;
		parameters[10] = new Boolean(test);
		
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
	 * The method calls equals on the event, so a null event throws NullPointerException. An empty
	 * allowed array means InvalidEventException, and true is returned only after a match.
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
