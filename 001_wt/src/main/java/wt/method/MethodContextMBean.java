package wt.method;

/**
 * What a method context is running, for monitoring: the call, whether it came from a remote
 * client, when it started, and how often it was redirected to another server (this server redirects none).
 */
public class MethodContextMBean
{
	private final String id;
	private final boolean rmiCall;
	private final String call;
	private final long startTime = System.currentTimeMillis();
	private int redirects;

	MethodContextMBean(String id, boolean rmiCall, String call)
	{
		this.id = id;
		this.rmiCall = rmiCall;
		this.call = call;
	}

	public String getId()
	{
		return id;
	}

	public boolean isRMICall()
	{
		return rmiCall;
	}

	public String getCall()
	{
		return call;
	}

	public long getStartTime()
	{
		return startTime;
	}

	public int getRedirects()
	{
		return redirects;
	}
}
