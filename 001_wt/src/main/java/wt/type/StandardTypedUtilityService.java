/*
 * Server-side service whose one operation passes the logical classification unchanged to
 * TypedUtility.getTypeDefinitionReference.
 */
package wt.type;

import wt.services.StandardManager;
import wt.util.WTException;

/**
 * Answers type definition requests through TypedUtility.
 */
public class StandardTypedUtilityService extends StandardManager implements TypedUtilityService {
	static final long serialVersionUID = 1;

	/**
	 * Calls initialize before returning, so callers get a manager that is already set up.
	 */
	public static StandardTypedUtilityService newStandardTypedUtilityService() throws WTException {
		StandardTypedUtilityService instance = new StandardTypedUtilityService();
		instance.initialize();
		return instance;
	}

	@Override
	public TypeDefinitionReference getTypeDefinitionReference(String logicalClassification) throws WTException {
		return TypedUtility.getTypeDefinitionReference(logicalClassification);
	}
}
