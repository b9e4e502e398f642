package wt.sysadm;

import java.util.LinkedHashMap;
import java.util.Map;

import wt.method.RemoteMethodServer;
import wt.util.WTContext;

/**
 * Keeps, for the most recent users (or client addresses), the method server connection their
 * requests go through, so that one user's calls keep their server and their authentication. The
 * least recently used entry goes when the cache is full.
 */
public class ServerAffinityCache
{
  private final Map<String, RemoteMethodServer> servers;

  public ServerAffinityCache ( final int size )
  {
    // The third argument, true, selects access order: every get moves its key to the end, so the
    // eldest entry is the least recently used.
    servers = new LinkedHashMap<String, RemoteMethodServer> ( 16, 0.75f, true )
    {
      protected boolean removeEldestEntry ( Map.Entry<String, RemoteMethodServer> eldest )
      {
        // This is checked after each put: size() is the map's size and size is the limit. With
        // limit 2, "put a, put b, get a, put c" drops b.
        return size() > size;
      }
    };
  }

  /**
   * Makes the connection kept for the key the default method server of the current context,
   * opening a new one for a new key.
   */
  public synchronized void setAffinity ( String key )
  {
    // Synchronized because, in access order, get also reorders the map.
    RemoteMethodServer server = servers.get ( key );
    if ( server == null )
    {
      server = new RemoteMethodServer() { };
      servers.put ( key, server );
    }
    WTContext.getContext().put ( RemoteMethodServer.DEFAULT_INSTANCE_KEY, server );
  }
}
