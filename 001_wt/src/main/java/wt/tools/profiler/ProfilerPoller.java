package wt.tools.profiler;

import wt.util.WTException;

/**
 * Polls the profiler service for data while profiling runs (the call returns when profiling
 * stops); the data comes back as feedback, which hands it to the collector given here.
 */
public class ProfilerPoller implements Runnable
{
	/**
	 * Static, so the last poller built decides where all feedback goes; get() hands it to the
	 * receiving side.
	 */
	private static ProfilerDataCollector collector;

	private final ProfilerMainPanel mainPanel;
	private final Boolean contextDetail;
	private final String userFilter;

	public ProfilerPoller(ProfilerMainPanel mainPanel, ProfilerDataCollector dataCollector, boolean contextDetail, String userFilter)
	{
		this.mainPanel = mainPanel;
		this.contextDetail = Boolean.valueOf(contextDetail);
		this.userFilter = userFilter;
		collector = dataCollector;
	}

	/** The collector the polled data goes to. */
	public static ProfilerDataCollector get()
	{
		return collector;
	}

	public void run()
	{
		try
		{
			// Blocks for the whole profile and returns only when profiling stops.
			ProfilerHelper.service.pollProfData(contextDetail, userFilter, Boolean.FALSE);
		}
		catch (WTException e)
		{
			// A failed poll ends this run; it is only shown in the status area and not retried.
			mainPanel.printStatus(">Polling failed: " + e.getLocalizedMessage());
		}
	}
}
