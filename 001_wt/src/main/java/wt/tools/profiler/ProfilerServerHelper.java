package wt.tools.profiler;

import wt.services.ServiceFactory;

/**
 * Access to the server side profiler service.
 */
public final class ProfilerServerHelper
{
	/**
	 * Looked up once, when the class loads; every caller shares this one service.
	 */
	public static final ProfilerServiceSvr service = ServiceFactory.getService(ProfilerServiceSvr.class);

	private ProfilerServerHelper()
	{
	}
}
