package wt.tools.profiler;

import java.util.Map;

/**
 * The profiling records left when profiling stops, sent to the client in one piece.
 */
public class ProfilerWrapper extends ProfilerPollWrapper
{
	private static final long serialVersionUID = 1L;

	/**
	 * Copies exactly as a polled batch does; only the type marks it as the final data.
	 */
	public ProfilerWrapper(Map callMap)
	{
		super(callMap);
	}
}
