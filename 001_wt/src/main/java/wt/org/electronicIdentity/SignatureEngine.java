package wt.org.electronicIdentity;

import java.util.Properties;

import wt.org.WTPrincipalReference;
import wt.util.WTException;

/**
 * Checks the electronic signature a user gives when completing a task that requires signing.
 */
public interface SignatureEngine
{
	/**
	 * The additional data the engine asks of the user, null when none.
	 */
	SigVariableInfo[] getVariableInfo();

	/**
	 * Validates the signature of the user from the given properties (the submitted form).
	 *
	 * @exception SignatureInvalidException if it is not valid
	 */
	void validateSig(WTPrincipalReference p, Properties parms) throws WTException;
}
