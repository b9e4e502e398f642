package wt.tools.profiler;

import java.rmi.RemoteException;

import wt.manager.RemoteServerManager;
import wt.method.MethodServer;
import wt.method.RemoteMethodServer;
import wt.util.WTContext;

/**
 * Remote method server that always routes calls to the server chosen with setSelectedMethodServer,
 * instead of letting the base class pick or redirect.
 */
public class ProfilerRemoteMethodServer extends RemoteMethodServer {

    private static MethodServer selectedMethodServer = null;
    public static ProfilerRemoteMethodServer prmsInstance = null;

    /**  
    * Sets the server that will be used as the current default server.  
    * @param ms the desired server to make a default
    * @see #getSelectedMethodServer
    **/
    public static void setSelectedMethodServer( MethodServer ms )
    {
        selectedMethodServer = ms;
        // set it in context manager.
        if (prmsInstance != null) WTContext.getContext().put( DEFAULT_INSTANCE_KEY, prmsInstance );
    }

    /**  
    * Retrieves the currently selected default remote method server
    * @see #setSelectedMethodServer
    **/
    public static MethodServer getSelectedMethodServer()
    {
        return selectedMethodServer;
    }

    /**  
    * Creates a new instance of this class bound to the default remote server manager.
    **/
    public static ProfilerRemoteMethodServer newProfilerRemoteMethodServer()  
    {   
        ProfilerRemoteMethodServer app = null;

	RemoteServerManager rsm = RemoteServerManager.getDefault();
	// Binds to the default remote server manager under the name "MethodServer".
	return new ProfilerRemoteMethodServer( rsm, "MethodServer" );

    }
	
    /**  
    * Protected constructor. Get instances by using newProfilerRemoteMethodServer().
    **/
    protected ProfilerRemoteMethodServer(RemoteServerManager remoteServerManager, String byname)  
    {   
        super(remoteServerManager, byname);
    } 	

    /**
     * Every lookup, including retry after an exception, answers with the selected server, which
     * may be null if none was set.
     */
    protected MethodServer getMethodServer(MethodServer method, Exception e)
	    throws RemoteException {
	return selectedMethodServer;

    }
    protected MethodServer handleServerLoadException(Throwable e, MethodServer server) {
	return selectedMethodServer;
    }
    /**
     * Redirects are refused so calls stay on the selected server.
     */
    protected boolean allowRedirects() {
	return false;
    }

}
