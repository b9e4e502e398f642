/*
 * Wraps a SessionContext as a MethodAuthenticator that adds nothing to outgoing calls.
 * Construction audits the username stored in the session, if there is one. After that, every
 * method returns a fixed value: null for method arguments and for the server, false from init and
 * true from failure.
 */
package wt.session;

import wt.method.AuthenticationException;
import wt.method.MethodArgs;
import wt.method.MethodAuthenticator;
import wt.method.RemoteMethodServer;

public final
class TransientSessionAuthenticator implements MethodAuthenticator
{
    private final SessionContext session;

    public
    TransientSessionAuthenticator(SessionContext session)
    {
        this.session = session;

        String username = (String) session.get("wt.session.SessionAuthenticator.username");
        // A session with no stored username skips auditing. The value is cast to String, so the
        // session must hold that key as a String.
        if(username != null)
        {
            SessionUsers.auditUser(username);
        }
    }

    public SessionContext getSession()
    {
        return this.session;
    }

    public MethodArgs newMethodArgs()
    {
        return null;
    }

    public boolean init()
    {
        return false;
    }

    public MethodArgs endorse(MethodArgs methodargs)
    {
        return null;
    }

    public boolean failure(MethodArgs methodargs, AuthenticationException authenticationexception)
    {
        return true;
    }

    public void setServer(RemoteMethodServer remotemethodserver)
    {
    }

    public RemoteMethodServer getServer()
    {
        return null;
    }
}
