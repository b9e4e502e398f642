package wt.method;

import wt.pom.POMIfc;
import wt.pom.WTConnection;

/**
 * Gives the method contexts their persistent object manager and pooled datastore connections.
 */
public interface POMHandlerIfc
{
	public POMIfc getPom() throws Exception;

	public WTConnection getConnection() throws Exception;

	public void freeConnection(WTConnection connection);

	/**
	 * Returns the number of connections of the pool, idle or in use.
	 */
	public int getTotalConnections();
}
