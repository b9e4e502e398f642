package wt.tools.profiler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * A node of the displayed call tree: a profiler frame with the count and cost summed over the
 * frames it stands for. sortOn picks the order of the children (1 count, 2 cost, largest first)
 * and displayDepth what the label shows (2 the count, 3 the count and cost).
 */
public class ProfilerTreeNode extends DefaultMutableTreeNode
{
	private static final long serialVersionUID = 1L;

	/**
	 * Static, so one setting applies to every tree in the program.
	 */
	public static int sortOn = 1;
	public static int displayDepth = 2;

	private String stackName;
	private int count;
	private int cost;

	public ProfilerTreeNode()
	{
		super("Profile");
		stackName = "Profile";
	}

	public ProfilerTreeNode(ProfilerFrame frame)
	{
		stackName = frame.getStackName();
		count = frame.count;
		cost = frame.cost;
	}

	private ProfilerTreeNode(String stackName)
	{
		this.stackName = stackName;
	}

	public String getStackName()
	{
		return stackName;
	}

	/** Adds the callees of the frame below this node, all the way down. */
	public void addTreeNodes(ProfilerFrame frame)
	{
		// Holds each list's lock while walking it; the recursion takes the children's locks in
		// turn, nested down the path.
		synchronized (frame.list)
		{
			for (Object child : frame.list)
			{
				ProfilerTreeNode node = new ProfilerTreeNode((ProfilerFrame) child);
				add(node);
				node.addTreeNodes((ProfilerFrame) child);
			}
		}
	}

	/**
	 * Collects in ViewPanel.pathsToLeaves each path from the frame down to a leaf (a list of
	 * frames, outermost first), for reversePaths.
	 */
	public void addPaths(ProfilerFrame frame, String unused)
	{
		// One path list serves the whole walk: collect pushes a frame on entry and pops it on
		// leaving.
		collect(frame, new ArrayList<ProfilerFrame>());
	}

	private static void collect(ProfilerFrame frame, List<ProfilerFrame> path)
	{
		path.add(frame);
		// A frame with no callees ends a path; a copy is stored because path keeps changing.
		if (frame.list.isEmpty())
			ViewPanel.pathsToLeaves.add(new ArrayList<ProfilerFrame>(path));
		else
			synchronized (frame.list)
			{
				for (Object child : frame.list)
					collect((ProfilerFrame) child, path);
			}
		path.remove(path.size() - 1);
	}

	/**
	 * Builds the reversed tree from the collected paths: each path is read from its leaf up to the
	 * thread, so the operations are the roots and their callers the children. Frames of a type
	 * above ViewPanel.revRootDetail are left out of the roots; nodes of the same name merge, adding
	 * their counts and costs.
	 */
	public static ProfilerTreeNode reversePaths()
	{
		ProfilerTreeNode root = new ProfilerTreeNode();
		for (Object o : ViewPanel.pathsToLeaves)
		{
			List path = (List) o;
			int last = path.size() - 1;
			// Skips trailing frames whose type is above revRootDetail, but never the first frame.
			// Example: types 1, 2, 3 with revRootDetail 2 root the reversed path at the frame of
			// type 2.
			while (last > 0 && ((ProfilerFrame) path.get(last)).type > ViewPanel.revRootDetail)
				last--;
			// Every node on the reversed path adds this frame's count and cost, not its own.
			// Example: a root frame with count 5 adds 5 to each caller node above it.
			ProfilerFrame leaf = (ProfilerFrame) path.get(last);
			ProfilerTreeNode parent = root;
			for (int i = last; i >= 0; i--)
			{
				// Same-named children merge, so paths that reach the same operation add up under
				// one root.
				ProfilerTreeNode node = parent.child(((ProfilerFrame) path.get(i)).getStackName());
				node.count += leaf.count;
				node.cost += leaf.cost;
				parent = node;
			}
		}
		return root;
	}

	/**
	 * Linear search by name; the first match wins, otherwise a new child is appended at the end.
	 */
	private ProfilerTreeNode child(String name)
	{
		for (int i = 0; i < getChildCount(); i++)
		{
			ProfilerTreeNode node = (ProfilerTreeNode) getChildAt(i);
			if (node.stackName.equals(name))
				return node;
		}
		ProfilerTreeNode node = new ProfilerTreeNode(name);
		add(node);
		return node;
	}

	/** Sorts the children at every level on sortOn, largest first. */
	public void sortTree(boolean reversed)
	{
		// A node that never had children has no children vector.
		if (children == null)
			return;
		Collections.sort(children, new Comparator<Object>()
		{
			public int compare(Object a, Object b)
			{
				ProfilerTreeNode x = (ProfilerTreeNode) a;
				ProfilerTreeNode y = (ProfilerTreeNode) b;
				// Any sortOn other than 2 sorts on count; reversed is passed down but plays no
				// part in the order.
				return (sortOn == 2) ? Integer.compare(y.cost, x.cost) : Integer.compare(y.count, x.count);
			}
		});
		for (Object child : children)
			((ProfilerTreeNode) child).sortTree(reversed);
	}

	public String toString()
	{
		// The root shows its bare name, with no count or cost.
		if (getParent() == null)
			return stackName;
		// Example: count 4 and cost 120 give "name [4]", or "name [4, 120]" when displayDepth is 3
		// or more.
		return stackName + " [" + count + (displayDepth >= 3 ? ", " + cost : "") + "]";
	}
}
