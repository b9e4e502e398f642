/*
 * Holds a method server's JVM id, start time and port as fixed values, and formats them into a
 * readable label.
 */
package wt.method;

import java.io.Serializable;

/**
 * Identifies a method server of the cluster.
 */
public class MethodServerInfo implements Serializable
{
	private static final long serialVersionUID = 1L;

	private final int jvmId;
	private final long startTime;
	private final int port;

	public MethodServerInfo(int jvmId, long startTime, int port)
	{
		this.jvmId = jvmId;
		this.startTime = startTime;
		this.port = port;
	}

	public int getJvmId()
	{
		return jvmId;
	}

	public long getStartTime()
	{
		return startTime;
	}

	public int getPort()
	{
		return port;
	}

	public String toString()
	{
		// Wrapping startTime in a Date treats it as milliseconds since the epoch, so callers must
		// pass that unit.
		return "MethodServer[jvmId=" + jvmId + ", port=" + port + ", started=" + new java.util.Date(startTime) + "]";
	}
}
