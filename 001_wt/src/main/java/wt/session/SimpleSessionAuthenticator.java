package wt.session;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import wt.method.AuthenticationException;
import wt.method.MethodArgs;
import wt.method.MethodAuthenticator;
import wt.method.RemoteMethodServer;

/**
 * <code>SimpleSessionAuthenticator</code> is a simple implementation of a session authenticator.
 * It does the bare minimum by passing the session id along with each method call.
 */
public class SimpleSessionAuthenticator implements MethodAuthenticator, Externalizable {
    private static final String versionID =
        "$Header: /Windchill/current/wt/session/SimpleSessionAuthenticator.java 6     12/11/98 4:09p Dev $";

    static final long serialVersionUID = 1;
    private String sessionId;
    private Object server;

public SimpleSessionAuthenticator() {
   }

public SimpleSessionAuthenticator(String id) {
   sessionId = id;
   }

public String getSessionId() {
   return sessionId;
   }

/**
 * Returns new instance of {@link MethodArgs}
 * @return MethodArgs
 */
public MethodArgs newMethodArgs() {
   return new MethodArgs(); 
   }

/**
 * Always succeeds.
 * @return boolean
**/
public boolean init() {
   return true;
   }

/**
 * Attaches this authenticator to the arguments so the session id travels with every call.
 */
public MethodArgs endorse(MethodArgs args) {
   args.authentication = this;
   return args;
   }

/**
 * Always asks for a retry, whatever the cause.
 */
public boolean failure(MethodArgs args, AuthenticationException cause) {
   /* try again */
   return true;
   }

@Override
public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
   // Only the session id is serialized; the server field is transient in practice and is null
   // after reading.
   sessionId = (String)input.readObject();
   }

@Override
public void writeExternal(ObjectOutput output) throws IOException {
   // Must stay in step with readExternal, which reads a single object.
   output.writeObject(sessionId);
   }

public void setServer(RemoteMethodServer remoteObject) {
   server = remoteObject;
   }

/**
 * The field is stored as Object and cast back here; it is null until setServer is called.
 */
public RemoteMethodServer getServer() {
   return (RemoteMethodServer)server;
   }

}
