package wt.workflow.engine;

import com.ptc.netmarkets.util.beans.NmCommandBean;

import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

import wt.log4j.LogR;
import wt.org.WTPrincipalReference;
import wt.org.WTUser;
import wt.org.electronicIdentity.SigVariableInfo;
import wt.org.electronicIdentity.SignatureInvalidException;
import wt.session.SessionHelper;
import wt.util.WTException;

/**
 * Signature engine that validates a signature by comparing the user of the
 * current session with the user re-authenticated through single sign-on.
 * @see SignatureInvalidException
 */
public class SSOConfiguredSignatureEngine implements SSOSignatureEngine
{
  private static final Logger logger = LogR.getLogger(
      SSOConfiguredSignatureEngine.class.
      getName());
  private static String NEWSIG_PUT = "wt.org.electronicIdentity.engines.EnginesRB";

  /**
   * Session attribute holding the name confirmed by the identity provider during
   * re-authentication.
   */
  private static String IDP_AUTHNTICATED_USER = "newIDPAuthorizedUser";
  /**
   * Optionally capture additional electronic identity data from user/caller.
   *
   * @return null if no additional data needs to be captured.
   */
  public SigVariableInfo[] getVariableInfo()
  {
    // null means this engine asks the user for no extra signature data.
    return null;
  }

  /**
   * Not supported by this engine; always fails.
   *
   * @param p       the WTPrincipalReference user who will apply the signature.
   * @param parms   an arbitrary set of configuration properties.
   * @exception     SignatureInvalidException always
   */
  public void validateSig(WTPrincipalReference p, Properties parms)
      throws SignatureInvalidException
  {
    // Callers need the three-argument validateSig, which reaches the request through the bean.
    throw new SignatureInvalidException(
        "Please use the validateSig(WTPrincipalReference principal, Properties wtProperties, NmCommandBean command) method instead");
  }

  /**
   * Validate signature supplied by user (who is the WTPrincipalReference).
   * The user re-authenticated by the identity provider is taken from the
   * HTTP session (and removed from it) and compared with the session user.
   *
   * @param p       the WTPrincipalReference user who will apply the signature.
   * @param parms   an arbitrary set of configuration properties.
   * @param bean    the command bean of the current request.
   * @exception     SignatureInvalidException if validation fails
   */
  public void validateSig(WTPrincipalReference p, Properties parms,
                          NmCommandBean bean)
      throws WTException
  {

    HttpServletRequest request = bean.getRequest();
    if (logger.isDebugEnabled())
    {
      logger.debug("Entering validateSig method");
    }

    String newAuthenticatedUser = (String) request.getSession().getAttribute(
        IDP_AUTHNTICATED_USER);
    String userName = ( (WTUser) SessionHelper.getPrincipal()).getAuthenticationName();

    // The attribute is removed before comparing, so a re-authentication result serves one
    // signature only. A repeated call without a new re-authentication fails.
    request.getSession().removeAttribute(IDP_AUTHNTICATED_USER);

    if (logger.isDebugEnabled())
    {
      logger.debug(
          "SSOConfiguredSignatureEngine authenticated user of current session-> " +
          userName);
    }

    // A missing attribute or session user name counts as a mismatch and ends in
    // SignatureInvalidException.
    boolean userMatching = isUserMatching(userName,
                                          newAuthenticatedUser);
    if (userMatching)
    {
      return;
    }
    else
    {
      throw new SignatureInvalidException(NEWSIG_PUT, "2", null);
    }

  }

  /**
   * Checks whether session logged in user & re-Authneticated user are matching or not.
   *
   * @param userName
   * @param newAuthenticatedUser
   */
  private boolean isUserMatching(String userName, String newAuthenticatedUser)
  {

    logger.info("Entering isUserMatching method");
    if (userName == null || newAuthenticatedUser == null)
    {
      logger.info("SSO User matching: false");
      return false;
    }

    if (logger.isDebugEnabled())
    {
      logger.debug(" Current session user is -> " + userName);
      logger.debug("Re Authntication User is -> " + newAuthenticatedUser);
    }

    // This is an exact, case-sensitive comparison of the two names.
    if (userName.equals(newAuthenticatedUser))
    {
      logger.info("SSO User matching: true");
      return true;
    }

    return false;
  }
}
