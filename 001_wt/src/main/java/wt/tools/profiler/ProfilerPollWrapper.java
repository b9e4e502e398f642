package wt.tools.profiler;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * One batch of profiling records sent to the client: the record lists of the call map, in slot
 * order.
 */
public class ProfilerPollWrapper implements Serializable
{
	private static final long serialVersionUID = 1L;

	public List[] frames;

	public ProfilerPollWrapper(Map callMap)
	{
		// Copies under the map's lock, and copies each list too, so the batch stays fixed however
		// the map's lists change afterwards.
		synchronized (callMap)
		{
			List[] copy = new List[callMap.size()];
			int i = 0;
			for (Object list : callMap.values())
				copy[i++] = new ArrayList((List) list);
			frames = copy;
		}
	}
}
