package wt.tools.profiler;

import javax.swing.JOptionPane;
import javax.swing.tree.DefaultMutableTreeNode;

/**
 * Asks before expanding a tree of many leaves, which takes long; expands it if the user agrees.
 */
public class ProfilerExpandAllWarningWindow
{
	/**
	 * Shows the dialog from the constructor and blocks until it is answered; only Yes expands the
	 * node.
	 */
	public ProfilerExpandAllWarningWindow(ViewPanel viewPanel, int leaves, DefaultMutableTreeNode node)
	{
		int answer = JOptionPane.showConfirmDialog(viewPanel, "The tree has " + leaves
				+ " leaves; expanding all of them may take a long time. Expand?", "Expand All", JOptionPane.YES_NO_OPTION);
		if (answer == JOptionPane.YES_OPTION)
			viewPanel.doExpandNodes(node);
	}
}
