/*
 * Answers the START transition with the process's parallel flag. getTransitionMethodName turns a
 * transition name into the static method to call, and executemethod_1 reads a three-slot parameter
 * array and writes the same values back. checkEvent throws InvalidEventException for an event
 * missing from the allowed list.
 */
package wt.workflow.expr;

import java.util.HashMap;

import wt.fc.ObjectReference;
import wt.fc.WTObject;
import wt.workflow.definer.InvalidEventException;

/** EXPRESSION METHOD: WfExpression60658  **/

public class WfExpression60658 {

	/**
	 * Only "START" is mapped. Any other name is used as it stands, so "END" becomes "executeEND".
	 */
	private static HashMap transitionMap = new HashMap();
	
	static {
		transitionMap.put("START", "method_1");
	}
	
	public WfExpression60658() { }
	
	/**
	 * Slot 0 must be an ObjectReference, slot 1 a WTObject and slot 2 a non-null Boolean, or a
	 * cast or unboxing exception is thrown. The result mirrors slot 2, so TRUE in gives TRUE back.
	 */
	public static Object executemethod_1(Object[] parameters) throws Exception {
		int flag = 1;
			
		ObjectReference process = (ObjectReference) parameters[0];
		WTObject object = (WTObject) parameters[1]; // representative
		boolean isParallel = ((Boolean) parameters[2]).booleanValue();

		boolean retObj = isParallel;

		parameters[0] = process;
		parameters[1] = object;
		parameters[2] = new Boolean(isParallel);
		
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
