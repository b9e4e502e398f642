package wt.tools.profiler;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * The status area of the profiler window: the messages of the tool, newest last.
 */
public class StatusPanel extends JPanel
{
	private static final long serialVersionUID = 1L;

	/**
	 * Six rows of eighty columns; the scroller's preferred size of 780 by 110 pixels sets the
	 * visible area.
	 */
	public JTextArea statusArea = new JTextArea(6, 80);

	public StatusPanel()
	{
		super(new BorderLayout());
		// Read-only: the tool writes the messages and the user cannot edit them.
		statusArea.setEditable(false);
		JScrollPane scroller = new JScrollPane(statusArea);
		scroller.setPreferredSize(new Dimension(780, 110));
		add(scroller, BorderLayout.CENTER);
	}
}
