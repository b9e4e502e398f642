/*
 * Builds the File and View menus of the profiler window. On construction it looks up the method
 * server and fetches the registered profilable operations, which ControlPanel later switches on
 * and off through getKeysArr. Saving writes the static name maps of ProfilerFrame and each
 * thread's frame tree from the collector's resultStore as tab-separated records. Opening reads
 * such a file back by resetting those maps, rebuilding the frames, linking them from the "p" path
 * records and putting the thread roots into a new collector, then refreshing the select and
 * control panes. The text export walks the tree model shown in the view pane.
 */
package wt.tools.profiler;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import javax.swing.ButtonGroup;
import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.tree.DefaultMutableTreeNode;

import wt.util.WTException;

/**
 * The menus of the profiler window: open and save a profile, write the shown tree to a text
 * file, and the display options. It also holds the method servers found and the operations that
 * can be profiled.
 */
public class ProfilerMenu
{
	public JMenuBar menuBar = new JMenuBar();
	/** The method servers that can be profiled ("pid,name" to server), null when none answers. */
	public HashMap serverMap;
	public JRadioButtonMenuItem methodContextRadioButton = new JRadioButtonMenuItem("Group by method context");
	public JRadioButtonMenuItem reverseRootRadioButton = new JRadioButtonMenuItem("Reverse roots with occurrence data");

	private final ProfilerMainPanel mainPanel;
	/**
	 * Stays an empty array when no server answers or the operations cannot be read, so starting a
	 * profile then enables nothing.
	 */
	private ProfilingKey[] keysArr = new ProfilingKey[0];

	public ProfilerMenu(ProfilerMainPanel mainPanel)
	{
		this.mainPanel = mainPanel;
		JMenu file = new JMenu("File");
		file.add(item("Open...", new ActionListener() {
			public void actionPerformed(ActionEvent e)
			{
				File f = choose(false);
				if (f != null)
					openFileProf(f.getPath());
			}
		}));
		file.add(item("Save...", new ActionListener() {
			public void actionPerformed(ActionEvent e) { saveFile(); }
		}));
		file.add(item("Save view as text...", new ActionListener() {
			public void actionPerformed(ActionEvent e) { snapShotView(); }
		}));
		JMenu view = new JMenu("View");
		view.add(methodContextRadioButton);
		ButtonGroup roots = new ButtonGroup();
		JRadioButtonMenuItem plainRoots = new JRadioButtonMenuItem("Reverse roots without occurrence data", true);
		roots.add(plainRoots);
		roots.add(reverseRootRadioButton);
		view.add(plainRoots);
		view.add(reverseRootRadioButton);
		menuBar.add(file);
		menuBar.add(view);

		// getServerMap returns an empty map rather than null when no server answers, so serverMap
		// stays null in that case.
		HashMap servers = ProfilerHelper.getServerMap();
		if (servers != null && !servers.isEmpty())
		{
			serverMap = servers;
			try
			{
				ProfilingKey[] keys = ProfilerHelper.service.getRegAdapters();
				if (keys != null)
				{
					// Every returned key must be a ProfilingKeyAdapter or this cast throws.
					// Marking each one lets AdapterListMap.enableAdapters accept it, because that
					// method skips adapters not marked as selected.
					for (int i = 0; i < keys.length; i++)
						((ProfilingKeyAdapter) keys[i]).EnabledInGUI(true);
					keysArr = keys;
				}
			}
			catch (WTException e)
			{
				System.out.println("Cannot read the profilable operations: " + e.getLocalizedMessage());
			}
		}
	}

	private static JMenuItem item(String label, ActionListener listener)
	{
		JMenuItem item = new JMenuItem(label);
		item.addActionListener(listener);
		return item;
	}

	private File choose(boolean save)
	{
		JFileChooser chooser = new JFileChooser();
		// Returns null when the dialog is cancelled or closed, so every caller checks for null
		// before using the file.
		int answer = save ? chooser.showSaveDialog(mainPanel.topFrame) : chooser.showOpenDialog(mainPanel.topFrame);
		return (answer == JFileChooser.APPROVE_OPTION) ? chooser.getSelectedFile() : null;
	}

	public ProfilingKey[] getKeysArr()
	{
		return keysArr;
	}

	public void setKeysArr(ProfilingKey[] keysArr)
	{
		this.keysArr = keysArr;
	}

	/**
	 * Saves the collected profile: the names by id ("s", "d", "c", "a" records), each thread's
	 * root frame ("t") followed by its frame tree ("n" and "p" records), and the method contexts.
	 */
	public void saveFile()
	{
		ProfilerDataCollector collector = ProfilerDataCollector.resultStore;
		if (collector == null)
		{
			mainPanel.printStatus(">No data to save");
			return;
		}
		File f = choose(true);
		if (f == null)
			return;
		String sep = ProfilerHelper.FIELD_SEPARATOR;
		// PrintWriter does not throw on write errors, so the catch only covers failing to open the
		// file.
		try (PrintWriter pw = new PrintWriter(new FileWriter(f)))
		{
			names(pw, "s", ProfilerFrame.stackIdNameMap);
			names(pw, "d", ProfilerFrame.dispIdNameMap);
			names(pw, "c", ProfilerFrame.costIdNameMap);
			names(pw, "a", ProfilerFrame.dataIdNameMap);
			for (Object o : collector.threadFrameMap.entrySet().toArray())
			{
				Map.Entry entry = (Map.Entry) o;
				ProfilerFrame root = (ProfilerFrame) entry.getValue();
				// A "t" record holds the root frame id and the thread key. openFileProf resolves
				// it only after the whole file is read, because the frames are defined by the
				// later "n" records.
				pw.println("t" + sep + root.frameId + sep + entry.getKey());
				root.printNodeTree(pw, null);
			}
			ProfilerDataCollector.printContextMap(pw);
			mainPanel.printStatus(">Profile saved to " + f.getPath());
		}
		catch (IOException e)
		{
			mainPanel.printStatus(">Cannot save " + f.getPath() + ": " + e.getMessage());
		}
	}

	/**
	 * Writes tag, id and name, the order that name() reads back as f[1] and f[2].
	 */
	private static void names(PrintWriter pw, String tag, StringIdMap idToName)
	{
		for (Map.Entry<String, String> entry : idToName.entrySet())
			pw.println(tag + ProfilerHelper.FIELD_SEPARATOR + entry.getKey() + ProfilerHelper.FIELD_SEPARATOR + entry.getValue());
	}

	/** Loads a profile saved by saveFile, in place of the data collected so far. */
	public void openFileProf(String fileName)
	{
		// Clears the shared maps first so that ids read from the file cannot collide with ids from
		// the current session.
		ProfilerFrame.resetMaps();
		ProfilerFrame.frameIdToFrameMap.clear();
		ProfilerDataCollector collector = new ProfilerDataCollector();
		HashMap roots = new HashMap();
		HashSet keys = new HashSet();
		String sep = ProfilerHelper.FIELD_SEPARATOR;
		try (BufferedReader in = new BufferedReader(new FileReader(fileName)))
		{
			String line;
			while ((line = in.readLine()) != null)
			{
				// The limit of -1 keeps trailing empty fields. For example, "a\t3\t" gives three
				// fields with an empty name, where the default split would give two and f[2] would
				// throw.
				String[] f = line.split(sep, -1);
				if (f[0].equals("s"))
					name(ProfilerFrame.stackIdNameMap, ProfilerFrame.stackNameIdMap, f);
				else if (f[0].equals("d"))
					name(ProfilerFrame.dispIdNameMap, ProfilerFrame.dispNameIdMap, f);
				else if (f[0].equals("c"))
					name(ProfilerFrame.costIdNameMap, ProfilerFrame.costNameIdMap, f);
				else if (f[0].equals("a"))
					name(ProfilerFrame.dataIdNameMap, ProfilerFrame.dataNameIdMap, f);
				else if (f[0].equals("t"))
					roots.put(f[1], f[2]);
				else if (f[0].equals("n"))
				{
					// id() maps a "null" field to -1.
					ProfilerFrame frame = new ProfilerFrame(Integer.parseInt(f[1]), Integer.parseInt(f[2]), Integer.parseInt(f[3]),
							Integer.parseInt(f[4]), Integer.parseInt(f[5]), id(f[6]), id(f[7]), id(f[8]));
					// Builds the same "disp+cost+data" form as ProfilingKeyAdapter.toString, so
					// crAdaptTree gets one entry per operation found in the file.
					if (frame.getDispName() != null)
						keys.add(frame.getDispName() + "+" + frame.getCostName() + "+" + frame.getDataName());
				}
				else if (f[0].equals("p"))
				{
					// The ids form a path, and each neighbouring pair is linked parent to child.
					// For example, "1 4 9" links 1 to 4 and 4 to 9. Only frames already in
					// frameIdToFrameMap are linked, so "p" records must follow their "n" records.
					// The contains check keeps paths with a shared prefix from adding a child
					// twice.
					String[] ids = f[1].split(" ");
					for (int i = 1; i < ids.length; i++)
					{
						ProfilerFrame parent = (ProfilerFrame) ProfilerFrame.frameIdToFrameMap.get(ids[i - 1]);
						ProfilerFrame child = (ProfilerFrame) ProfilerFrame.frameIdToFrameMap.get(ids[i]);
						if (parent != null && child != null && !parent.list.contains(child))
							parent.list.add(child);
					}
				}
			}
		}
		catch (IOException | RuntimeException e)
		{
			// The RuntimeException case covers bad numbers and short lines. The maps keep whatever
			// was read before the failure, and the panes are not refreshed.
			mainPanel.printStatus(">Cannot read " + fileName + ": " + e);
			return;
		}
		for (Object o : roots.entrySet())
		{
			Map.Entry entry = (Map.Entry) o;
			Object root = ProfilerFrame.frameIdToFrameMap.get(entry.getKey());
			if (root != null)
				collector.threadFrameMap.put(entry.getValue(), root);
		}
		mainPanel.displayPane.selectPane.crAdaptTree(keys);
		mainPanel.controlPane.updControlPane(null);
		mainPanel.printStatus(">Profile read from " + fileName);
	}

	private static int id(String value)
	{
		return (value == null || value.equals("null")) ? -1 : Integer.parseInt(value);
	}

	private static void name(StringIdMap idToName, StringIdMap nameToId, String[] f)
	{
		// Fills both directions so that later lookups by id and by name agree.
		idToName.put(f[1], f[2]);
		nameToId.put(f[2], f[1]);
	}

	/** Writes the tree shown, one node a line indented by depth, to a text file. */
	public void snapShotView()
	{
		File f = choose(true);
		if (f == null)
			return;
		try (PrintWriter pw = new PrintWriter(new FileWriter(f)))
		{
			DefaultMutableTreeNode root = (DefaultMutableTreeNode) mainPanel.displayPane.viewPane.treeModel.getRoot();
			// Preorder visits each parent before its children, so the output reads as an outline.
			// The root is at level 0 and is not indented.
			java.util.Enumeration nodes = root.preorderEnumeration();
			while (nodes.hasMoreElements())
			{
				DefaultMutableTreeNode node = (DefaultMutableTreeNode) nodes.nextElement();
				StringBuilder line = new StringBuilder();
				for (int i = 0; i < node.getLevel(); i++)
					line.append("  ");
				pw.println(line.append(node));
			}
			mainPanel.printStatus(">View written to " + f.getPath());
		}
		catch (IOException e)
		{
			mainPanel.printStatus(">Cannot write " + f.getPath() + ": " + e.getMessage());
		}
	}
}
