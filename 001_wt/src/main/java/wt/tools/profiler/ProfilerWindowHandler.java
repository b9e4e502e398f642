package wt.tools.profiler;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * Closing the profiler window stops a running profile on the server, then ends the program.
 */
public class ProfilerWindowHandler extends WindowAdapter
{
	private final ProfilerMainPanel mainPanel;

	public ProfilerWindowHandler(ProfilerMainPanel mainPanel)
	{
		this.mainPanel = mainPanel;
	}

	public void windowClosing(WindowEvent e)
	{
		// Stops profiling first, because nothing in this program runs after System.exit.
		mainPanel.controlPane.stopProfiling();
		System.exit(0);
	}
}
