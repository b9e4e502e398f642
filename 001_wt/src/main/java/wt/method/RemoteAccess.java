package wt.method;

/**
 * Marks a class whose methods may be invoked from a client through the method server.
 */
public interface RemoteAccess
{
}
