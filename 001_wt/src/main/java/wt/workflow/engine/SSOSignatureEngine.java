package wt.workflow.engine;

import com.ptc.netmarkets.util.beans.NmCommandBean;

import java.util.Properties;

import wt.org.WTPrincipalReference;
import wt.org.electronicIdentity.SignatureEngine;
import wt.util.WTException;

/**
 * Signature engine that validates a signature with the help of the command bean
 * of the current request, e.g. for re-authentication through single sign-on.
 */
public interface SSOSignatureEngine extends SignatureEngine
{
	/**
	 * This variant receives the command bean, so the engine can read the current HTTP request.
	 */
	void validateSig(WTPrincipalReference p, Properties parms,NmCommandBean bean) throws WTException;
}
