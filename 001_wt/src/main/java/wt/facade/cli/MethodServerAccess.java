package wt.facade.cli;

import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.rmi.RemoteException;

import wt.method.RemoteMethodServer;

/**
 * The method server as a command-line command reaches it: calls run in the server as the given
 * user (the session user when none is given). Serializable, since the commands that hold one are
 * sent to the server.
 */
public class MethodServerAccess implements Serializable {

    static final long serialVersionUID = 1L;

    /**
     * Null or empty means the calls run as the server's current user.
     */
    private final String user;

    public MethodServerAccess(String user) {
        this.user = user;
    }

    /**
     * Runs the method of the class (on the target object, or static when it is null) in the
     * method server and returns its result.
     */
    public Object invoke(String method, String targetClass, Object targetObject, Class[] argTypes, Object[] args)
            throws RemoteException, InvocationTargetException {
        RemoteMethodServer server = RemoteMethodServer.getDefault();
        // An empty name is treated like null, and the current user is kept.
        if (user != null && user.length() > 0)
            server.setUserName(user);
        return server.invoke(method, targetClass, targetObject, argTypes, args);
    }
}
