/*
 * Declares the session service, marked @RemoteInterface. It covers the session principal (read it,
 * switch it by name or to the administrator, set it from authentication, refresh it) and the
 * locales, and it can destroy a session context given its id and secret.
 */
package wt.session;

import java.util.List;
import java.util.Locale;
import java.util.Vector;

import wt.method.RemoteInterface;
import wt.org.WTPrincipal;
import wt.org.WTPrincipalReference;
import wt.org.WTUser;
import wt.util.WTException;

/**
 * The session service: the principal and locale of the current session.
 */
@RemoteInterface
public interface SessionManager
{
	public WTPrincipal getPrincipal() throws WTException;

	public WTPrincipalReference getPrincipalReference() throws WTException;

	public WTPrincipal setPrincipal(String name) throws WTException;

	public WTPrincipal setAdministrator() throws WTException;

	public WTPrincipal getAdministrator() throws WTException;

	public void setAuthenticatedPrincipal(String name) throws WTException;

	public Locale getLocale() throws WTException;

	public Locale getServerLocale() throws WTException;

	/**
	 * getLanguagePreferenceLocales is the typed List form and declares no WTException.
	 */
	@Deprecated
	public Vector getLanguagePreference() throws WTException;

	public List<Locale> getLanguagePreferenceLocales();

	public void destroySessionContext(String sessionId, String realSecret) throws WTException;

	/**
	 * Returns a WTUser rather than the wider WTPrincipal of getPrincipal.
	 */
	public WTUser refreshPrincipal() throws WTException;
}
