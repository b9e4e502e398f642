/*
 * Immutable, serializable pair of a server manager's name and its start time in epoch
 * milliseconds, which toString renders through java.util.Date.
 */
package wt.manager;

import java.io.Serializable;

/**
 * Identifies a server manager of the cluster.
 */
public class ServerManagerInfo implements Serializable
{
	private static final long serialVersionUID = 1L;

	private final String name;
	private final long startTime;

	public ServerManagerInfo(String name, long startTime)
	{
		this.name = name;
		this.startTime = startTime;
	}

	public String getName()
	{
		return name;
	}

	public long getStartTime()
	{
		return startTime;
	}

	public String toString()
	{
		return "ServerManager[" + name + ", started=" + new java.util.Date(startTime) + "]";
	}
}
