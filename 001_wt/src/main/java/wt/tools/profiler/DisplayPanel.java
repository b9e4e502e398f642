package wt.tools.profiler;

import javax.swing.JPanel;
import javax.swing.JSplitPane;
import java.awt.BorderLayout;

/**
 * The display area of the profiler window: the operations to choose from on the left, the call
 * tree of the chosen one on the right.
 */
public class DisplayPanel extends JPanel
{
	private static final long serialVersionUID = 1L;

	public SelectPanel selectPane;
	public ViewPanel viewPane;

	public DisplayPanel(ProfilerMainPanel mainPanel)
	{
		super(new BorderLayout());
		// Both panes are public, so the other panels reach them through the main panel.
		selectPane = new SelectPanel(mainPanel);
		viewPane = new ViewPanel(mainPanel);
		JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, selectPane, viewPane);
		// The left pane starts 200 pixels wide.
		split.setDividerLocation(200);
		add(split, BorderLayout.CENTER);
	}
}
